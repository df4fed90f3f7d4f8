/*
 * Draws the selected level of a home in pixels and hands mouse, wheel and key input to a
 * PlanController as plan centimeters. A single mapping, pixel = (cm − plan minimum) × scale + 40 +
 * inset, is shared by paintComponent and the convert methods, so both move together when the plan
 * bounds or the scale change. Model listeners drop the bounds cache on any change and the
 * per-level wall areas on wall, opening or collection changes, then revalidate and repaint. The
 * controller sets feedback through the PlanView setters, which only store it and repaint;
 * paintComponent draws it over the level. paintSheetPlan reuses paintLevel with paper colors.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import com.ralranor.sweethome3d.io.CadHatchMetadata;
import com.ralranor.sweethome3d.model.CollectionEvent;
import com.ralranor.sweethome3d.model.CollectionListener;
import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Elevatable;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.ImageFloorGeometry;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.ObserverCamera;
import com.ralranor.sweethome3d.model.OpeningPlanGeometry;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomMeasurementLabel;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.TextStyle;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.tools.OperatingSystem;
import com.ralranor.sweethome3d.viewcontroller.ExactAlignment;
import com.ralranor.sweethome3d.viewcontroller.PlanController;
import com.ralranor.sweethome3d.viewcontroller.PlanView;
import com.ralranor.sweethome3d.viewcontroller.WallArcHandle;
import com.ralranor.sweethome3d.viewcontroller.RoomMeasurementTracker;

/**
 * The plan of a home: it draws the items of the selected level, their selection and the feedback
 * of the plan controller, and hands the mouse and keys of the user to the controller, in plan
 * centimeters. Without controller, it only computes and paints the plan.
 */
public class PlanComponent extends JComponent implements PlanView, Scrollable, PlanSheetRenderer.PlanPainter {
  private static final long serialVersionUID = 1L;

  /**
   * Pixels left on each side of the plan bounds, in the preferred size, the painting transform and
   * the pixel conversions.
   */
  private static final float MARGIN = 40;
  /**
   * Range of setScale in pixels per cm: 0.01 shows 1 m as 1 pixel, 10 shows 1 cm as 10 pixels.
   */
  private static final float MINIMUM_SCALE = 0.01f;
  private static final float MAXIMUM_SCALE = 10f;

  private final Home                home;
  private final UserPreferences     preferences;
  private final PlanController      controller;
  private final PlanVectorCache     vectorCache = new PlanVectorCache();
  /**
   * Starting scale of 0.5 pixel per cm, so the 10 m minimum plan spans 500 pixels plus margins.
   */
  private float                     scale = 0.5f;
  /**
   * Null until getPlanBounds computes it; revalidatePlan sets it back to null at each model
   * change.
   */
  private Rectangle2D               planBoundsCache;
  /**
   * One map per level holding the "walls" area; the cache is cleared as a whole, never for one
   * level.
   */
  private Map<Level, Map<String, Area>> wallAreasCache = new LinkedHashMap<Level, Map<String, Area>>();
  // Sheets are painted in the colors of the paper, whatever the appearance of the window
  private boolean                   sheetPainting;

  /**
   * The controller sets the feedback fields below through PlanView; each stays null, or false,
   * while nothing of its kind is shown.
   */
  private Rectangle2D               rectangleFeedback;
  private List<ExactAlignment.Relation> alignmentFeedback;
  private List<float [][]>          polygonsFeedback;
  private List<float [][]>          linesFeedback;
  private boolean                   outlineFeedbackRefused;
  private List<float [][]>          pendingPolygonsFeedback;
  private List<DimensionLine>       dimensionLinesFeedback;
  private String                    toolTipFeedback;
  private float                     toolTipX;
  private float                     toolTipY;
  /**
   * Parallel arrays: field i edits property i; both are null while no editing tooltip is open.
   */
  private JFormattedTextField []    toolTipFields;
  private PlanController.EditableProperty [] toolTipProperties;
  /**
   * Held in a field so that removeNotify removes the very listener addNotify added.
   */
  private final PropertyChangeListener preferencesListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent ev) {
        repaint();
      }
    };

  public PlanComponent(Home home, UserPreferences preferences, PlanController controller) {
    this.home = home;
    this.preferences = preferences;
    this.controller = controller;
    // paintComponent fills every pixel, so the component can declare itself opaque.
    setOpaque(true);
    // No layout manager: setToolTipEditedProperties places the tooltip fields with setBounds.
    setLayout(null);
    addModelListeners();
    // Without controller there is no mouse, key or focus handling, and paintMeasurements, the
    // handles and the indicators paint nothing.
    if (controller != null) {
      // The controller calls back into this view for cursors, feedback and scrolling.
      controller.setView(this);
      addMouseListeners();
      addKeyBindings();
      setFocusable(true);
      setAutoscrolls(true);
      // Each change of the measurement tracker repaints the plan.
      controller.getRoomMeasurementTracker().addChangeListener(new Runnable() {
          public void run() {
            repaint();
          }
        });
    }
  }

  // Listeners

  private void addModelListeners() {
    // Attached to every home object. Only walls and doors or windows clear the wall areas, as
    // openings are cut from walls; any change may move an item, so the bounds are recomputed.
    final PropertyChangeListener changeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          if (ev.getSource() instanceof Wall || ev.getSource() instanceof HomeDoorOrWindow) {
            PlanComponent.this.wallAreasCache.clear();
          }
          revalidatePlan();
        }
      };
    // Objects already in the home; objects added later get the listener from collectionListener.
    for (HomeObject object : this.home.getHomeObjects()) {
      object.addPropertyChangeListener(changeListener);
    }
    // Keeps the property listener on the items in the home, attaching it on ADD and removing it
    // otherwise, and clears every cached wall area, since an added or removed wall or opening
    // changes them.
    CollectionListener<HomeObject> collectionListener = new CollectionListener<HomeObject>() {
        public void collectionChanged(CollectionEvent<HomeObject> ev) {
          HomeObject item = ev.getItem();
          if (ev.getType() == CollectionEvent.Type.ADD) {
            item.addPropertyChangeListener(changeListener);
          } else {
            item.removePropertyChangeListener(changeListener);
          }
          PlanComponent.this.wallAreasCache.clear();
          revalidatePlan();
        }
      };
    // The same listener serves each collection; it uses only HomeObject methods on the items.
    this.home.addWallsListener(cast(collectionListener));
    this.home.addRoomsListener(cast(collectionListener));
    this.home.addFurnitureListener(cast(collectionListener));
    this.home.addPolylinesListener(cast(collectionListener));
    this.home.addDimensionLinesListener(cast(collectionListener));
    this.home.addLabelsListener(cast(collectionListener));
    this.home.addLevelsListener(cast(collectionListener));
    PropertyChangeListener homeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          repaint();
        }
      };
    // Selection and level changes leave the bounds as they are, so a repaint is enough.
    this.home.addPropertyChangeListener(Home.Property.SELECTION, homeListener);
    this.home.addPropertyChangeListener(Home.Property.SELECTED_LEVEL, homeListener);
  }

  /**
   * Listens to the preferences shared by all windows only while this component is displayable.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    this.preferences.addPropertyChangeListener(UserPreferences.Property.GRID_VISIBLE, this.preferencesListener);
    this.preferences.addPropertyChangeListener(UserPreferences.Property.UNIT, this.preferencesListener);
  }

  @Override
  public void removeNotify() {
    this.preferences.removePropertyChangeListener(UserPreferences.Property.GRID_VISIBLE, this.preferencesListener);
    this.preferences.removePropertyChangeListener(UserPreferences.Property.UNIT, this.preferencesListener);
    super.removeNotify();
  }

  @SuppressWarnings("unchecked")
  private static <T> CollectionListener<T> cast(CollectionListener<HomeObject> listener) {
    // Unchecked cast through a wildcard; it holds as long as the items of each collection are
    // HomeObjects, as the listener reads them.
    return (CollectionListener<T>)(CollectionListener<?>)listener;
  }

  private void revalidatePlan() {
    Rectangle2D oldBounds = this.planBoundsCache;
    // With the cache cleared, the next getPlanBounds call, below and in the layout, computes the
    // bounds again.
    this.planBoundsCache = null;
    revalidate();
    if (oldBounds != null && getParent() instanceof JViewport) {
      // When the plan grows to the left or to the top, the view follows so that the items stay
      // under the pointer
      Rectangle2D bounds = getPlanBounds();
      // Example: minX going from 0 to −200 at scale 0.5 gives dx = 100, so the view moves 100
      // pixels right and the items already shown keep their place on screen.
      int dx = Math.round((float)(oldBounds.getMinX() - bounds.getMinX()) * this.scale);
      int dy = Math.round((float)(oldBounds.getMinY() - bounds.getMinY()) * this.scale);
      if (dx != 0 || dy != 0) {
        JViewport viewport = (JViewport)getParent();
        // Validating first gives the component its new preferred size, so the new position isn't
        // limited by the old size.
        viewport.validate();
        java.awt.Point position = viewport.getViewPosition();
        // Negative positions become 0, the top-left corner of the plan.
        viewport.setViewPosition(new java.awt.Point(Math.max(0, position.x + dx), Math.max(0, position.y + dy)));
      }
    }
    repaint();
  }

  private void addMouseListeners() {
    MouseAdapter mouseListener = new MouseAdapter() {
        // True only between a left press handed to the controller and its release, so drags and
        // releases of other buttons or of popup triggers don't reach the controller.
        private boolean pressed;

        @Override
        public void mousePressed(MouseEvent ev) {
          // The key bindings work only while the plan has the focus, so a press takes it.
          requestFocusInWindow();
          if (SwingUtilities.isLeftMouseButton(ev) && !ev.isPopupTrigger()) {
            this.pressed = true;
            // Coordinates become cm through the current mapping; ctrl or meta requests
            // duplication.
            controller.pressMouse(convertXPixelToModel(ev.getX()), convertYPixelToModel(ev.getY()),
                ev.getClickCount(), ev.isShiftDown(), isDuplication(ev));
          }
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
          if (this.pressed && SwingUtilities.isLeftMouseButton(ev)) {
            this.pressed = false;
            controller.releaseMouse(convertXPixelToModel(ev.getX()), convertYPixelToModel(ev.getY()));
          }
        }

        @Override
        public void mouseMoved(MouseEvent ev) {
          // Moves reach the controller even with no button pressed.
          controller.moveMouse(convertXPixelToModel(ev.getX()), convertYPixelToModel(ev.getY()));
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
          if (this.pressed) {
            controller.moveMouse(convertXPixelToModel(ev.getX()), convertYPixelToModel(ev.getY()));
          }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent ev) {
          // With ctrl or meta each wheel notch scales by 1.25: up from 0.5 gives 0.625, down gives
          // 0.4.
          if (ev.isControlDown() || ev.isMetaDown()) {
            setScale(getScale() * (ev.getWheelRotation() < 0 ? 1.25f : 1 / 1.25f));
          } else if (getParent() != null) {
            // A component with a wheel listener keeps wheel events from its ancestors, so plain
            // wheel moves are passed to the parent, converted to its coordinates, which lets an
            // enclosing scroll pane scroll.
            getParent().dispatchEvent(SwingUtilities.convertMouseEvent(PlanComponent.this, ev, getParent()));
          }
        }
      };
    addMouseListener(mouseListener);
    addMouseMotionListener(mouseListener);
    addMouseWheelListener(mouseListener);
    addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent ev) {
          // Alignment and magnetism follow Shift and Alt bindings that fire only while the plan is
          // focused, so a release elsewhere would go unseen; both are turned off unless the focus
          // went to one of the tooltip fields.
          if (toolTipFields == null || !isToolTipField(ev.getOppositeComponent())) {
            controller.setAlignmentActivated(false);
            controller.toggleMagnetism(false);
          }
        }
      });
  }

  /**
   * Compares identities with each open tooltip field; false when none are open.
   */
  private boolean isToolTipField(Component component) {
    if (this.toolTipFields != null) {
      for (JFormattedTextField field : this.toolTipFields) {
        if (field == component) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isDuplication(MouseEvent ev) {
    return ev.isControlDown() || ev.isMetaDown();
  }

  private void addKeyBindings() {
    bindKey("ESCAPE", "escape", new Runnable() {
        public void run() {
          controller.escape();
        }
      });
    bindKey("ENTER", "activateEdition", new Runnable() {
        public void run() {
          controller.setEditionActivated(true);
        }
      });
    bindKey("SPACE", "cycleOrientation", new Runnable() {
        public void run() {
          controller.cycleOrientation();
        }
      });
    // Pressing Shift yields a key stroke that already carries the Shift modifier, hence "shift
    // pressed SHIFT"; the release carries none, hence "released SHIFT". Alt and Control follow the
    // same rule.
    bindKey("shift pressed SHIFT", "activateAlignment", new Runnable() {
        public void run() {
          controller.setAlignmentActivated(true);
        }
      });
    bindKey("released SHIFT", "deactivateAlignment", new Runnable() {
        public void run() {
          controller.setAlignmentActivated(false);
        }
      });
    bindKey("alt pressed ALT", "toggleMagnetismOn", new Runnable() {
        public void run() {
          controller.toggleMagnetism(true);
        }
      });
    bindKey("released ALT", "toggleMagnetismOff", new Runnable() {
        public void run() {
          controller.toggleMagnetism(false);
        }
      });
    bindKey("ctrl pressed CONTROL", "activateDuplication", new Runnable() {
        public void run() {
          controller.setDuplicationActivated(true);
        }
      });
    bindKey("released CONTROL", "deactivateDuplication", new Runnable() {
        public void run() {
          controller.setDuplicationActivated(false);
        }
      });
    // Tab switches the wall reference of the tools that have one, and else moves the focus
    setFocusTraversalKeysEnabled(false);
    // With focus traversal keys turned off, Tab reaches this binding; when toggleWallReference
    // returns false, Tab moves the focus as usual.
    bindKey("TAB", "toggleWallReference", new Runnable() {
        public void run() {
          if (!controller.toggleWallReference()) {
            transferFocus();
          }
        }
      });
    // Shift+Tab is bound here because the traversal keys were turned off.
    bindKey("shift TAB", "focusPrevious", new Runnable() {
        public void run() {
          transferFocusBackward();
        }
      });
    // While a measurement is in progress, the undo key undoes its last step, else the undo
    // action of the window runs
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
        OperatingSystem.isMacOSX() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK), "undoMeasurementStep");
    // Swing asks isEnabled at each key press; while it is false the key stroke stays unconsumed
    // and goes on to the window's bindings.
    getActionMap().put("undoMeasurementStep", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isEnabled() {
          return controller.isMeasurementStepUndoable();
        }

        public void actionPerformed(ActionEvent ev) {
          controller.undoMeasurementStep();
        }
      });
    // Unit directions for Left, Right, Up and Down; plain arrows move 1 pixel, with Shift 10
    // pixels.
    final float [][] moves = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    String [] keys = {"LEFT", "RIGHT", "UP", "DOWN"};
    for (int i = 0; i < keys.length; i++) {
      // Each pair of bindings captures its own row of directions.
      final float [] move = moves [i];
      bindKey(keys [i], "move" + keys [i], new Runnable() {
          public void run() {
            moveSelection(move [0], move [1], 1);
          }
        });
      bindKey("shift " + keys [i], "moveFast" + keys [i], new Runnable() {
          public void run() {
            moveSelection(move [0], move [1], 10);
          }
        });
    }
  }

  private void bindKey(String keyStroke, String name, final Runnable runnable) {
    // The same name in the input map and the action map ties the key stroke to the runnable;
    // WHEN_FOCUSED limits it to the focused plan.
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(keyStroke), name);
    getActionMap().put(name, new AbstractAction() {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
          runnable.run();
        }
      });
  }

  /**
   * Moves the selection by the given number of pixels in the given direction.
   */
  private void moveSelection(float dx, float dy, float pixels) {
    // Only in selection mode outside a modification state. Pixels become cm at the current scale:
    // Shift+Right at scale 0.5 moves 10 / 0.5 = 20 cm.
    if (this.controller.getMode() == PlanController.Mode.SELECTION && !this.controller.isModificationState()) {
      this.controller.moveItems(this.home.getSelectedItems(), dx * pixels / getScale(), dy * pixels / getScale());
    }
  }

  // PlanView

  public float getScale() {
    return this.scale;
  }

  /**
   * Sets the scale of the plan in pixels per cm, keeping the center of the visible area.
   */
  public void setScale(float scale) {
    // A request outside [0.01, 10] is clamped; when the clamped value equals the current scale
    // nothing happens.
    scale = Math.max(MINIMUM_SCALE, Math.min(MAXIMUM_SCALE, scale));
    if (scale != this.scale) {
      JViewport viewport = getParent() instanceof JViewport ? (JViewport)getParent() : null;
      float xCenter = 0;
      float yCenter = 0;
      if (viewport != null) {
        Rectangle view = viewport.getViewRect();
        // The view center is taken in cm with the old scale, before this.scale changes.
        xCenter = convertXPixelToModel(view.x + view.width / 2);
        yCenter = convertYPixelToModel(view.y + view.height / 2);
      }
      this.scale = scale;
      revalidate();
      if (viewport != null) {
        // Validating applies the new preferred size before the view is moved.
        viewport.validate();
        Rectangle view = viewport.getViewRect();
        // Example: a center at 500 cm with minX 0 and no inset, at the new scale 1, is pixel 540;
        // a 400-pixel wide view then starts at 340.
        int x = convertXModelToPixel(xCenter) - view.width / 2;
        int y = convertYModelToPixel(yCenter) - view.height / 2;
        Dimension size = getPreferredSize();
        // Kept between 0 and the preferred size less the view size.
        viewport.setViewPosition(new java.awt.Point(
            Math.max(0, Math.min(x, size.width - view.width)), Math.max(0, Math.min(y, size.height - view.height))));
      }
      repaint();
    }
  }

  public void zoomIn() {
    // Zoom steps use a factor of 1.5, still bounded by setScale.
    setScale(getScale() * 1.5f);
  }

  public void zoomOut() {
    setScale(getScale() / 1.5f);
  }

  /**
   * Inverse of the paint mapping. Example: scale 0.5, minX −100, no inset: pixel 90 gives (90 −
   * 40) / 0.5 − 100 = 0 cm, and convertXModelToPixel(0) gives 90 back.
   */
  public float convertXPixelToModel(int x) {
    Insets insets = getInsets();
    return (x - insets.left - MARGIN) / this.scale + (float)getPlanBounds().getMinX();
  }

  public float convertYPixelToModel(int y) {
    Insets insets = getInsets();
    return (y - insets.top - MARGIN) / this.scale + (float)getPlanBounds().getMinY();
  }

  /**
   * Rounded to the nearest pixel; results change whenever getPlanBounds changes.
   */
  public int convertXModelToPixel(float x) {
    Insets insets = getInsets();
    return Math.round((x - (float)getPlanBounds().getMinX()) * this.scale + MARGIN + insets.left);
  }

  public int convertYModelToPixel(float y) {
    Insets insets = getInsets();
    return Math.round((y - (float)getPlanBounds().getMinY()) * this.scale + MARGIN + insets.top);
  }

  public void setCursor(PlanView.CursorType cursorType) {
    // Panning and moving share the move cursor; resizing and rotation use PlanControlCursor with a
    // name and a predefined cursor type; any other type gets the default cursor.
    switch (cursorType) {
      case PANNING :
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        break;
      case DRAW :
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        break;
      case MOVE :
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        break;
      case RESIZE :
        setCursor(PlanControlCursor.create("resize", Cursor.SE_RESIZE_CURSOR));
        break;
      case ROTATION :
        setCursor(PlanControlCursor.create("rotation", Cursor.HAND_CURSOR));
        break;
      case DUPLICATION :
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        break;
      default :
        setCursor(Cursor.getDefaultCursor());
        break;
    }
  }

  public void setRectangleFeedback(float x0, float y0, float x1, float y1) {
    // Corners are ordered so width and height are never negative: (10, 50) to (0, 20) gives x 0, y
    // 20, width 10, height 30.
    this.rectangleFeedback = new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1),
        Math.abs(x1 - x0), Math.abs(y1 - y0));
    repaint();
  }

  public void setAlignmentFeedback(List<ExactAlignment.Relation> guides) {
    this.alignmentFeedback = guides;
    repaint();
  }

  public void setOutlineFeedback(List<float [][]> polygons, List<float [][]> lines, boolean refused) {
    this.polygonsFeedback = polygons;
    this.linesFeedback = lines;
    // paintFeedback draws a refused outline in red instead of the selection color.
    this.outlineFeedbackRefused = refused;
    repaint();
  }

  public void setPendingOutlineFeedback(List<float [][]> polygons) {
    this.pendingPolygonsFeedback = polygons;
    repaint();
  }

  public void setDimensionLinesFeedback(List<DimensionLine> dimensionLines) {
    this.dimensionLinesFeedback = dimensionLines;
    repaint();
  }

  public void setToolTipFeedback(String hint, float x, float y) {
    this.toolTipFeedback = hint;
    this.toolTipX = x;
    this.toolTipY = y;
    repaint();
  }

  public void setToolTipEditedProperties(PlanController.EditableProperty [] properties, Object [] values,
                                         float x, float y) {
    // Fields from a previous call are removed first, so only one row of fields is open at a time.
    deleteToolTipFields();
    this.toolTipProperties = properties;
    this.toolTipFields = new JFormattedTextField [properties.length];
    // Fields start 16 pixels right of and below the point, in a row with 4-pixel gaps.
    int xPixel = convertXModelToPixel(x) + 16;
    int yPixel = convertYModelToPixel(y) + 16;
    for (int i = 0; i < properties.length; i++) {
      final PlanController.EditableProperty property = properties [i];
      // Length properties use the unit's format; any other property uses the degree pattern
      // "0.#°".
      final Format format = property == PlanController.EditableProperty.LENGTH
          ? this.preferences.getLengthUnit().getFormat()
          : new java.text.DecimalFormat("0.#°");
      final JFormattedTextField field = new JFormattedTextField();
      DefaultFormatter formatter = new DefaultFormatter() {
          private static final long serialVersionUID = 1L;

          // Blank text gives null. For an angle, "45" and "45°" both become "45°" before parsing.
          @Override
          public Object stringToValue(String text) throws java.text.ParseException {
            // The angle format parses its degree sign, typed or not
            return text.trim().length() == 0 ? null : format.parseObject(text.trim().replace("°", "")
                + (property == PlanController.EditableProperty.ANGLE ? "°" : ""));
          }

          @Override
          public String valueToString(Object value) {
            return value == null ? "" : format.format(value);
          }
        };
      // Each valid keystroke commits and fires the value listener below, so the controller follows
      // typing.
      formatter.setCommitsOnValidEdit(true);
      field.setFormatterFactory(new DefaultFormatterFactory(formatter));
      // The value is set before the listener is added, so showing it doesn't call the controller.
      field.setValue(values [i]);
      field.setColumns(7);
      field.setName("toolTip." + property.name());
      field.addPropertyChangeListener("value", new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent ev) {
            // The controller receives null when the field is blank.
            controller.updateEditableProperty(property, field.getValue());
          }
        });
      // Enter and Escape are bound on the field itself, as the plan's bindings act only while the
      // plan has the focus.
      field.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "confirmEdition");
      field.getActionMap().put("confirmEdition", new AbstractAction() {
          private static final long serialVersionUID = 1L;

          public void actionPerformed(ActionEvent ev) {
            // A text that doesn't parse raises ParseException; edition is activated anyway with
            // the last committed value.
            try {
              field.commitEdit();
            } catch (java.text.ParseException ex) {
              // The last valid value stays
            }
            controller.setEditionActivated(true);
          }
        });
      field.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
      field.getActionMap().put("escape", new AbstractAction() {
          private static final long serialVersionUID = 1L;

          public void actionPerformed(ActionEvent ev) {
            controller.escape();
          }
        });
      // Each field takes its preferred size, computed for 7 columns.
      Dimension size = field.getPreferredSize();
      field.setBounds(xPixel, yPixel, size.width, size.height);
      xPixel += size.width + 4;
      add(field);
      this.toolTipFields [i] = field;
    }
    if (this.toolTipFields.length > 0) {
      // The first field gets the focus with its text selected, so typing replaces the value shown.
      this.toolTipFields [0].requestFocusInWindow();
      this.toolTipFields [0].selectAll();
    }
    repaint();
  }

  public void deleteToolTipFeedback() {
    this.toolTipFeedback = null;
    deleteToolTipFields();
    repaint();
  }

  private void deleteToolTipFields() {
    if (this.toolTipFields != null) {
      // When a removed field held the focus, the plan takes it back, so its key bindings keep
      // working.
      boolean focused = false;
      for (JFormattedTextField field : this.toolTipFields) {
        focused |= field.hasFocus();
        remove(field);
      }
      this.toolTipFields = null;
      this.toolTipProperties = null;
      if (focused) {
        requestFocusInWindow();
      }
    }
  }

  public void deleteFeedback() {
    // Clears each kind of feedback, tooltip fields included.
    this.rectangleFeedback = null;
    this.alignmentFeedback = null;
    this.polygonsFeedback = null;
    this.linesFeedback = null;
    this.pendingPolygonsFeedback = null;
    this.dimensionLinesFeedback = null;
    deleteToolTipFeedback();
    repaint();
  }

  public void makePointVisible(float x, float y) {
    // A 10-pixel square around the point is scrolled into view.
    scrollRectToVisible(new Rectangle(convertXModelToPixel(x) - 5, convertYModelToPixel(y) - 5, 10, 10));
  }

  public void moveView(float dx, float dy) {
    // Only inside a viewport. The shift in cm becomes pixels, 20 cm at scale 0.5 being 10 pixels,
    // and scrollRectToVisible keeps the view within the component.
    if (getParent() instanceof JViewport) {
      JViewport viewport = (JViewport)getParent();
      Rectangle view = viewport.getViewRect();
      view.translate(Math.round(dx * this.scale), Math.round(dy * this.scale));
      scrollRectToVisible(view);
    }
  }

  public String showLabelTextDialog() {
    // JOptionPane.showInputDialog returns null when the user cancels.
    return JOptionPane.showInputDialog(this,
        this.preferences.getLocalizedString(PlanComponent.class, "labelText.message"),
        this.preferences.getLocalizedString(PlanComponent.class, "labelText.title"), JOptionPane.QUESTION_MESSAGE);
  }

  // Size

  /**
   * Returns the bounds of the items of the home, in cm, at least 10 m wide and high.
   */
  private Rectangle2D getPlanBounds() {
    // Starts from a 0 to 1000 cm square, so the origin and 10 m each way are always in the plan,
    // then grows with every point of each item from getSelectableViewableItems: a wall reaching x
    // −300 gives minX −300 and width 1300.
    if (this.planBoundsCache == null) {
      Rectangle2D bounds = new Rectangle2D.Float(0, 0, 1000, 1000);
      for (Selectable item : this.home.getSelectableViewableItems()) {
        for (float [] point : item.getPoints()) {
          bounds.add(point [0], point [1]);
        }
      }
      this.planBoundsCache = bounds;
    }
    return this.planBoundsCache;
  }

  @Override
  public Dimension getPreferredSize() {
    // A size set with setPreferredSize wins over the computed one.
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Insets insets = getInsets();
    Rectangle2D bounds = getPlanBounds();
    // Example: 1000 cm at scale 0.5 with no insets gives 500 + 80 = 580 pixels.
    return new Dimension(Math.round((float)bounds.getWidth() * this.scale + 2 * MARGIN) + insets.left + insets.right,
        Math.round((float)bounds.getHeight() * this.scale + 2 * MARGIN) + insets.top + insets.bottom);
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * Arrow buttons scroll 16 pixels; paging scrolls half the visible width or height.
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 16;
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return orientation == SwingConstants.HORIZONTAL ? visibleRect.width / 2 : visibleRect.height / 2;
  }

  public boolean getScrollableTracksViewportWidth() {
    // A plan smaller than the viewport is stretched to fill it, so the painted background covers
    // the whole viewport.
    return getParent() instanceof JViewport && getPreferredSize().width < ((JViewport)getParent()).getWidth();
  }

  public boolean getScrollableTracksViewportHeight() {
    return getParent() instanceof JViewport && getPreferredSize().height < ((JViewport)getParent()).getHeight();
  }

  // Painting

  @Override
  protected void paintComponent(Graphics g) {
    // Painting on a copy keeps transforms and hints away from the tooltip fields, child components
    // painted afterwards.
    Graphics2D g2D = (Graphics2D)g.create();
    try {
      g2D.setColor(getPlanBackground());
      g2D.fillRect(0, 0, getWidth(), getHeight());
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      Insets insets = getInsets();
      Rectangle2D bounds = getPlanBounds();
      // The tool hint is painted last, in the pixels of the component
      AffineTransform pixelTransform = g2D.getTransform();
      // Model point (minX, minY) lands at pixel (inset + 40, inset + 40), the same mapping as the
      // convert methods.
      g2D.translate(insets.left + MARGIN, insets.top + MARGIN);
      g2D.scale(this.scale, this.scale);
      g2D.translate(-bounds.getMinX(), -bounds.getMinY());
      Level level = this.home.getSelectedLevel();
      // The clip, now in cm, limits the grid to the region being repainted.
      Rectangle2D clip = getPlanClip(g2D);
      // Layers paint in this order, each over the previous: grid, items, measurements, selection,
      // handles, indicators, feedback, then the tooltip.
      if (this.preferences.isGridVisible()) {
        paintGrid(g2D, clip, level);
      }
      paintLevel(g2D, level, this.scale, true);
      paintMeasurements(g2D, level);
      paintSelection(g2D, level);
      paintImageFloorHandles(g2D);
      paintWallIndicators(g2D, level);
      paintFeedback(g2D);
      if (this.toolTipFeedback != null) {
        // Back to the pixel transform saved before translating and scaling.
        g2D.setTransform(pixelTransform);
        paintToolTipFeedback(g2D);
      }
    } finally {
      g2D.dispose();
    }
  }

  private Rectangle2D getPlanClip(Graphics2D g2D) {
    Shape clip = g2D.getClip();
    // With no clip the whole plan bounds are used.
    return clip != null ? clip.getBounds2D() : getPlanBounds();
  }

  private Color getPlanBackground() {
    // Look-and-feel colors on screen, white paper and black ink on sheets; white or black again
    // when the look and feel has no such color.
    Color color = this.sheetPainting ? Color.WHITE : UIManager.getColor("TextField.background");
    return color != null ? color : Color.WHITE;
  }

  private Color getPlanForeground() {
    Color color = this.sheetPainting ? Color.BLACK : UIManager.getColor("TextField.foreground");
    return color != null ? color : Color.BLACK;
  }

  private boolean isDark() {
    Color background = getPlanBackground();
    // Dark when the channels average below 128: white sums 765, (40, 40, 40) sums 120.
    return background.getRed() + background.getGreen() + background.getBlue() < 384;
  }

  private Color getSelectionColor() {
    Color color = UIManager.getColor("List.selectionBackground");
    return color != null ? color : new Color(0x2563EB);
  }

  private void paintGrid(Graphics2D g2D, Rectangle2D clip, Level level) {
    // Spacing in cm chosen from the scale: above 1, 10 cm; above 0.2, 100 cm; otherwise 500 cm. At
    // 0.5 the lines are 100 cm, 50 pixels, apart.
    float gridSize = this.scale > 1 ? 10 : (this.scale > 0.2f ? 100 : 500);
    Graphics2D g = (Graphics2D)g2D.create();
    try {
      // The grid is drawn outside the walls only
      Area outside = this.vectorCache.outside(clip, this.vectorCache.wallProtection(getWallAreas(level),
          1 / this.scale, clip));
      g.clip(outside);
      Color foreground = getPlanForeground();
      // Foreground at alpha 28 of 255, drawn with a stroke one pixel wide.
      g.setColor(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 28));
      g.setStroke(new BasicStroke(1 / this.scale));
      // Lines start at the multiple of the spacing at or before the clip edge, so they stay at
      // fixed cm positions while scrolling: a clip minX of −130 with spacing 100 starts at −200.
      double xStart = Math.floor(clip.getMinX() / gridSize) * gridSize;
      double yStart = Math.floor(clip.getMinY() / gridSize) * gridSize;
      for (double x = xStart; x <= clip.getMaxX(); x += gridSize) {
        g.draw(new Line2D.Double(x, clip.getMinY(), x, clip.getMaxY()));
      }
      for (double y = yStart; y <= clip.getMaxY(); y += gridSize) {
        g.draw(new Line2D.Double(clip.getMinX(), y, clip.getMaxX(), y));
      }
    } finally {
      g.dispose();
    }
  }

  /**
   * Paints the items of a level; <code>planScale</code> is the number of device units per cm,
   * used to keep strokes thin.
   */
  private void paintLevel(Graphics2D g2D, Level level, float planScale, boolean withHandles) {
    Color foreground = getPlanForeground();
    // pixel is the width of one device unit in cm, used for thin strokes: at scale 0.5 it is 2 cm.
    float pixel = 1 / planScale;
    // Order matters: walls cover room floors, furniture lies over walls, and texts come last so
    // they stay readable.
    paintRooms(g2D, level, foreground, pixel);
    paintWalls(g2D, level, foreground, pixel);
    paintPolylines(g2D, level, foreground, pixel);
    paintFurniture(g2D, level, foreground, pixel);
    paintDimensionLines(g2D, getItemsAtLevel(this.home.getDimensionLines(), level), foreground, pixel);
    paintLabels(g2D, level, foreground);
    paintRoomTexts(g2D, level, foreground);
    // Sheets pass false and get neither compass nor visitor.
    if (withHandles) {
      paintCompass(g2D, foreground, pixel);
      ObserverCamera camera = this.home.getObserverCamera();
      // The visitor marker is also drawn when the camera has no level.
      if (camera.isAtLevel(level) || camera.getLevel() == null) {
        VisitorMarker.paint(g2D, camera.getX(), camera.getY(), planScale);
      }
    }
  }

  private <T extends Selectable> List<T> getItemsAtLevel(List<T> items, Level level) {
    List<T> result = new ArrayList<T>();
    for (T item : items) {
      // Items that aren't Elevatable are kept at every level.
      if (!(item instanceof Elevatable) || ((Elevatable)item).isAtLevel(level)) {
        result.add(item);
      }
    }
    return result;
  }

  private void paintRooms(Graphics2D g2D, Level level, Color foreground, float pixel) {
    for (Room room : getItemsAtLevel(this.home.getRooms(), level)) {
      Shape shape = getShape(room.getPoints(), true);
      // An image floor needs a floor texture; otherwise the floor color, or a default shade that
      // depends on isDark, fills the room.
      if (room.isImageFloor() && room.getFloorTexture() != null) {
        paintImageFloor(g2D, room, shape);
      } else {
        g2D.setColor(room.getFloorColor() != null
            ? new Color(room.getFloorColor())
            : (isDark() ? new Color(70, 70, 70) : new Color(0xE8E4DA)));
        g2D.fill(shape);
      }
      // Every room gets a half-pixel outline in the foreground color.
      g2D.setColor(foreground);
      g2D.setStroke(new BasicStroke(0.5f * pixel));
      g2D.draw(shape);
    }
  }

  private void paintImageFloor(Graphics2D g2D, Room room, Shape shape) {
    HomeTexture texture = room.getFloorTexture();
    // IconManager keeps the image for each content; null when it can't be read, which paints the
    // room light gray.
    BufferedImage image = IconManager.getInstance().getImage(texture.getImage());
    if (image == null) {
      g2D.setColor(Color.LIGHT_GRAY);
      g2D.fill(shape);
      return;
    }
    // The image covers the bounds of the room in the frame of its texture
    Rectangle2D bounds = ImageFloorGeometry.getTextureBounds(room.getPoints(), texture.getAngle());
    Graphics2D g = (Graphics2D)g2D.create();
    try {
      // Clipped to the room and drawn in the rotated frame of the texture bounds; the image is
      // stretched over those bounds, so 800 image pixels over 400 cm make each 0.5 cm.
      g.clip(shape);
      g.rotate(texture.getAngle());
      g.translate(bounds.getX(), bounds.getY());
      g.scale(bounds.getWidth() / image.getWidth(), bounds.getHeight() / image.getHeight());
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(image, 0, 0, null);
    } finally {
      g.dispose();
    }
  }

  /**
   * Returns the union of the walls of the given level, less the openings cut in them.
   */
  private Map<String, Area> getWallAreas(Level level) {
    // Computed once per level and kept until a model change clears the cache.
    Map<String, Area> areas = this.wallAreasCache.get(level);
    if (areas == null) {
      Area area = new Area();
      for (Wall wall : getItemsAtLevel(this.home.getWalls(), level)) {
        // Walls merge into one area, so their shared joints aren't outlined.
        area.add(new Area(getShape(wall.getPoints(), true)));
      }
      for (HomeDoorOrWindow opening : getOpeningsAtLevel(level)) {
        // Cuts use getOpeningMasks, the same shapes copyOpeningPlanMasks returns.
        for (Shape mask : getOpeningMasks(opening)) {
          area.subtract(new Area(mask));
        }
      }
      // A new map at each change, so that caches keyed by it are renewed
      areas = new LinkedHashMap<String, Area>();
      areas.put("walls", area);
      this.wallAreasCache.put(level, areas);
    }
    return areas;
  }

  private List<HomeDoorOrWindow> getOpeningsAtLevel(Level level) {
    List<HomeDoorOrWindow> openings = new ArrayList<HomeDoorOrWindow>();
    for (HomeDoorOrWindow opening : OpeningWallPlacement.getOpenings(this.home)) {
      // Kept only when visible, at the level and bound to a wall; other openings leave walls
      // whole.
      if (opening.isVisible() && opening.isAtLevel(level) && opening.isBoundToWall()) {
        openings.add(opening);
      }
    }
    return openings;
  }

  /**
   * Returns the part of the walls an opening cuts: its wall part, through the whole depth.
   */
  private static List<Shape> getOpeningMasks(HomeDoorOrWindow opening) {
    // Wall width and thickness are fractions of the piece width and depth; u and v place the
    // center of that part relative to the piece center. Width 100, wallLeft 0 and wallWidth 0.5
    // give a 50 cm mask centered at u = 100 × (0 + 0.25 − 0.5) = −25.
    float width = opening.getWidth() * opening.getWallWidth();
    float depth = opening.getDepth() * opening.getWallThickness();
    float u = opening.getWidth() * (opening.getWallLeft() + opening.getWallWidth() / 2 - 0.5f);
    // A mirrored model puts the wall part on the other side.
    if (opening.isModelMirrored()) {
      u = -u;
    }
    float v = opening.getDepth() * (opening.getWallDistance() + opening.getWallThickness() / 2 - 0.5f);
    // Moved to the piece center, turned by its angle, then offset by (u, v) in the piece frame.
    AffineTransform transform = AffineTransform.getTranslateInstance(opening.getX(), opening.getY());
    transform.rotate(opening.getAngle());
    transform.translate(u, v);
    // Slightly deeper than the wall part, so no sliver of wall stays on the faces
    Shape mask = transform.createTransformedShape(
        new Rectangle2D.Float(-width / 2, -depth / 2 - 0.05f, width, depth + 0.1f));
    return Collections.singletonList(mask);
  }

  private void paintWalls(Graphics2D g2D, Level level, Color foreground, float pixel) {
    // Walls are filled in gray, lighter on dark plans, and the union gets a 1.2-pixel outline.
    Area walls = getWallAreas(level).get("walls");
    g2D.setColor(isDark() ? new Color(150, 150, 150) : new Color(0x6B6B6B));
    g2D.fill(walls);
    g2D.setColor(foreground);
    g2D.setStroke(new BasicStroke(1.2f * pixel));
    g2D.draw(walls);
  }

  private void paintPolylines(Graphics2D g2D, Level level, Color foreground, float pixel) {
    List<Polyline> polylines = getItemsAtLevel(this.home.getPolylines(), level);
    // Hatches are painted first so lines lie over them; 1 / pixel gives back the plan scale.
    CadHatchMetadata.Result hatches = CadHatchMetadata.collect(polylines);
    for (CadHatchMetadata.Entry entry : hatches.entries) {
      CadHatchPainter.paint(g2D, entry.hatch, 1 / pixel);
    }
    for (Polyline polyline : polylines) {
      // Black lines take the color of the plan texts, so they stay visible on a dark plan
      int color = polyline.getColor() & 0xFFFFFF;
      // The alpha byte is ignored: 0xFF000000 masks to 0 and takes the foreground color.
      g2D.setColor(color == 0 ? foreground : new Color(color));
      g2D.setStroke(getStroke(polyline));
      g2D.draw(getPolylineShape(polyline));
    }
  }

  private static Shape getPolylineShape(Polyline polyline) {
    // Curved joins go through ShapeTools.getPolylineShape; other joins link points with straight
    // segments.
    return polyline.getJoinStyle() == Polyline.JoinStyle.CURVED
        ? com.ralranor.sweethome3d.j3d.ShapeTools.getPolylineShape(polyline.getPoints(), true, polyline.isClosedPath())
        : getShape(polyline.getPoints(), polyline.isClosedPath());
  }

  private static Stroke getStroke(Polyline polyline) {
    float thickness = polyline.getThickness();
    // Cap styles other than ROUND and SQUARE give butt caps; join styles other than BEVEL and
    // MITER, curved included, give round joins.
    int cap = polyline.getCapStyle() == Polyline.CapStyle.ROUND ? BasicStroke.CAP_ROUND
        : (polyline.getCapStyle() == Polyline.CapStyle.SQUARE ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT);
    int join = polyline.getJoinStyle() == Polyline.JoinStyle.BEVEL ? BasicStroke.JOIN_BEVEL
        : (polyline.getJoinStyle() == Polyline.JoinStyle.MITER ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND);
    float [] dashes;
    // Dash lengths follow the thickness: a 2 cm DASH line alternates 8 cm drawn and 4 cm gaps. Any
    // other style draws a solid line.
    switch (polyline.getDashStyle()) {
      case DOT :
        dashes = new float [] {thickness, thickness};
        break;
      case DASH :
        dashes = new float [] {4 * thickness, 2 * thickness};
        break;
      case DASH_DOT :
        dashes = new float [] {4 * thickness, thickness, thickness, thickness};
        break;
      case DASH_DOT_DOT :
        dashes = new float [] {4 * thickness, thickness, thickness, thickness, thickness, thickness};
        break;
      default :
        dashes = null;
    }
    // Miter limit 10 and dash phase 0.
    return new BasicStroke(thickness, cap, join, 10, dashes, 0);
  }

  private void paintFurniture(Graphics2D g2D, Level level, Color foreground, float pixel) {
    // Accent color: light blue on dark plans, dark blue otherwise.
    Color accent = isDark() ? new Color(0x9CC3FF) : new Color(0x1F4E8C);
    for (HomePieceOfFurniture piece : getItemsAtLevel(this.home.getFurniture(), level)) {
      if (piece.isVisible()) {
        paintPieceOfFurniture(g2D, piece, foreground, accent, pixel);
      }
    }
    // Openings that no wall supports are outlined in red
    g2D.setColor(Color.RED);
    // Red outlines, 2 pixels wide, drawn over all the furniture, only for visible pieces at the
    // level.
    g2D.setStroke(new BasicStroke(2 * pixel));
    for (HomePieceOfFurniture piece : OpeningWallPlacement.getUnsupportedOpenings(this.home)) {
      if (piece.isVisible() && piece.isAtLevel(level)) {
        g2D.draw(getShape(piece.getPoints(), true));
      }
    }
  }

  private void paintPieceOfFurniture(Graphics2D g2D, HomePieceOfFurniture piece, Color foreground,
                                     Color accent, float pixel) {
    // A group draws its visible children, recursively, and no outline of its own.
    if (piece instanceof HomeFurnitureGroup) {
      for (HomePieceOfFurniture child : ((HomeFurnitureGroup)piece).getFurniture()) {
        if (child.isVisible()) {
          paintPieceOfFurniture(g2D, child, foreground, accent, pixel);
        }
      }
      return;
    }
    Shape outline = getShape(piece.getPoints(), true);
    BasicStroke stroke = new BasicStroke(1 * pixel);
    // NativeFurniturePlan draws the pieces it supports; others get a translucent footprint with an
    // accent outline.
    if (NativeFurniturePlan.supports(piece)) {
      NativeFurniturePlan.paint(g2D, piece, stroke, foreground, accent);
    } else {
      g2D.setColor(isDark() ? new Color(60, 60, 60, 160) : new Color(255, 255, 255, 160));
      g2D.fill(outline);
      g2D.setColor(accent);
      g2D.setStroke(stroke);
      g2D.draw(outline);
    }
    // Sashes of doors and windows are drawn whichever way the piece was drawn.
    if (piece instanceof HomeDoorOrWindow) {
      g2D.setColor(accent);
      g2D.setStroke(stroke);
      for (Sash sash : ((HomeDoorOrWindow)piece).getSashes()) {
        g2D.draw(getDoorOrWindowSashShape((HomeDoorOrWindow)piece, sash));
      }
    }
    // The name goes at the piece position plus its offsets, in the piece's name style or the
    // default furniture style.
    if (piece.isNameVisible() && piece.getName() != null) {
      TextStyle style = piece.getNameStyle() != null
          ? piece.getNameStyle()
          : this.preferences.getDefaultTextStyle(HomePieceOfFurniture.class);
      paintText(g2D, piece.getName(), style, piece.getX() + piece.getNameXOffset(),
          piece.getY() + piece.getNameYOffset(), piece.getNameAngle(), foreground);
    }
  }

  private void paintDimensionLines(Graphics2D g2D, List<DimensionLine> dimensionLines, Color foreground, float pixel) {
    Format format = this.preferences.getLengthUnit().getFormatWithUnit();
    for (DimensionLine line : dimensionLines) {
      // Elevation dimension lines aren't drawn in the plan.
      if (line.isElevationDimensionLine()) {
        continue;
      }
      g2D.setColor(line.getColor() != null ? new Color(line.getColor()) : foreground);
      // In a frame with origin at the start and x along the line, the measured line lies at y =
      // offset.
      double angle = Math.atan2(line.getYEnd() - line.getYStart(), line.getXEnd() - line.getXStart());
      double length = Math.hypot(line.getXEnd() - line.getXStart(), line.getYEnd() - line.getYStart());
      Graphics2D g = (Graphics2D)g2D.create();
      try {
        g.translate(line.getXStart(), line.getYStart());
        g.rotate(angle);
        g.setStroke(new BasicStroke(1 * pixel));
        float offset = line.getOffset();
        g.draw(new Line2D.Double(0, offset, length, offset));
        // Extension lines and end marks
        float overshoot = Math.signum(offset) * 5 * pixel;
        // Extension lines run 5 pixels past the measured line on the offset side; with offset 0
        // signum gives 0 and they stop at it.
        g.draw(new Line2D.Double(0, 0, 0, offset + overshoot));
        g.draw(new Line2D.Double(length, 0, length, offset + overshoot));
        // End marks are slanted ticks spanning endMarkSize along and across the line, centered on
        // each end of the measured line.
        float mark = line.getEndMarkSize() / 2;
        g.setStroke(new BasicStroke(1.5f * pixel));
        g.draw(new Line2D.Double(-mark, offset + mark, mark, offset - mark));
        g.draw(new Line2D.Double(length - mark, offset + mark, length + mark, offset - mark));
        TextStyle style = line.getLengthStyle() != null
            ? line.getLengthStyle()
            : this.preferences.getDefaultTextStyle(DimensionLine.class);
        // The text is the length in cm, formatted with the unit.
        String text = format.format(length);
        g.setFont(getFont(style));
        FontMetrics metrics = g.getFontMetrics();
        float textWidth = (float)metrics.getStringBounds(text, g).getWidth();
        // A line pointing left, as (100, 0) to (0, 0) with angle π, would show its text upside
        // down, so the text turns half a turn around the middle of the line; the small tolerance
        // keeps vertical lines upright.
        boolean upsideDown = Math.cos(angle) < -1E-6;
        if (upsideDown) {
          g.translate(length / 2, offset);
          g.rotate(Math.PI);
          g.drawString(text, -textWidth / 2, metrics.getAscent() * 0.8f + 2 * pixel);
        } else {
          // Upright text is centered along the line, 3 pixels above it.
          g.drawString(text, (float)(length / 2 - textWidth / 2), offset - 3 * pixel);
        }
      } finally {
        g.dispose();
      }
    }
  }

  private void paintLabels(Graphics2D g2D, Level level, Color foreground) {
    for (Label label : getItemsAtLevel(this.home.getLabels(), level)) {
      // Labels fall back to the default label style and to the foreground color.
      TextStyle style = label.getStyle() != null ? label.getStyle() : this.preferences.getDefaultTextStyle(Label.class);
      paintText(g2D, label.getText(), style, label.getX(), label.getY(), label.getAngle(),
          label.getColor() != null ? new Color(label.getColor()) : foreground);
    }
  }

  private void paintRoomTexts(Graphics2D g2D, Level level, Color foreground) {
    // Areas use the unit's area format with its unit.
    Format areaFormat = this.preferences.getLengthUnit().getAreaFormatWithUnit();
    for (Room room : getItemsAtLevel(this.home.getRooms(), level)) {
      float xCenter = room.getXCenter();
      float yCenter = room.getYCenter();
      // Missing or blank names are skipped.
      if (room.getName() != null && room.getName().trim().length() > 0) {
        TextStyle style = room.getNameStyle() != null ? room.getNameStyle() : this.preferences.getDefaultTextStyle(Room.class);
        paintText(g2D, room.getName(), style, xCenter + room.getNameXOffset(), yCenter + room.getNameYOffset(),
            room.getNameAngle(), foreground);
      }
      if (room.isAreaVisible()) {
        TextStyle style = room.getAreaStyle() != null ? room.getAreaStyle() : this.preferences.getDefaultTextStyle(Room.class);
        paintText(g2D, areaFormat.format(room.getArea()), style, xCenter + room.getAreaXOffset(),
            yCenter + room.getAreaYOffset(), room.getAreaAngle(), foreground);
      }
    }
  }

  /**
   * Paints a text, centered on (x, y) for its baseline, turned by the given angle.
   */
  private void paintText(Graphics2D g2D, String text, TextStyle style, float x, float y, float angle, Color color) {
    // Null or empty text draws nothing.
    if (text == null || text.length() == 0) {
      return;
    }
    Graphics2D g = (Graphics2D)g2D.create();
    try {
      g.setColor(color);
      g.translate(x, y);
      g.rotate(angle);
      g.setFont(getFont(style));
      FontMetrics metrics = g.getFontMetrics();
      // vectorCache.text gives the lines and their widths measured with these metrics.
      PlanVectorCache.Text lines = this.vectorCache.text(text, metrics, g);
      float lineHeight = metrics.getHeight();
      // Lines stack upwards so the last baseline is at y: three lines of height 20 sit at −40, −20
      // and 0.
      float yLine = -(lines.lines.length - 1) * lineHeight;
      for (int i = 0; i < lines.lines.length; i++, yLine += lineHeight) {
        float xLine;
        // Left alignment starts each line at x, right ends it at x, and any other alignment
        // centers it on x.
        switch (style.getAlignment()) {
          case LEFT :
            xLine = 0;
            break;
          case RIGHT :
            xLine = -lines.widths [i];
            break;
          default :
            xLine = -lines.widths [i] / 2;
        }
        g.drawString(lines.lines [i], xLine, yLine);
      }
    } finally {
      g.dispose();
    }
  }

  private static Font getFont(TextStyle style) {
    // The Font constructor takes an integer size, so the font is made at size 1 and derived to the
    // float size in cm, keeping fractions such as 18.5.
    return new Font(style.getFontName() != null ? style.getFontName() : Font.SANS_SERIF,
        (style.isBold() ? Font.BOLD : 0) | (style.isItalic() ? Font.ITALIC : 0), 1)
        .deriveFont(style.getFontSize());
  }

  private void paintCompass(Graphics2D g2D, Color foreground, float pixel) {
    Compass compass = this.home.getCompass();
    // A hidden compass draws nothing.
    if (!compass.isVisible()) {
      return;
    }
    Graphics2D g = (Graphics2D)g2D.create();
    try {
      g.translate(compass.getX(), compass.getY());
      g.rotate(compass.getNorthDirection());
      // Drawn in a frame turned to north: a circle of the diameter, a filled triangle toward
      // north, a line toward south and "N" above the tip in a font of radius / 2.5; a 100 cm
      // compass uses 20 cm letters with the baseline at −56.25.
      float radius = compass.getDiameter() / 2;
      g.setColor(foreground);
      g.setStroke(new BasicStroke(1 * pixel));
      g.draw(new Ellipse2D.Float(-radius, -radius, 2 * radius, 2 * radius));
      GeneralPath north = new GeneralPath();
      north.moveTo(0, -radius);
      north.lineTo(radius / 4, 0);
      north.lineTo(-radius / 4, 0);
      north.closePath();
      g.fill(north);
      g.draw(new Line2D.Float(0, 0, 0, radius));
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(radius / 2.5f));
      FontMetrics metrics = g.getFontMetrics();
      g.drawString("N", -metrics.stringWidth("N") / 2f, -radius - radius / 8);
    } finally {
      g.dispose();
    }
  }

  private void paintMeasurements(Graphics2D g2D, Level level) {
    // Measurements need a controller and a visible tracker.
    if (this.controller == null) {
      return;
    }
    RoomMeasurementTracker tracker = this.controller.getRoomMeasurementTracker();
    if (!tracker.isVisible()) {
      return;
    }
    Format areaFormat = this.preferences.getLengthUnit().getAreaFormatWithUnit();
    Color accent = new Color(0x0E7C66);
    for (RoomMeasurementTracker.Entry entry : tracker.entries(level)) {
      // Current areas are green, others orange; their labels are italic.
      Color color = entry.isAreaCurrent() ? accent : new Color(0xC2410C);
      // Even-odd winding turns an inner contour into a hole in the fill.
      Path2D contours = new Path2D.Float(Path2D.WIND_EVEN_ODD);
      for (float [][] contour : entry.contours) {
        contours.append(getShape(contour, true), false);
      }
      g2D.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 40));
      g2D.fill(contours);
      g2D.setColor(color);
      // Width and dashes are divided by the scale so they stay 1.5, 6 and 3 pixels at any zoom.
      g2D.setStroke(new BasicStroke(1.5f / this.scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
          new float [] {6 / this.scale, 3 / this.scale}, 0));
      g2D.draw(contours);
      if (!entry.isHidden()) {
        String area = areaFormat.format(entry.areaCm2);
        // With presentation 0 and a name, the name and the area are joined with a line break;
        // otherwise the area alone is shown.
        String text = entry.annotation.presentation == 0 && entry.getName() != null
            ? entry.getName() + "\n" + area : area;
        float [] location = this.controller.getMeasurementLabelLocation(entry);
        TextStyle style = this.preferences.getDefaultTextStyle(Room.class);
        paintText(g2D, text, entry.isAreaCurrent() ? style : style.deriveItalicStyle(true),
            location [0], location [1], 0, color);
      }
    }
  }

  private void paintSelection(Graphics2D g2D, Level level) {
    // An empty selection paints nothing.
    List<Selectable> selection = this.home.getSelectedItems();
    if (selection.isEmpty()) {
      return;
    }
    Color color = getSelectionColor();
    Composite oldComposite = g2D.getComposite();
    // Selected items get a 5-pixel round stroke at 60 % opacity; the composite is restored at the
    // end and items at other levels are skipped.
    g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
    g2D.setColor(color);
    g2D.setStroke(new BasicStroke(5 / this.scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    for (Selectable item : selection) {
      if (item instanceof Elevatable && !((Elevatable)item).isAtLevel(level)) {
        continue;
      }
      if (item instanceof Polyline) {
        g2D.draw(getPolylineShape((Polyline)item));
      } else if (item instanceof Label || item instanceof RoomMeasurementLabel) {
        float [][] points = item.getPoints();
        // Labels with more than two points get their outline, others a 6-pixel circle around their
        // first point.
        if (points.length > 2) {
          g2D.draw(getShape(points, true));
        } else {
          g2D.draw(new Ellipse2D.Float(points [0][0] - 3 / this.scale, points [0][1] - 3 / this.scale,
              6 / this.scale, 6 / this.scale));
        }
      } else {
        g2D.draw(getShape(item.getPoints(), true));
      }
    }
    g2D.setComposite(oldComposite);
  }

  /**
   * Paints the rotation handle and the corner handles of the selected image floor.
   */
  private void paintImageFloorHandles(Graphics2D g2D) {
    // Handles come from the controller only in selection mode; null means nothing to draw.
    float [][] handles = this.controller != null && this.controller.getMode() == PlanController.Mode.SELECTION
        ? this.controller.getImageFloorHandles() : null;
    if (handles == null) {
      return;
    }
    float pixel = 1 / this.scale;
    // The first edge of the first selected item, points 0 and 1, gives the midpoint the rotation
    // handle is linked to.
    float [][] points = this.home.getSelectedItems().get(0).getPoints();
    Color color = getSelectionColor();
    g2D.setStroke(new BasicStroke(1.5f * pixel));
    g2D.setColor(color);
    g2D.draw(new Line2D.Float((points [0][0] + points [1][0]) / 2, (points [0][1] + points [1][1]) / 2,
        handles [0][0], handles [0][1]));
    for (int i = 0; i < handles.length; i++) {
      // Handle 0 is a 10-pixel circle, the others 8-pixel squares, filled with the background so
      // the plan doesn't show through.
      float size = (i == 0 ? 10 : 8) * pixel;
      Shape shape = i == 0
          ? new Ellipse2D.Float(handles [i][0] - size / 2, handles [i][1] - size / 2, size, size)
          : new Rectangle2D.Float(handles [i][0] - size / 2, handles [i][1] - size / 2, size, size);
      g2D.setColor(getPlanBackground());
      g2D.fill(shape);
      g2D.setColor(color);
      g2D.draw(shape);
    }
  }

  /**
   * Paints the arc handle and the draggable ends of a wall selected alone, or the rotation
   * indicator of a piece selected alone.
   */
  private void paintWallIndicators(Graphics2D g2D, Level level) {
    List<Selectable> selection = this.home.getSelectedItems();
    float [] rotation = this.controller != null && this.controller.getMode() == PlanController.Mode.SELECTION
        ? this.controller.getPieceRotationIndicator() : null;
    // The controller gives this indicator only in selection mode; the arc is open over 300° from
    // 30°, leaving a 60° gap, with a radius of MOUSE_RADIUS pixels.
    if (rotation != null) {
      // The rotation indicator of a piece selected alone
      float radius = WallArcHandle.MOUSE_RADIUS / this.scale;
      g2D.setStroke(new BasicStroke(1.5f / this.scale));
      g2D.setColor(getSelectionColor());
      g2D.draw(new Arc2D.Float(rotation [0] - radius, rotation [1] - radius, 2 * radius, 2 * radius, 30, 300, Arc2D.OPEN));
    }
    // The rest needs a controller in selection mode and a single selected wall at this level.
    if (this.controller == null || this.controller.getMode() != PlanController.Mode.SELECTION
        || selection.size() != 1 || !(selection.get(0) instanceof Wall) || !((Wall)selection.get(0)).isAtLevel(level)) {
      return;
    }
    Wall wall = (Wall)selection.get(0);
    float pixel = 1 / this.scale;
    float [] handle = WallArcHandle.getLocation(wall, pixel);
    float radius = WallArcHandle.MOUSE_RADIUS * pixel;
    float [][] points = wall.getPoints();
    // Middle of the first side: with 4 points, length / 4 is 1 and 4 % 4 is 0, giving the midpoint
    // of points 0 and 1; with 6 points it is point 1 itself.
    float [] face = points [points.length / 4];
    if (points.length % 4 == 0) {
      face = new float [] {(points [points.length / 4 - 1][0] + face [0]) / 2, (points [points.length / 4 - 1][1] + face [1]) / 2};
    }
    Color color = getSelectionColor();
    g2D.setStroke(new BasicStroke(pixel));
    g2D.setColor(color);
    g2D.draw(new Line2D.Float(face [0], face [1], handle [0], handle [1]));
    // Circles of MOUSE_RADIUS pixels mark the arc handle and both wall ends, filled with the
    // background.
    for (float [] point : new float [][] {handle, {wall.getXStart(), wall.getYStart()}, {wall.getXEnd(), wall.getYEnd()}}) {
      Ellipse2D indicator = new Ellipse2D.Float(point [0] - radius, point [1] - radius, 2 * radius, 2 * radius);
      g2D.setColor(getPlanBackground());
      g2D.fill(indicator);
      g2D.setColor(color);
      g2D.draw(indicator);
    }
  }

  private void paintFeedback(Graphics2D g2D) {
    float pixel = 1 / this.scale;
    Color selectionColor = getSelectionColor();
    // The rectangle is filled at alpha 40 with a one-pixel outline.
    if (this.rectangleFeedback != null) {
      g2D.setColor(new Color(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue(), 40));
      g2D.fill(this.rectangleFeedback);
      g2D.setColor(selectionColor);
      g2D.setStroke(new BasicStroke(pixel));
      g2D.draw(this.rectangleFeedback);
    }
    // Outlines are red when refused, else in the selection color; polygons are filled at alpha 50.
    Color outlineColor = this.outlineFeedbackRefused ? new Color(0xDC2626) : selectionColor;
    if (this.polygonsFeedback != null) {
      for (float [][] polygon : this.polygonsFeedback) {
        Shape shape = getShape(polygon, true);
        g2D.setColor(new Color(outlineColor.getRed(), outlineColor.getGreen(), outlineColor.getBlue(), 50));
        g2D.fill(shape);
        g2D.setColor(outlineColor);
        g2D.setStroke(new BasicStroke(1.5f * pixel));
        g2D.draw(shape);
      }
    }
    // Pending polygons are always red, slightly more opaque at alpha 70.
    if (this.pendingPolygonsFeedback != null) {
      Color pendingColor = new Color(0xDC2626);
      for (float [][] polygon : this.pendingPolygonsFeedback) {
        Shape shape = getShape(polygon, true);
        g2D.setColor(new Color(pendingColor.getRed(), pendingColor.getGreen(), pendingColor.getBlue(), 70));
        g2D.fill(shape);
        g2D.setColor(pendingColor);
        g2D.setStroke(new BasicStroke(1.5f * pixel));
        g2D.draw(shape);
      }
    }
    if (this.linesFeedback != null) {
      g2D.setColor(outlineColor);
      g2D.setStroke(new BasicStroke(2 * pixel, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      // Lines are open shapes, 2 pixels wide with round ends.
      for (float [][] line : this.linesFeedback) {
        g2D.draw(getShape(line, false));
      }
    }
    if (this.dimensionLinesFeedback != null) {
      // Dimension lines being drawn use the selection color.
      paintDimensionLines(g2D, this.dimensionLinesFeedback, selectionColor, pixel);
    }
    // Guides come last, above every other feedback.
    if (this.alignmentFeedback != null) {
      paintAlignmentGuides(g2D, this.alignmentFeedback, pixel);
    }
  }

  private void paintAlignmentGuides(Graphics2D g2D, List<ExactAlignment.Relation> guides, float pixel) {
    Color color = new Color(0xD946EF);
    for (ExactAlignment.Relation relation : guides) {
      float [][] guide = relation.getGuide();
      // Guides with fewer than two points are skipped; only the first two points are drawn.
      if (guide == null || guide.length < 2) {
        continue;
      }
      g2D.setColor(color);
      // Magenta dashes of 4 pixels on and 3 off, one pixel wide.
      g2D.setStroke(new BasicStroke(pixel, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
          new float [] {4 * pixel, 3 * pixel}, 0));
      g2D.draw(new Line2D.Float(guide [0][0], guide [0][1], guide [1][0], guide [1][1]));
      String label = relation.getLabel();
      if (label != null) {
        Graphics2D g = (Graphics2D)g2D.create();
        try {
          g.translate((guide [0][0] + guide [1][0]) / 2, (guide [0][1] + guide [1][1]) / 2);
          // Scaling by pixel brings text back to pixels, so the 11-point font and its 6-pixel
          // offset keep their size at any zoom.
          g.scale(pixel, pixel);
          g.setFont(getFont().deriveFont(11f));
          g.drawString(label, 6, -6);
        } finally {
          g.dispose();
        }
      }
    }
  }

  /**
   * Paints the tool hint with its key caps, in pixels near the point it relates to.
   */
  private void paintToolTipFeedback(Graphics2D g2D) {
    Graphics2D g = (Graphics2D)g2D.create();
    try {
      int x = convertXModelToPixel(this.toolTipX) + 16;
      // With fields shown, the hint goes 44 pixels below the point instead of 20, under the
      // fields.
      int y = convertYModelToPixel(this.toolTipY) + (this.toolTipFields != null ? 44 : 20);
      Font font = getFont() != null ? getFont() : UIManager.getFont("Label.font");
      // KeyLegend gets a width of half the component, at least 200 pixels, and the resolution
      // scale from SwingTools.
      KeyLegend legend = new KeyLegend(this.toolTipFeedback, g, font, Math.max(200, getWidth() / 2),
          SwingTools.getResolutionScale());
      Rectangle visible = getVisibleRect();
      // Kept inside the visible rectangle with a 4-pixel margin; a legend wider than the view
      // starts at its left edge.
      x = Math.max(visible.x, Math.min(x, visible.x + visible.width - legend.getWidth() - 4));
      y = Math.max(visible.y, Math.min(y, visible.y + visible.height - legend.getHeight() - 4));
      // Tooltip colors of the look and feel, with fixed fallbacks when it has none.
      g.setColor(UIManager.getColor("ToolTip.background") != null
          ? UIManager.getColor("ToolTip.background") : new Color(0xFFFFE1));
      // The background reaches 4 pixels past the legend on each side, with corners rounded by 8.
      g.fillRoundRect(x - 4, y - 4, legend.getWidth() + 8, legend.getHeight() + 8, 8, 8);
      g.setColor(Color.GRAY);
      g.drawRoundRect(x - 4, y - 4, legend.getWidth() + 8, legend.getHeight() + 8, 8, 8);
      legend.paint(g, x, y, UIManager.getColor("ToolTip.foreground") != null
          ? UIManager.getColor("ToolTip.foreground") : Color.BLACK);
    } finally {
      g.dispose();
    }
  }

  // Shapes

  private static Shape getShape(float [][] points, boolean closed) {
    return com.ralranor.sweethome3d.j3d.ShapeTools.getShape(points, closed, null);
  }

  /**
   * Returns the outline of the swing of a sash in the plan.
   */
  public static Shape getDoorOrWindowSashShape(HomeDoorOrWindow doorOrWindow, Sash sash) {
    return OpeningPlanGeometry.sashShape(doorOrWindow, sash);
  }

  /**
   * Returns an icon of the given size showing the piece seen from above, its footprint with its
   * front side drawn thicker.
   */
  public static Icon createCatalogTopViewIcon(HomePieceOfFurniture piece, Component component, int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Sizes of at least 1 cm keep the scale from dividing by zero.
      float width = Math.max(1, piece.getWidthInPlan());
      float depth = Math.max(1, piece.getDepthInPlan());
      // The larger side fills size − 4 pixels, leaving 2 on each side: 200 × 50 cm in 64 pixels
      // gives 0.3 pixel per cm, a 60 × 15 pixel footprint.
      float scale = (size - 4f) / Math.max(width, depth);
      g.translate(size / 2f, size / 2f);
      g.scale(scale, scale);
      Color foreground = component != null ? component.getForeground() : Color.BLACK;
      g.setColor(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 40));
      Rectangle2D footprint = new Rectangle2D.Float(-width / 2, -depth / 2, width, depth);
      g.fill(footprint);
      g.setColor(foreground);
      // Widths divided by the scale stay in pixels: the outline is max(1, size / 40), the front
      // edge max(2, size / 20).
      g.setStroke(new BasicStroke(Math.max(1, size / 40f) / scale));
      g.draw(footprint);
      g.setStroke(new BasicStroke(Math.max(2, size / 20f) / scale));
      // The front is the side at +depth / 2, the bottom of the icon.
      g.draw(new Line2D.Float(-width / 2, depth / 2, width / 2, depth / 2));
    } finally {
      g.dispose();
    }
    return new ImageIcon(image);
  }

  // Copies used by exports

  /**
   * Returns the areas of the walls of the selected level, less the openings cut in them, in cm.
   */
  public List<Shape> copyWallPlanAreas() {
    List<Shape> areas = new ArrayList<Shape>();
    for (Area area : getWallAreas(this.home.getSelectedLevel()).values()) {
      // Each area is copied, so changes made by the caller don't reach the cached areas.
      areas.add(new Area(area));
    }
    return areas;
  }

  /**
   * Returns the shapes an opening cuts from the walls, in cm.
   */
  public List<Shape> copyOpeningPlanMasks(HomeDoorOrWindow opening) {
    // Openings not bound to a wall cut nothing, as in getWallAreas.
    return opening.isBoundToWall() ? getOpeningMasks(opening) : Collections.<Shape>emptyList();
  }

  /**
   * Returns the outlines of the sashes of an opening, in cm.
   */
  public List<Shape> copyOpeningPlanSashes(HomeDoorOrWindow opening) {
    List<Shape> sashes = new ArrayList<Shape>();
    for (Sash sash : opening.getSashes()) {
      sashes.add(getDoorOrWindowSashShape(opening, sash));
    }
    return sashes;
  }

  // Plan sheets

  /**
   * Paints the items of a level on a sheet; the graphics is already in plan cm, and
   * <code>sheetScale</code> gives the sheet units per cm.
   */
  public void paintSheetPlan(Graphics2D g, Level level, float sheetScale) {
    Graphics2D g2D = (Graphics2D)g.create();
    try {
      // While true, background, foreground and isDark give paper colors; finally resets it even if
      // painting fails.
      this.sheetPainting = true;
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The plan scale is four times sheetScale: with sheetScale 0.5 a stroke pixel is 1 / 2 = 0.5
      // cm. No compass or visitor is drawn.
      paintLevel(g2D, level, sheetScale * 4, false);
    } finally {
      this.sheetPainting = false;
      g2D.dispose();
    }
  }

  /**
   * Returns the bounds of the items of a level, in cm, or <code>null</code> if it has none.
   */
  public Rectangle2D getSheetPlanBounds(Level level) {
    Rectangle2D bounds = null;
    for (Selectable item : this.home.getSelectableViewableItems()) {
      // Unlike getItemsAtLevel, items that aren't Elevatable are left out here, and there is no
      // minimum 10 m square.
      if (item instanceof Elevatable && ((Elevatable)item).isAtLevel(level)) {
        for (float [] point : item.getPoints()) {
          if (bounds == null) {
            // The first point gives a zero-sized rectangle that the next points grow.
            bounds = new Rectangle2D.Float(point [0], point [1], 0, 0);
          } else {
            bounds.add(point [0], point [1]);
          }
        }
      }
    }
    return bounds;
  }
}

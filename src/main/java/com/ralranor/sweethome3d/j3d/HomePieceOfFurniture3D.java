package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.LightSource;
import com.ralranor.sweethome3d.tools.OperatingSystem;
import com.ralranor.sweethome3d.tools.URLContent;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Primitive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * The 3D model of a piece of furniture, or of the pieces of a group, scaled to its size, turned
 * and placed at its location. A piece whose model is missing or unreadable is shown as a box.
 * The lights of a light are placed at its light sources, pointing along its beam.
 */
public class HomePieceOfFurniture3D extends Object3DBranch {
  /**
   * Models read from their content, fitted in a unit box centered at the origin, or the
   * exception met while reading them.
   */
  private static final Map<Content, Object> MODELS = new HashMap<Content, Object>();

  /**
   * Builds the 3D view of <code>piece</code>, hidden when it's invisible or when its level
   * isn't shown in 3D.
   */
  public HomePieceOfFurniture3D(HomePieceOfFurniture piece, Home home) {
    super(piece);
    boolean visible = piece.isVisible() && isLevelShown(piece.getLevel(), home);
    for (HomePieceOfFurniture child : getPieces(piece)) {
      Transform3D transform = getPieceTransform(child);
      Node model;
      try {
        model = getModel(child.getModel());
      } catch (IOException ex) {
        model = new Placeholder();
      }
      updateAppearance(model, child.getColor(), visible);
      TransformGroup group = new TransformGroup(transform);
      group.addChild(model);
      addChild(group);
      if (visible && child instanceof HomeLight) {
        addLights((HomeLight)child, transform);
      }
    }
  }

  /**
   * Returns the pieces shown for <code>piece</code>: the pieces of a group, or the piece itself.
   */
  private static List<HomePieceOfFurniture> getPieces(HomePieceOfFurniture piece) {
    if (!(piece instanceof HomeFurnitureGroup)) {
      return Collections.singletonList(piece);
    }
    List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>();
    for (HomePieceOfFurniture child : ((HomeFurnitureGroup)piece).getAllFurniture()) {
      if (!(child instanceof HomeFurnitureGroup)) {
        pieces.add(child);
      }
    }
    return pieces;
  }

  /**
   * Returns the transformation of the unit box centered at the origin (x along the width, y up,
   * z along the depth) to the box of the piece in the scene, its lowest point at its elevation.
   */
  private static Transform3D getPieceTransform(HomePieceOfFurniture piece) {
    Transform3D orientation = new Transform3D();
    orientation.rotY(-piece.getAngle());
    Transform3D pitch = new Transform3D();
    pitch.rotX(-piece.getPitch());
    orientation.mul(pitch);
    Transform3D roll = new Transform3D();
    roll.rotZ(piece.getRoll());
    orientation.mul(roll);
    Transform3D scale = new Transform3D();
    scale.setScale(new Vector3d(piece.isModelMirrored() ? -piece.getWidth() : piece.getWidth(),
        piece.getHeight(), piece.getDepth()));
    orientation.mul(scale);
    double bottom = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 8; i++) {
      Point3d corner = new Point3d((i & 1) - 0.5, ((i >> 1) & 1) - 0.5, ((i >> 2) & 1) - 0.5);
      orientation.transform(corner);
      bottom = Math.min(bottom, corner.y);
    }
    Transform3D transform = new Transform3D();
    transform.setTranslation(new Vector3d(piece.getX(), piece.getGroundElevation() - bottom, piece.getY()));
    transform.mul(orientation);
    return transform;
  }

  /**
   * Gives the shapes under <code>node</code> the color of the piece, if any, and hides them
   * when <code>visible</code> is false.
   */
  private static void updateAppearance(Node node, Integer color, boolean visible) {
    if (node instanceof Shape3D) {
      Shape3D shape = (Shape3D)node;
      if (color != null || !visible) {
        // The appearance is copied as it may be shared with other copies of the model
        Appearance appearance = shape.getAppearance() != null
            ? (Appearance)shape.getAppearance().cloneNodeComponent(false) : new Appearance();
        if (color != null) {
          Color3f diffuse = new Color3f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
              (color & 0xFF) / 255f);
          Color3f ambient = new Color3f(diffuse);
          ambient.scale(0.25f);
          appearance.setMaterial(new Material(ambient, new Color3f(), diffuse, new Color3f(), 1));
          appearance.setTexture(null);
        }
        if (!visible) {
          RenderingAttributes rendering = new RenderingAttributes();
          rendering.setVisible(false);
          appearance.setRenderingAttributes(rendering);
        }
        shape.setAppearance(appearance);
      }
    } else if (node instanceof Group) {
      Group group = (Group)node;
      for (int i = 0; i < group.numChildren(); i++) {
        updateAppearance(group.getChild(i), color, visible);
      }
    }
  }

  private void addLights(HomeLight light, Transform3D transform) {
    Vector3f direction = LightBeams.getDirection(light, transform);
    for (LightSource source : light.getLightSources()) {
      Point3f location = LightBeams.getLocation(source, transform);
      int rgb = source.getColor();
      Color3f color = new Color3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
      color.scale(light.getPower());
      SpotLight spotLight = new SpotLight(color, location, new Point3f(1, 0, 0), direction,
          (float)Math.PI / 2, 0);
      spotLight.setInfluencingBounds(new BoundingSphere(new Point3d(location), 1000));
      addChild(spotLight);
    }
  }

  /**
   * Returns <code>true</code> if <code>node</code> is the box shown in place of a missing or
   * unreadable model.
   */
  public static boolean isDisplayPlaceholder(Node node) {
    return node instanceof Placeholder;
  }

  /**
   * Returns the models of <code>piece</code>, or of the pieces of the group, placed in the scene
   * in cm, without their color and lights.
   * @throws IOException if a model is missing or unreadable
   */
  public static Node createMeasurementGeometry(HomePieceOfFurniture piece) throws IOException {
    BranchGroup root = new BranchGroup();
    for (HomePieceOfFurniture child : getPieces(piece)) {
      TransformGroup group = new TransformGroup(getPieceTransform(child));
      group.addChild(getModel(child.getModel()));
      root.addChild(group);
    }
    return root;
  }

  /**
   * Returns a copy of the model of the given content fitted in a unit box centered at the
   * origin. The model is read once.
   */
  private static Node getModel(Content content) throws IOException {
    if (content == null) {
      throw new IOException("No model");
    }
    synchronized (MODELS) {
      Object model = MODELS.get(content);
      if (model == null) {
        try {
          model = readModel(content);
        } catch (IOException ex) {
          model = ex;
        }
        MODELS.put(content, model);
      }
      if (model instanceof IOException) {
        throw new IOException(((IOException)model).getMessage(), (IOException)model);
      }
      return ((Node)model).cloneTree();
    }
  }

  /**
   * Reads a model: LightWave scenes (.lws) with {@link LocalLw3dLoader}, OBJ files otherwise.
   * A content without a known extension, such as a content of a project file, is a LightWave
   * scene when it starts with "LWSC".
   */
  private static Node readModel(Content content) throws IOException {
    URL url = content instanceof URLContent ? ((URLContent)content).getURL() : null;
    String path = url != null ? url.getPath().toLowerCase() : "";
    byte [] data = null;
    boolean lightWave = path.endsWith(".lws");
    if (!lightWave && !path.endsWith(".obj")) {
      try (InputStream in = content.openStream()) {
        data = in.readAllBytes();
      }
      lightWave = data.length >= 4 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("LWSC");
    }
    Scene scene;
    try {
      if (lightWave) {
        if (url == null) {
          File file = OperatingSystem.createTemporaryFile("zavia-model-", ".lws");
          Files.write(file.toPath(), data);
          url = file.toURI().toURL();
        }
        scene = new LocalLw3dLoader().load(url);
      } else if (url != null && data == null) {
        scene = new ObjectFile().load(url);
      } else {
        scene = new ObjectFile().load(new InputStreamReader(new ByteArrayInputStream(data),
            StandardCharsets.ISO_8859_1));
      }
    } catch (RuntimeException ex) {
      // Format and parsing errors of the loaders
      throw new IOException("Unreadable model: " + ex.getMessage(), ex);
    }
    BranchGroup sceneGroup = scene.getSceneGroup();
    float [] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                       Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
    computeBounds(sceneGroup, new Transform3D(), bounds);
    if (!(bounds [0] <= bounds [3])) {
      throw new IOException("Model without geometry");
    }
    // Fits the model in the unit box centered at the origin; a flat side keeps its size
    Transform3D normalization = new Transform3D();
    normalization.setScale(new Vector3d(scale(bounds [3] - bounds [0]), scale(bounds [4] - bounds [1]),
        scale(bounds [5] - bounds [2])));
    Transform3D translation = new Transform3D();
    translation.setTranslation(new Vector3d(-(bounds [0] + bounds [3]) / 2,
        -(bounds [1] + bounds [4]) / 2, -(bounds [2] + bounds [5]) / 2));
    normalization.mul(translation);
    TransformGroup model = new TransformGroup(normalization);
    model.addChild(sceneGroup);
    return model;
  }

  private static double scale(float size) {
    return size > 1E-5f ? 1 / size : 1;
  }

  /**
   * Extends <code>bounds</code> {min x, y, z, max x, y, z} with the vertices under
   * <code>node</code>.
   */
  private static void computeBounds(Node node, Transform3D parentTransform, float [] bounds) {
    if (node instanceof Shape3D) {
      Shape3D shape = (Shape3D)node;
      for (int i = 0; i < shape.numGeometries(); i++) {
        Geometry geometry = shape.getGeometry(i);
        Point3f [] points = null;
        if (geometry instanceof GeometryArray) {
          try {
            points = new GeometryInfo((GeometryArray)geometry).getCoordinates();
          } catch (IllegalArgumentException ex) {
            // Lines and points give no surface
          }
        }
        if (points != null) {
          for (Point3f point : points) {
            Point3d transformed = new Point3d(point);
            parentTransform.transform(transformed);
            bounds [0] = Math.min(bounds [0], (float)transformed.x);
            bounds [1] = Math.min(bounds [1], (float)transformed.y);
            bounds [2] = Math.min(bounds [2], (float)transformed.z);
            bounds [3] = Math.max(bounds [3], (float)transformed.x);
            bounds [4] = Math.max(bounds [4], (float)transformed.y);
            bounds [5] = Math.max(bounds [5], (float)transformed.z);
          }
        }
      }
    } else if (node instanceof Link) {
      computeBounds(((Link)node).getSharedGroup(), parentTransform, bounds);
    } else if (node instanceof Group) {
      Transform3D transform = parentTransform;
      if (node instanceof TransformGroup) {
        Transform3D local = new Transform3D();
        ((TransformGroup)node).getTransform(local);
        transform = new Transform3D(parentTransform);
        transform.mul(local);
      }
      Group group = (Group)node;
      for (int i = 0; i < group.numChildren(); i++) {
        computeBounds(group.getChild(i), transform, bounds);
      }
    }
  }

  /**
   * The box shown in place of a missing or unreadable model.
   */
  private static final class Placeholder extends BranchGroup {
    Placeholder() {
      addChild(new Box(0.5f, 0.5f, 0.5f, Primitive.GENERATE_NORMALS,
          createAppearance(0xB0B0B0, null, 0, true, PolygonAttributes.CULL_BACK)));
    }
  }
}

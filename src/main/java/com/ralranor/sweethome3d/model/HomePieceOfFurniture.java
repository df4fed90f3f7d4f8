/*
 * Keeps the placement, sizes, look and flags of one piece in a home. Starting values are copied
 * from a catalog or home piece, and each setter fires a change named after its Property constant
 * when it stores a different value. Width, depth and height each also have an in-plan value, which
 * their setters overwrite too. getPoints turns the in-plan footprint by the angle around (x, y),
 * and the hit tests and groups work from those corners. Group subclasses call these setters
 * through super to change the piece without side effects on their members.
 */
package com.ralranor.sweethome3d.model;

/**
 * A piece of furniture placed in a home: its location (x, y) is the center of its footprint, its
 * angle turns it clockwise on screen, and its sizes in plan give the footprint.
 */
public class HomePieceOfFurniture extends HomeObject implements PieceOfFurniture, Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  /**
   * Each constant's name() is the event name fired by firePropertyChangeIfChanged.
   */
  public enum Property {NAME, NAME_VISIBLE, NAME_X_OFFSET, NAME_Y_OFFSET, NAME_STYLE, NAME_ANGLE, ICON, PLAN_ICON, MODEL, MODEL_MIRRORED, MODEL_TRANSFORMATIONS, X, Y, ELEVATION, ANGLE, PITCH, ROLL, WIDTH, WIDTH_IN_PLAN, DEPTH, DEPTH_IN_PLAN, HEIGHT, HEIGHT_IN_PLAN, COLOR, TEXTURE, MODEL_MATERIALS, SHININESS, VISIBLE, MOVABLE, LEVEL}

  private String  catalogId;
  private String name;
  private boolean nameVisible;
  private float nameXOffset;
  private float nameYOffset;
  private TextStyle nameStyle;
  private float nameAngle;
  private Content icon;
  private Content planIcon;
  private Content model;
  private boolean modelMirrored;
  /**
   * Stored and returned as the same array, with no copy.
   */
  private float [][] modelTransformations;
  private float x;
  private float y;
  private float elevation;
  private float angle;
  private float pitch;
  private float roll;
  private float width;
  /**
   * Sizes used in the plan; setWidth, setDepth and setHeight overwrite them, so a separate in-plan
   * value lasts only until the next such call.
   */
  private float widthInPlan;
  private float depth;
  private float depthInPlan;
  private float height;
  private float heightInPlan;
  private Integer color;
  private HomeTexture texture;
  private HomeMaterial [] modelMaterials;
  private Float shininess;
  private boolean visible;
  private boolean movable;
  private Level level;
  /**
   * These four flags come from the source piece and have no setters. The id-only constructor
   * leaves doorOrWindow false and sets the other three true.
   */
  private boolean doorOrWindow;
  private boolean resizable;
  private boolean deformable;
  private boolean widthDepthDeformable;

  /**
   * Creates a piece placed at (0, 0) from a piece of the catalog or of a home.
   */
  public HomePieceOfFurniture(PieceOfFurniture piece) {
    this(createId("pieceOfFurniture"), piece);
  }

  /**
   * x and y always start at 0 and the level at null, whatever the source. Only a home piece source
   * passes on its angle, mirror flag, pitch, roll, texture, materials and in-plan sizes; a catalog
   * source gives only its id as catalogId.
   */
  public HomePieceOfFurniture(String id, PieceOfFurniture piece) {
    super(id);
    this.name = piece.getName();
    this.icon = piece.getIcon();
    this.planIcon = piece.getPlanIcon();
    this.model = piece.getModel();
    this.width = piece.getWidth();
    // In-plan sizes start equal to the real sizes and are overridden below when the source is a
    // home piece.
    this.widthInPlan = this.width;
    this.depth = piece.getDepth();
    this.depthInPlan = this.depth;
    this.height = piece.getHeight();
    this.heightInPlan = this.height;
    this.elevation = piece.getElevation();
    this.movable = piece.isMovable();
    this.doorOrWindow = piece.isDoorOrWindow();
    this.color = piece.getColor();
    this.resizable = piece.isResizable();
    this.deformable = piece.isDeformable();
    this.widthDepthDeformable = piece.isWidthDepthDeformable();
    this.visible = true;
    if (piece instanceof CatalogPieceOfFurniture) {
      this.catalogId = ((CatalogPieceOfFurniture)piece).getId();
    } else if (piece instanceof HomePieceOfFurniture) {
      HomePieceOfFurniture homePiece = (HomePieceOfFurniture)piece;
      this.catalogId = homePiece.catalogId;
      this.modelMirrored = homePiece.modelMirrored;
      this.angle = homePiece.angle;
      this.pitch = homePiece.pitch;
      this.roll = homePiece.roll;
      this.texture = homePiece.texture;
      // The materials array is shared with the source piece, not copied.
      this.modelMaterials = homePiece.modelMaterials;
      this.widthInPlan = homePiece.widthInPlan;
      this.depthInPlan = homePiece.depthInPlan;
      this.heightInPlan = homePiece.heightInPlan;
    }
  }

  /**
   * Creates an empty piece whose sizes are set later, as groups do.
   */
  protected HomePieceOfFurniture(String id) {
    // Sizes and location stay 0 until a subclass sets them; HomeFurnitureGroup does so from the
    // box of its pieces.
    super(id);
    this.visible = true;
    this.movable = true;
    this.resizable = true;
    this.deformable = true;
    this.widthDepthDeformable = true;
  }

  /**
   * Returns the id of the catalog piece this piece comes from, or <code>null</code>.
   */
  public String getCatalogId() {
    return this.catalogId;
  }

  public void setCatalogId(String catalogId) {
    this.catalogId = catalogId;
  }

  public boolean isDoorOrWindow() {
    return this.doorOrWindow;
  }

  public boolean isResizable() {
    return this.resizable;
  }

  public boolean isDeformable() {
    return this.deformable;
  }

  public boolean isWidthDepthDeformable() {
    return this.widthDepthDeformable;
  }

  public float getGroundElevation() {
    // With a level, the level's elevation is added: a piece 20 above a level at 250 gives 270.
    // Without a level, the piece elevation is returned alone.
    return this.level == null ? this.elevation : this.level.getElevation() + this.elevation;
  }

  /**
   * Sets the name of this piece.
   */
  public void setName(String name) {
    // Names are compared with equals, so setting an equal string fires nothing.
    String old = this.name;
    this.name = name;
    firePropertyChangeIfChanged(Property.NAME, old, name);
  }

  /**
   * Sets the angle of this piece, normalized in [0, 2PI[.
   */
  public void setAngle(float angle) {
    // Adding 2PI before the second modulo also maps negative angles into range: -PI/2 gives 3PI/2,
    // and 7 gives about 0.717.
    angle = (float)((angle % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI));
    // Boxed so firePropertyChangeIfChanged can compare the old and new values with equals.
    Float old = this.angle;
    this.angle = angle;
    firePropertyChangeIfChanged(Property.ANGLE, old, angle);
  }

  /**
   * Sets the width of this piece, and its width in plan.
   */
  public void setWidth(float width) {
    Float old = this.width;
    this.width = width;
    firePropertyChangeIfChanged(Property.WIDTH, old, width);
    // The width in plan is reset as well, so WIDTH and WIDTH_IN_PLAN each fire when their own
    // value changes.
    setWidthInPlan(width);
  }

  public void setDepth(float depth) {
    Float old = this.depth;
    this.depth = depth;
    firePropertyChangeIfChanged(Property.DEPTH, old, depth);
    setDepthInPlan(depth);
  }

  public void setHeight(float height) {
    Float old = this.height;
    this.height = height;
    firePropertyChangeIfChanged(Property.HEIGHT, old, height);
    setHeightInPlan(height);
  }

  public void setX(float x) {
    Float old = this.x;
    this.x = x;
    firePropertyChangeIfChanged(Property.X, old, x);
  }

  public void setY(float y) {
    Float old = this.y;
    this.y = y;
    firePropertyChangeIfChanged(Property.Y, old, y);
  }

  public void setElevation(float elevation) {
    Float old = this.elevation;
    this.elevation = elevation;
    firePropertyChangeIfChanged(Property.ELEVATION, old, elevation);
  }

  public void setModelMirrored(boolean modelMirrored) {
    Boolean old = this.modelMirrored;
    this.modelMirrored = modelMirrored;
    firePropertyChangeIfChanged(Property.MODEL_MIRRORED, old, modelMirrored);
  }

  public void setVisible(boolean visible) {
    Boolean old = this.visible;
    this.visible = visible;
    firePropertyChangeIfChanged(Property.VISIBLE, old, visible);
  }

  public void setLevel(Level level) {
    Level old = this.level;
    this.level = level;
    firePropertyChangeIfChanged(Property.LEVEL, old, level);
  }

  /**
   * Fires a change of the given property when its value changed.
   */
  protected void firePropertyChangeIfChanged(Property property, Object oldValue, Object newValue) {
    // The reference test skips the same object, and equals then catches equal boxed values. Two
    // nulls fire nothing, while null replaced by a value fires. Arrays compare by reference, so a
    // new array with equal contents still fires.
    if (oldValue != newValue && (oldValue == null || !oldValue.equals(newValue))) {
      firePropertyChange(property.name(), oldValue, newValue);
    }
  }

  public String getName() {
    return this.name;
  }

  public boolean isNameVisible() {
    return this.nameVisible;
  }

  public void setNameVisible(boolean nameVisible) {
    Boolean old = this.nameVisible;
    this.nameVisible = nameVisible;
    firePropertyChangeIfChanged(Property.NAME_VISIBLE, old, nameVisible);
  }

  public float getNameXOffset() {
    return this.nameXOffset;
  }

  public void setNameXOffset(float nameXOffset) {
    Float old = this.nameXOffset;
    this.nameXOffset = nameXOffset;
    firePropertyChangeIfChanged(Property.NAME_X_OFFSET, old, nameXOffset);
  }

  public float getNameYOffset() {
    return this.nameYOffset;
  }

  public void setNameYOffset(float nameYOffset) {
    Float old = this.nameYOffset;
    this.nameYOffset = nameYOffset;
    firePropertyChangeIfChanged(Property.NAME_Y_OFFSET, old, nameYOffset);
  }

  public TextStyle getNameStyle() {
    return this.nameStyle;
  }

  public void setNameStyle(TextStyle nameStyle) {
    TextStyle old = this.nameStyle;
    this.nameStyle = nameStyle;
    firePropertyChangeIfChanged(Property.NAME_STYLE, old, nameStyle);
  }

  public float getNameAngle() {
    return this.nameAngle;
  }

  public void setNameAngle(float nameAngle) {
    Float old = this.nameAngle;
    this.nameAngle = nameAngle;
    firePropertyChangeIfChanged(Property.NAME_ANGLE, old, nameAngle);
  }

  public Content getIcon() {
    return this.icon;
  }

  public void setIcon(Content icon) {
    Content old = this.icon;
    this.icon = icon;
    firePropertyChangeIfChanged(Property.ICON, old, icon);
  }

  public Content getPlanIcon() {
    return this.planIcon;
  }

  public void setPlanIcon(Content planIcon) {
    Content old = this.planIcon;
    this.planIcon = planIcon;
    firePropertyChangeIfChanged(Property.PLAN_ICON, old, planIcon);
  }

  public Content getModel() {
    return this.model;
  }

  public void setModel(Content model) {
    Content old = this.model;
    this.model = model;
    firePropertyChangeIfChanged(Property.MODEL, old, model);
  }

  public boolean isModelMirrored() {
    return this.modelMirrored;
  }

  /**
   * Returns the stored array itself, so writing into it changes this piece without firing an
   * event.
   */
  public float [][] getModelTransformations() {
    return this.modelTransformations;
  }

  public void setModelTransformations(float [][] modelTransformations) {
    float [][] old = this.modelTransformations;
    this.modelTransformations = modelTransformations;
    firePropertyChangeIfChanged(Property.MODEL_TRANSFORMATIONS, old, modelTransformations);
  }

  public float getX() {
    return this.x;
  }

  public float getY() {
    return this.y;
  }

  public float getElevation() {
    return this.elevation;
  }

  public float getAngle() {
    return this.angle;
  }

  public float getPitch() {
    return this.pitch;
  }

  public void setPitch(float pitch) {
    Float old = this.pitch;
    this.pitch = pitch;
    firePropertyChangeIfChanged(Property.PITCH, old, pitch);
  }

  public float getRoll() {
    return this.roll;
  }

  public void setRoll(float roll) {
    Float old = this.roll;
    this.roll = roll;
    firePropertyChangeIfChanged(Property.ROLL, old, roll);
  }

  public float getWidth() {
    return this.width;
  }

  public float getWidthInPlan() {
    return this.widthInPlan;
  }

  /**
   * Sets only the in-plan width and leaves the model width as is; a later setWidth overwrites it.
   */
  public void setWidthInPlan(float widthInPlan) {
    Float old = this.widthInPlan;
    this.widthInPlan = widthInPlan;
    firePropertyChangeIfChanged(Property.WIDTH_IN_PLAN, old, widthInPlan);
  }

  public float getDepth() {
    return this.depth;
  }

  public float getDepthInPlan() {
    return this.depthInPlan;
  }

  public void setDepthInPlan(float depthInPlan) {
    Float old = this.depthInPlan;
    this.depthInPlan = depthInPlan;
    firePropertyChangeIfChanged(Property.DEPTH_IN_PLAN, old, depthInPlan);
  }

  public float getHeight() {
    return this.height;
  }

  public float getHeightInPlan() {
    return this.heightInPlan;
  }

  public void setHeightInPlan(float heightInPlan) {
    Float old = this.heightInPlan;
    this.heightInPlan = heightInPlan;
    firePropertyChangeIfChanged(Property.HEIGHT_IN_PLAN, old, heightInPlan);
  }

  public Integer getColor() {
    return this.color;
  }

  public void setColor(Integer color) {
    Integer old = this.color;
    this.color = color;
    firePropertyChangeIfChanged(Property.COLOR, old, color);
  }

  public HomeTexture getTexture() {
    return this.texture;
  }

  public void setTexture(HomeTexture texture) {
    HomeTexture old = this.texture;
    this.texture = texture;
    firePropertyChangeIfChanged(Property.TEXTURE, old, texture);
  }

  public HomeMaterial [] getModelMaterials() {
    return this.modelMaterials;
  }

  public void setModelMaterials(HomeMaterial [] modelMaterials) {
    HomeMaterial [] old = this.modelMaterials;
    this.modelMaterials = modelMaterials;
    firePropertyChangeIfChanged(Property.MODEL_MATERIALS, old, modelMaterials);
  }

  public Float getShininess() {
    return this.shininess;
  }

  public void setShininess(Float shininess) {
    Float old = this.shininess;
    this.shininess = shininess;
    firePropertyChangeIfChanged(Property.SHININESS, old, shininess);
  }

  public boolean isVisible() {
    return this.visible;
  }

  public boolean isMovable() {
    return this.movable;
  }

  public void setMovable(boolean movable) {
    Boolean old = this.movable;
    this.movable = movable;
    firePropertyChangeIfChanged(Property.MOVABLE, old, movable);
  }

  public Level getLevel() {
    return this.level;
  }

  /**
   * Compares by reference, so a different Level object with the same fields counts as another
   * level.
   */
  public boolean isAtLevel(Level level) {
    return this.level == level;
  }

  /**
   * Returns the 4 corners of the footprint of this piece: its local corners (-w/2,-d/2),
   * (w/2,-d/2), (w/2,d/2), (-w/2,d/2) turned by its angle around its center.
   */
  public float [][] getPoints() {
    // Uses the in-plan sizes, not width and depth. For example, a 100 by 50 piece at (0, 0) turned
    // by PI/2 has its first corner (-50, -25) moved to (25, -50).
    double cos = Math.cos(this.angle);
    double sin = Math.sin(this.angle);
    float halfWidth = this.widthInPlan / 2;
    float halfDepth = this.depthInPlan / 2;
    float [][] local = {{-halfWidth, -halfDepth}, {halfWidth, -halfDepth},
                        {halfWidth, halfDepth}, {-halfWidth, halfDepth}};
    float [][] points = new float [4][];
    for (int i = 0; i < 4; i++) {
      points [i] = new float [] {(float)(this.x + local [i][0] * cos - local [i][1] * sin),
                                 (float)(this.y + local [i][0] * sin + local [i][1] * cos)};
    }
    return points;
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    // Both hit tests work on the corners from getPoints, so they follow the in-plan footprint and
    // the angle.
    return ModelGeometry.intersectsRectangle(getPoints(), true, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    return ModelGeometry.containsPoint(getPoints(), true, x, y, margin);
  }

  public void move(float dx, float dy) {
    // Goes through setX and setY, so an override of those, such as a group's, also moves its
    // pieces.
    setX(this.x + dx);
    setY(this.y + dy);
  }

  @Override
  public HomePieceOfFurniture duplicate() {
    // HomeObject.duplicate clones this piece and gives it a new id, keeping the prefix found
    // before the first dash of the current id.
    return (HomePieceOfFurniture)super.duplicate();
  }

  @Override
  public HomePieceOfFurniture clone() {
    // Shallow: arrays, textures, materials, contents and the level are shared with the original.
    // Only the free properties map is copied, and listeners are dropped.
    return (HomePieceOfFurniture)super.clone();
  }
}

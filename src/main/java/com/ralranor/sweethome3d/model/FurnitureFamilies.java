package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Groups catalog pieces of furniture into families of variants.
 * <p>
 * The grouping reassembles records that are already available through the
 * catalog.
 */
public final class FurnitureFamilies {
  /**
   * The same base name serves the family structure and the localized labels.
   */
  private static final String RESOURCE_FAMILY = "com.ralranor.sweethome3d.io.ZaviaCatalogVariants";

  /**
   * These maps are filled only by the static initializer.
   */
  private static final Map<String, String>   FAMILY_OF_ID       = new HashMap<String, String>();
  private static final Map<String, Integer>  INDEX_OF_ID        = new HashMap<String, Integer>();
  /**
   * Insertion order follows the "families" list, and getFamilies() returns families in that order.
   */
  private static final Map<String, List<String>> IDS_OF_FAMILY  = new LinkedHashMap<String, List<String>>();
  private static final Map<String, String>   DEFAULT_OF_FAMILY  = new HashMap<String, String>();

  static {
    ResourceBundle resource;
    try {
      // The structure is read from the root bundle so it is the same in every locale. Labels are
      // localized separately in getLocalizedString.
      resource = ResourceBundle.getBundle(RESOURCE_FAMILY, Locale.ROOT);
    } catch (MissingResourceException ex) {
      resource = null; // No resource file: the catalog simply has no families.
    }
    if (resource != null) {
      // If a bundle is present but has no "families" or "<code>.default" key, getString throws and
      // class initialization fails.
      for (String familyCode : resource.getString("families").split(",")) {
        familyCode = familyCode.trim();
        List<String> ids = new ArrayList<String>();
        // Variants are numbered from 1. The first missing number ends the family, so entries after
        // a gap are ignored.
        for (int variant = 1; resource.containsKey(familyCode + "." + variant + ".id"); variant++) {
          String id = resource.getString(familyCode + "." + variant + ".id");
          ids.add(id);
          // An id listed in two families is indexed under the later one but stays in both id
          // lists.
          FAMILY_OF_ID.put(id, familyCode);
          INDEX_OF_ID.put(id, variant);
        }
        IDS_OF_FAMILY.put(familyCode, Collections.unmodifiableList(ids));
        DEFAULT_OF_FAMILY.put(familyCode, resource.getString(familyCode + ".default"));
      }
    }
  }

  private final UserPreferences   preferences;
  private final FurnitureCatalog  catalog;

  /**
   * @param preferences user preferences whose locale is used, or {@code null}
   *        to use the default locale.
   */
  public FurnitureFamilies(UserPreferences preferences, FurnitureCatalog catalog) {
    this.preferences = preferences;
    this.catalog = catalog;
  }

  /**
   * Returns the family containing the catalog identifier, or {@code null} when
   * the identifier is not part of a multi-variant family.
   */
  public Family getFamily(String catalogId) {
    String familyCode = catalogId != null ? FAMILY_OF_ID.get(catalogId) : null;
    if (familyCode != null) {
      // A new Family is built on each call from the current catalog; equals() on the code makes
      // these instances interchangeable.
      Family family = new Family(familyCode);
      if (family.getVariants().size() > 1) {
        return family;
      }
    }
    return null;
  }

  /**
   * Returns every multi-variant family present in the loaded catalog.
   */
  public List<Family> getFamilies() {
    List<Family> families = new ArrayList<Family>();
    for (String familyCode : IDS_OF_FAMILY.keySet()) {
      Family family = new Family(familyCode);
      if (family.getVariants().size() > 1) {
        families.add(family);
      }
    }
    return families;
  }

  private String getLocalizedString(String key) {
    if (this.preferences != null) {
      return this.preferences.getLocalizedString(RESOURCE_FAMILY, key);
    }
    // Without preferences, labels come from the default-locale bundle.
    return ResourceBundle.getBundle(RESOURCE_FAMILY).getString(key);
  }

  /**
   * A family of presentation variants.
   */
  public final class Family {
    private final String        code;
    private final List<Variant> variants;

    private Family(String code) {
      this.code = code;
      this.variants = new ArrayList<Variant>();
      for (String id : IDS_OF_FAMILY.get(code)) {
        CatalogPieceOfFurniture piece = FurnitureFamilies.this.catalog.getPieceOfFurnitureWithId(id);
        if (piece != null) { // Skip pieces missing from the catalog
          this.variants.add(new Variant(this, piece));
        }
      }
    }

    public String getCode() {
      return this.code;
    }

    public String getName() {
      return getLocalizedString(this.code + ".name");
    }

    /**
     * Returns the family's model heading.
     */
    public String getModelLabel() {
      return getLocalizedString(this.code + ".modelLabel");
    }

    public List<Variant> getVariants() {
      return Collections.unmodifiableList(this.variants);
    }

    public Variant getDefaultVariant() {
      // Falls back to the first available variant when the default id is absent from the catalog.
      // This would throw on an empty family, but getFamily() and getFamilies() only return
      // families with at least two variants.
      Variant variant = getVariant(DEFAULT_OF_FAMILY.get(this.code));
      return variant != null ? variant : this.variants.get(0);
    }

    public Variant getVariant(String catalogId) {
      for (Variant variant : this.variants) {
        if (variant.getCatalogId().equals(catalogId)) {
          return variant;
        }
      }
      return null;
    }

    /**
     * Returns the localised model options, deduplicated in presentation order.
     */
    public List<String> getModelNames() {
      // The set keeps the first occurrence of each model name in variant order.
      Set<String> models = new LinkedHashSet<String>();
      for (Variant variant : this.variants) {
        models.add(variant.getModelName());
      }
      return new ArrayList<String>(models);
    }

    /**
     * Returns the finish options available for the selected model.
     */
    public List<Variant> getFinishes(String modelName) {
      List<Variant> matches = new ArrayList<Variant>();
      for (Variant variant : this.variants) {
        if (variant.getModelName().equals(modelName)) {
          matches.add(variant);
        }
      }
      return matches;
    }

    @Override
    public boolean equals(Object other) {
      // Only the code is compared, so families from different FurnitureFamilies instances with the
      // same code are equal.
      return other instanceof Family && ((Family)other).code.equals(this.code);
    }

    @Override
    public int hashCode() {
      return this.code.hashCode();
    }
  }

  /**
   * One piece of furniture as presented by a family.
   */
  public final class Variant {
    private final Family               family;
    private final CatalogPieceOfFurniture piece;

    private Variant(Family family, CatalogPieceOfFurniture piece) {
      this.family = family;
      this.piece = piece;
    }

    public Family getFamily() {
      return this.family;
    }

    public CatalogPieceOfFurniture getPiece() {
      return this.piece;
    }

    public String getCatalogId() {
      return this.piece.getId();
    }

    /** The localised model label. */
    public String getModelName() {
      // The key uses the variant number from the resource. For example, family "sofa", variant 2
      // gives "sofa.2.model".
      return getLocalizedString(this.family.code + "." + INDEX_OF_ID.get(getCatalogId()) + ".model");
    }

    /** The localised finish label. */
    public String getFinishName() {
      return getLocalizedString(this.family.code + "." + INDEX_OF_ID.get(getCatalogId()) + ".finish");
    }

    @Override
    public boolean equals(Object other) {
      // Only the catalog id is compared; the family is ignored.
      return other instanceof Variant && ((Variant)other).getCatalogId().equals(getCatalogId());
    }

    @Override
    public int hashCode() {
      return getCatalogId().hashCode();
    }
  }
}

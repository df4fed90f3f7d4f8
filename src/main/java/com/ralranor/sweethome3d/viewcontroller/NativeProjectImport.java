package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.io.HomeFileRecorder;
import com.ralranor.sweethome3d.model.BackgroundImage;
import com.ralranor.sweethome3d.model.DamagedHomeRecorderException;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Elevatable;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.NativeIdIntegrity;
import com.ralranor.sweethome3d.model.OpeningDimensionReference;
import com.ralranor.sweethome3d.model.RecorderException;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a .zav project within size limits and prepares copies of its items for another home.
 */
public final class NativeProjectImport {
  public enum LevelPolicy { NEW_LEVELS, CURRENT_LEVEL }

  private NativeProjectImport() { }

  public static Home read(Path zav) throws IOException {
    // Locale.ROOT keeps lower-casing independent of the default locale.
    if (!zav.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zav")) {
      throw new IOException("Choose a .zav project");
    }
    // The file must exist and be at most 128 MiB before it is opened.
    if (!Files.isRegularFile(zav) || Files.size(zav) > 128L * 1024L * 1024L) {
      throw new IOException("Native project missing or exceeds 128 MiB");
    }
    long expanded = 0; int entries = 0;
    try (ZipFile preflight = new ZipFile(zav.toFile())) {
      for (Enumeration<? extends ZipEntry> values = preflight.entries(); values.hasMoreElements();) {
        cancelled(); ZipEntry entry = values.nextElement();
        // Sizes here are the declared ones. An unknown size (-1) is refused, as is any entry above
        // 64 MiB or more than 10000 entries.
        if (++entries > 10000 || entry.getSize() < 0
            || entry.getSize() > 64L * 1024L * 1024L) {
          throw new IOException("Native import exceeds entry/count limits");
        }
        // Sums declared sizes. For example, five entries of 60 MiB reach 300 MiB and fail.
        expanded += entry.getSize();
        if (expanded > 256L * 1024L * 1024L) {
          throw new IOException("Expanded native import exceeds 256 MiB");
        }
      }
    }
    Home home;
    try {
      home = new HomeFileRecorder(0, false, null, false, true, false)
          .readHome(zav.toString());
    } catch (DamagedHomeRecorderException e) {
      // The damaged home's associative dimension manager is closed, since nothing of that home is
      // returned.
      if (e.getDamagedHome() != null) {
        e.getDamagedHome().getAssociativeDimensionManager().close();
      }
      throw new IOException("Damaged/incomplete native project; nothing imported", e);
    } catch (RecorderException e) {
      throw new IOException("Native project refused by official reader: " + e.getMessage(), e);
    }
    // From here on, any failure closes the manager before rethrowing, so the caller owns a home
    // only when it is returned.
    try {
      cancelled();
      NativeIdIntegrity.validate(home);
      // Homes flagged as repaired, or with a version above the current one, are refused.
      if (home.isRepaired() || home.getVersion() > Home.CURRENT_VERSION) {
        throw new IOException("Repaired/future native project requires separate review; nothing imported");
      }
      // Counts expanded items plus levels against the 10000 limit.
      if (ImportedContent.expanded(allItems(home)).size() + home.getLevels().size() > 10000) {
        throw new IOException("Native import exceeds 10000 objects");
      }
      return home;
    } catch (IOException | RuntimeException e) {
      home.getAssociativeDimensionManager().close(); throw e;
    }
  }

  /**
   * Compasses are not included. The order is furniture, walls, rooms, polylines, dimension lines,
   * then labels.
   */
  public static List<Selectable> allItems(Home home) {
    List<Selectable> result = new ArrayList<Selectable>();
    result.addAll(home.getFurniture()); result.addAll(home.getWalls());
    result.addAll(home.getRooms()); result.addAll(home.getPolylines());
    result.addAll(home.getDimensionLines()); result.addAll(home.getLabels());
    return Collections.unmodifiableList(result);
  }

  public static ImportedContent prepare(
      Home source, Home destination, List<? extends Selectable> selected,
      LevelPolicy policy, Level targetLevel, float levelDelta,
      float xOffset, float yOffset) throws IOException {
    cancelled();
    // Importing a home into itself, a null policy, or a non-finite delta or offset is refused.
    if (source == destination || policy == null
        || !Float.isFinite(levelDelta) || !Float.isFinite(xOffset)
        || !Float.isFinite(yOffset)) {
      throw new IOException("Choose a different source, level policy and finite position");
    }
    NativeIdIntegrity.validate(source); NativeIdIntegrity.validate(destination);
    List<Selectable> requested = new ArrayList<Selectable>(selected);
    Set<Selectable> allowed = new HashSet<Selectable>(allItems(source));
    Set<Selectable> explicit = new HashSet<Selectable>();
    // An empty selection passes only when the source has no items but has levels and the policy is
    // NEW_LEVELS, which imports levels alone.
    if (requested.isEmpty() && (!allowed.isEmpty() || policy != LevelPolicy.NEW_LEVELS
        || source.getLevels().isEmpty())) {
      throw new IOException("Select content to import");
    }
    for (Selectable item : requested) {
      // Each item must belong to the source and appear only once.
      if (!allowed.contains(item) || !explicit.add(item)) {
        throw new IOException("Invalid/duplicated source selection");
      }
    }
    if (ImportedContent.expanded(requested).size() > 10000) {
      throw new IOException("Native selection exceeds 10000 objects");
    }
    Set<Level> requestedLevels = new LinkedHashSet<Level>();
    // Every expanded item must be Elevatable, and a null level stands for items without a level.
    // Insertion order fixes the order of the created levels.
    for (Selectable item : ImportedContent.expanded(requested)) {
      requestedLevels.add(((Elevatable)item).getLevel());
    }
    // Importing every source item into new levels brings all source levels too,
    // including levels without any item
    if (policy == LevelPolicy.NEW_LEVELS && explicit.equals(allowed)) {
      requestedLevels.addAll(source.getLevels());
    }
    List<String> warnings = new ArrayList<String>();
    Map<Level, Level> levelMap = new IdentityHashMap<Level, Level>();
    List<Level> newLevels = new ArrayList<Level>();
    if (policy == LevelPolicy.CURRENT_LEVEL) {
      // All imported items must come from a single source level
      if (requestedLevels.size() != 1) {
        throw new IOException("Current-level import requires selection from one source level; use new levels to preserve multiple floors");
      }
      // A null target is accepted and maps the imported items to no level.
      if (targetLevel != null && !destination.getLevels().contains(targetLevel)) {
        throw new IOException("Destination level no longer exists");
      }
      for (Level sourceLevel : requestedLevels) levelMap.put(sourceLevel, targetLevel);
      for (Level sourceLevel : requestedLevels) {
        if (sourceLevel != null && sourceLevel.getBackgroundImage() != null
            || sourceLevel == null && source.getBackgroundImage() != null) {
          warnings.add("Source background image not applied to current level; destination background preserved");
        }
      }
    } else {
      // Seeded with destination names. uniqueName adds each chosen name, so new levels never clash
      // with existing levels or with each other.
      Set<String> names = new HashSet<String>();
      for (Level level : destination.getLevels()) names.add(level.getName());
      for (Level sourceLevel : requestedLevels) {
        Level created = sourceLevel == null
            ? new Level("Sem pavimento", 0, 0, source.getWallHeight())
            : (Level)sourceLevel.duplicate();
        created.setName(uniqueName("Importado \u2014 "
            + (sourceLevel == null ? "Sem pavimento" : sourceLevel.getName()), names));
        float newElevation = (sourceLevel == null ? 0 : sourceLevel.getElevation())
            + levelDelta;
        // Finite inputs can still overflow; for example, 3e38 + 3e38 gives infinity.
        if (!Float.isFinite(newElevation)) {
          throw new IOException("Native level elevation overflow");
        }
        created.setElevation(newElevation);
        created.setElevationIndex(-1);
        BackgroundImage background = sourceLevel == null
            ? source.getBackgroundImage() : sourceLevel.getBackgroundImage();
        if (background != null) {
          created.setBackgroundImage(translated(background, xOffset, yOffset));
        }
        levelMap.put(sourceLevel, created); newLevels.add(created);
      }
      if (source.getBackgroundImage() != null && !requestedLevels.contains(null)) {
        warnings.add("Global source background not assigned to selected explicit levels");
      }
    }
    // Copies are paired with originals by index, so the result of duplicate must keep the same
    // order and size.
    List<Selectable> duplicated = Home.duplicate(requested);
    Map<String,String> ids = new HashMap<String,String>();
    for (int i = 0; i < requested.size(); i++) mapIds(requested.get(i), duplicated.get(i), ids);
    // Shared by walls and openings and keyed by source id. Every reference to the same missing
    // source object gets the same fresh id, which matches nothing in the destination.
    Map<String,String> isolatedIds = new HashMap<String,String>();
    for (int i = 0; i < requested.size(); i++) {
      cancelled();
      Selectable original = requested.get(i);
      Selectable copy = duplicated.get(i);
      copy.move(xOffset, yOffset);
      restoreSemantics(original, copy, levelMap, source);
      if (copy instanceof DimensionLine) {
        for (String propertyName : new String[] {
          "local.associativeDimension.start",
          "local.associativeDimension.end" }) {
          // Read from the original. The copy's property is overwritten only when a reference
          // decodes.
          String encoded = ((HomeObject)original).getProperty(propertyName);
          DimensionLineReference reference = DimensionLineReference.decode(encoded);
          if (reference != null) {
            String mappedWallId = ids.get(reference.getWallId());
            if (mappedWallId == null) {
              mappedWallId = isolatedIds.get(reference.getWallId());
              if (mappedWallId == null) {
                mappedWallId = "wall-" + UUID.randomUUID();
                isolatedIds.put(reference.getWallId(), mappedWallId);
              }
              // One warning is added per reference, so repeated references repeat it.
              warnings.add("Dimension references an unselected/missing wall: reference isolated from destination, last coordinates preserved");
            }
            ((HomeObject)copy).setProperty(propertyName, reference.withWallId(mappedWallId).encode());
          } else if (OpeningDimensionReference.decode(encoded) != null) {
            OpeningDimensionReference openingReference =
                OpeningDimensionReference.decode(encoded);
            String mappedOpeningId = ids.get(openingReference.getOpeningId());
            if (mappedOpeningId == null) {
              mappedOpeningId = isolatedIds.get(openingReference.getOpeningId());
              if (mappedOpeningId == null) {
                mappedOpeningId = "doorOrWindow-" + UUID.randomUUID();
                isolatedIds.put(openingReference.getOpeningId(), mappedOpeningId);
              }
              warnings.add("Dimension references an unselected/missing opening: reference isolated from destination, last coordinates preserved");
            }
            ((HomeObject)copy).setProperty(propertyName,
                openingReference.withOpeningId(mappedOpeningId).encode());
          } else if (encoded != null) {
            warnings.add("Unsupported dimension-reference metadata preserved without interpretation");
          }
        }
      }
    }
    warnings.add("Destination preferences, camera, compass and global background are preserved");
    return new ImportedContent(duplicated, newLevels, warnings);
  }

  /**
   * Group children are paired by index, recursively, so references to nested openings resolve too.
   */
  private static void mapIds(Selectable source, Selectable copy, Map<String,String> ids) {
    ids.put(((HomeObject)source).getId(), ((HomeObject)copy).getId());
    if (source instanceof HomeFurnitureGroup) {
      List<HomePieceOfFurniture> sourcePieces = ((HomeFurnitureGroup)source).getFurniture();
      List<HomePieceOfFurniture> copyPieces = ((HomeFurnitureGroup)copy).getFurniture();
      for (int i = 0; i < sourcePieces.size(); i++) mapIds(sourcePieces.get(i), copyPieces.get(i), ids);
    }
  }

  private static void restoreSemantics(Selectable source, Selectable copy,
      Map<Level, Level> levels, Home sourceHome) {
    ImportedContent.setLevel(copy, levels.get(((Elevatable)source).getLevel()));
    if (copy instanceof HomeDoorOrWindow) {
      ((HomeDoorOrWindow)copy).setBoundToWall(((HomeDoorOrWindow)source).isBoundToWall());
    }
    // A wall without its own height gets an explicit one from its source level, or from the source
    // home when it has no level.
    if (copy instanceof Wall && ((Wall)copy).getHeight() == null) {
      Level sourceLevel = ((Wall)source).getLevel();
      ((Wall)copy).setHeight(sourceLevel == null ? sourceHome.getWallHeight() : sourceLevel.getHeight());
    }
    if (copy instanceof HomeFurnitureGroup) {
      List<HomePieceOfFurniture> sourcePieces = ((HomeFurnitureGroup)source).getFurniture();
      List<HomePieceOfFurniture> copyPieces = ((HomeFurnitureGroup)copy).getFurniture();
      for (int i = 0; i < sourcePieces.size(); i++) restoreSemantics(sourcePieces.get(i), copyPieces.get(i), levels, sourceHome);
    }
  }

  /**
   * If base is taken, the next try is "base (2)", then "base (3)".
   */
  private static String uniqueName(String base, Set<String> names) {
    String name = base; int n = 2;
    while (!names.add(name)) name = base + " (" + n++ + ")";
    return name;
  }

  /**
   * The origin is shifted opposite to the offset; for example, x origin 100 with x 30 gives 70.
   */
  private static BackgroundImage translated(BackgroundImage image, float x, float y) {
    return new BackgroundImage(image.getImage(), image.getScaleDistance(),
        image.getScaleDistanceXStart(), image.getScaleDistanceYStart(),
        image.getScaleDistanceXEnd(), image.getScaleDistanceYEnd(),
        image.getXOrigin() - x, image.getYOrigin() - y, image.isVisible());
  }

  /**
   * isInterrupted leaves the flag set. Interruption surfaces as an IOException, so callers handle
   * it like any other failure.
   */
  private static void cancelled() throws IOException {
    if (Thread.currentThread().isInterrupted()) throw new IOException("Native import cancelled");
  }
}

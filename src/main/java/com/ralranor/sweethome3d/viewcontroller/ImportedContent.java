/*
 * Gathers imported objects and new levels into a batch that is added to a Home as one undoable
 * edit. The constructor records each object's level and each wall's neighbour links. confirm then
 * runs the inner Insertion edit. Insertion validates IDs, geometry, levels and links, adds levels,
 * then walls, then all other items, and reapplies the recorded levels and links. If a runtime
 * error occurs midway, Insertion deletes whatever it had added and restores the modified flag.
 * Undo removes the batch and redo inserts it again with full validation. Confirm, undo and redo
 * must all run on the Swing event dispatch thread, and a batch can be confirmed successfully only
 * once.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Elevatable;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.NativeIdIntegrity;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

/**
 * Package of imported objects or new levels, inserted in a home as a single undoable edit
 * and rolled back if the insertion fails.
 */
public final class ImportedContent {
    public final List<Selectable> items;
    public final List<Level> newLevels;
    public final List<String> diagnostics;
    /**
     * Level recorded for each object at construction, keyed by identity rather than equals; it
     * includes members of furniture groups.
     */
    private final Map<Selectable, Level> levels = new IdentityHashMap<Selectable, Level>();
    /**
     * Each wall's [wallAtStart, wallAtEnd] as recorded at construction, reapplied after every
     * insertion.
     */
    private final Map<Wall, Wall[]> links = new IdentityHashMap<Wall, Wall[]>();
    /**
     * Set only after a successful insert, so a confirm that failed can be retried on the same
     * batch.
     */
    private boolean consumed;

    /**
     * The recorded levels and links are taken now, so changes made to the items between
     * construction and confirm are overwritten on insertion; every object, group members included,
     * must be both Elevatable and HomeObject.
     */
    public ImportedContent(List<? extends Selectable> items, List<Level> newLevels, List<String> diagnostics) {
        this.items = Collections.unmodifiableList(new ArrayList<Selectable>(items));
        this.newLevels = Collections.unmodifiableList(new ArrayList<Level>(newLevels));
        this.diagnostics = Collections.unmodifiableList(new ArrayList<String>(diagnostics));
        for (Selectable item : expanded(this.items)) {
            if (!(item instanceof Elevatable) || !(item instanceof HomeObject)) {
                throw new IllegalArgumentException("Unsupported imported object");
            }
            this.levels.put(item, ((Elevatable) item).getLevel());
            if (item instanceof Wall) {
                Wall wall = (Wall) item;
                links.put(wall, new Wall[] {wall.getWallAtStart(), wall.getWallAtEnd()});
            }
        }
    }

    /**
     * Assigns the level before construction so that the recorded snapshot holds this level.
     */
    public static ImportedContent cad(CadImportObjects.Result result, Level level) {
        for (Selectable item : result.items) {
            setLevel(item, level);
        }
        return new ImportedContent(result.items, Collections.<Level>emptyList(), result.diagnostics);
    }

    /**
     * Checks run before anything is touched; the Insertion captures the current selection before
     * inserting, and consumed is set before postEdit so a posted edit always belongs to a used
     * batch.
     */
    public void confirm(Home home, UndoableEditSupport support, String presentationName)
            throws IOException {
        requireEdt();
        if (consumed) {
            throw new IOException("Import batch already confirmed; prepare a new batch for an intentional repeat");
        }
        if (items.isEmpty() && newLevels.isEmpty()) {
            throw new IOException("No content selected for import");
        }
        if (support == null) {
            throw new IOException("Native undo support required");
        }
        Insertion edit = new Insertion(home, presentationName);
        edit.insert();
        consumed = true;
        support.postEdit(edit);
    }

    /**
     * Collects the IDs already in the home, then requires every new level and every expanded item
     * to carry a non-null ID that is not yet taken, which also rejects duplicates inside the
     * batch. Redo can pass again because undo removed the objects and freed their IDs. An item's
     * level must be an existing or a new level, or null. Every wall neighbour must itself be a
     * wall in the batch.
     */
    private void validate(Home home) throws IOException {
        NativeIdIntegrity.validate(home);
        Set<String> ids = new HashSet<String>();
        for (HomeObject object : NativeIdIntegrity.objects(home)) {
            ids.add(object.getId());
        }
        List<Level> destination = new ArrayList<Level>(home.getLevels());
        destination.addAll(newLevels);
        for (Level level : newLevels) {
            register(ids, level);
            if (!Float.isFinite(level.getElevation()) || !Float.isFinite(level.getHeight())
                    || level.getHeight() <= 0) {
                throw new IOException("Invalid imported level geometry");
            }
        }
        List<Selectable> allItems = expanded(items);
        // The limit counts group members and new levels, not only top-level items.
        if (allItems.size() + newLevels.size() > 10000) {
            throw new IOException("Import exceeds 10000 native objects");
        }
        for (Selectable item : allItems) {
            register(ids, (HomeObject) item);
            Level level = levels.get(item);
            if (level != null && !destination.contains(level)) {
                throw new IOException("Destination level changed; review import again");
            }
            for (float[] point : item.getPoints()) {
                for (float value : point) {
                    if (!Float.isFinite(value)) {
                        throw new IOException("Invalid imported native coordinate");
                    }
                }
            }
        }
        for (Wall[] related : links.values()) {
            for (Wall wall : related) {
                if (wall != null && !links.containsKey(wall)) {
                    throw new IOException("Imported wall points outside the import batch");
                }
            }
        }
    }

    /**
     * HashSet.add returns false for an ID already seen, which covers both clashes with the home
     * and repeats within the batch.
     */
    private static void register(Set<String> ids, HomeObject object) throws IOException {
        if (object.getId() == null || !ids.add(object.getId())) {
            throw new IOException("Conflicting imported native ID: " + object.getId());
        }
    }

    /**
     * Reapplies the recorded levels and links to all expanded objects.
     */
    private void restoreLevelsAndLinks() {
        for (Selectable object : expanded(items)) {
            setLevel(object, levels.get(object));
        }
        for (Map.Entry<Wall, Wall[]> link : links.entrySet()) {
            link.getKey().setWallAtStart(link.getValue()[0]);
            link.getKey().setWallAtEnd(link.getValue()[1]);
        }
    }

    /**
     * Each group comes before its members; an object listed both at top level and inside a group
     * appears twice, and validate then rejects it as a duplicate ID.
     */
    static List<Selectable> expanded(List<? extends Selectable> selected) {
        List<Selectable> result = new ArrayList<Selectable>();
        for (Selectable object : selected) {
            result.add(object);
            if (object instanceof HomeFurnitureGroup) {
                result.addAll(((HomeFurnitureGroup) object).getAllFurniture());
            }
        }
        return result;
    }

    static void setLevel(Selectable object, Level level) {
        if (object instanceof HomePieceOfFurniture) {
            ((HomePieceOfFurniture) object).setLevel(level);
        } else if (object instanceof Wall) {
            ((Wall) object).setLevel(level);
        } else if (object instanceof Room) {
            ((Room) object).setLevel(level);
        } else if (object instanceof Polyline) {
            ((Polyline) object).setLevel(level);
        } else if (object instanceof DimensionLine) {
            ((DimensionLine) object).setLevel(level);
        } else if (object instanceof Label) {
            ((Label) object).setLevel(level);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported imported type: " + object.getClass().getName());
        }
    }

    /**
     * An unsupported type throws IllegalArgumentException, which insert catches as a
     * RuntimeException and rolls back.
     */
    private static void add(Home home, Selectable object) {
        if (object instanceof HomePieceOfFurniture) {
            home.addPieceOfFurniture((HomePieceOfFurniture) object);
        } else if (object instanceof Wall) {
            home.addWall((Wall) object);
        } else if (object instanceof Room) {
            home.addRoom((Room) object);
        } else if (object instanceof Polyline) {
            home.addPolyline((Polyline) object);
        } else if (object instanceof DimensionLine) {
            home.addDimensionLine((DimensionLine) object);
        } else if (object instanceof Label) {
            home.addLabel((Label) object);
        } else {
            throw new IllegalArgumentException("Unsupported imported type");
        }
    }

    /**
     * Types that are not listed are skipped silently, so rollback never throws on them.
     */
    private static void delete(Home home, Selectable object) {
        if (object instanceof HomePieceOfFurniture) {
            home.deletePieceOfFurniture((HomePieceOfFurniture) object);
        } else if (object instanceof Wall) {
            home.deleteWall((Wall) object);
        } else if (object instanceof Room) {
            home.deleteRoom((Room) object);
        } else if (object instanceof Polyline) {
            home.deletePolyline((Polyline) object);
        } else if (object instanceof DimensionLine) {
            home.deleteDimensionLine((DimensionLine) object);
        } else if (object instanceof Label) {
            home.deleteLabel((Label) object);
        }
    }

    /**
     * Lets remove delete only what actually reached the home, which matters after a partial
     * insert.
     */
    private static boolean attached(Home home, Selectable object) {
        if (object instanceof HomePieceOfFurniture) {
            return home.getFurniture().contains(object);
        }
        if (object instanceof Wall) {
            return home.getWalls().contains(object);
        }
        if (object instanceof Room) {
            return home.getRooms().contains(object);
        }
        if (object instanceof Polyline) {
            return home.getPolylines().contains(object);
        }
        if (object instanceof DimensionLine) {
            return home.getDimensionLines().contains(object);
        }
        if (object instanceof Label) {
            return home.getLabels().contains(object);
        }
        return false;
    }

    private static void requireEdt() {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Import confirmation/undo/redo must run on EDT");
        }
    }

    /**
     * The home state captured in the constructor is restored by every undo and by rollback.
     */
    private final class Insertion extends AbstractUndoableEdit {
        private final Home home;
        private final List<Selectable> selection;
        private final Level selectedLevel;
        private final boolean allLevels;
        private final boolean originalModified;
        private final String name;

        Insertion(Home home, String name) {
            this.home = home;
            this.name = name;
            this.selection = new ArrayList<Selectable>(home.getSelectedItems());
            this.selectedLevel = home.getSelectedLevel();
            this.allLevels = home.isAllLevelsSelection();
            this.originalModified = home.isModified();
        }

        @Override
        public String getPresentationName() {
            return name;
        }

        /**
         * validate runs before the try, so a validation failure throws before anything is changed
         * and needs no rollback. Levels are added first so items can refer to them, walls come
         * before other items, and the whole sequence sits inside the associative dimension
         * manager's update bracket.
         */
        void insert() throws IOException {
            requireEdt();
            validate(home);
            home.getAssociativeDimensionManager().beginUpdate();
            try {
                for (Level level : newLevels) {
                    home.addLevel(level);
                }
                for (Selectable wall : items) {
                    if (wall instanceof Wall) {
                        add(home, wall);
                    }
                }
                for (Selectable item : items) {
                    if (!(item instanceof Wall)) {
                        add(home, item);
                    }
                }
                restoreLevelsAndLinks();
                home.setSelectedItems(items);
                NativeIdIntegrity.validate(home);
            } catch (RuntimeException exception) {
                try {
                    remove();
                    home.setModified(originalModified);
                } catch (RuntimeException rollback) {
                    exception.addSuppressed(rollback);
                }
                throw new IOException("Native import failed; rollback attempted before posting undo", exception);
            } finally {
                home.getAssociativeDimensionManager().endUpdate();
            }
            // Reached only when insertion succeeded.
            home.setModified(true);
        }

        /**
         * Items are deleted last-to-first, then new levels last-to-first, and only those still in
         * the home; afterwards the captured level, all-levels flag and selection are restored.
         */
        void remove() {
            home.setSelectedLevel(selectedLevel);
            for (int i = items.size() - 1; i >= 0; i--) {
                if (attached(home, items.get(i))) {
                    delete(home, items.get(i));
                }
            }
            for (int i = newLevels.size() - 1; i >= 0; i--) {
                if (home.getLevels().contains(newLevels.get(i))) {
                    home.deleteLevel(newLevels.get(i));
                }
            }
            home.setAllLevelsSelection(allLevels);
            home.setSelectedItems(selection);
        }

        @Override
        public void undo() throws CannotUndoException {
            requireEdt();
            if (!canUndo()) {
                throw new CannotUndoException();
            }
            home.getAssociativeDimensionManager().beginUpdate();
            try {
                remove();
            } finally {
                home.getAssociativeDimensionManager().endUpdate();
            }
            super.undo();
        }

        @Override
        public void redo() throws CannotRedoException {
            requireEdt();
            if (!canRedo()) {
                throw new CannotRedoException();
            }
            try {
                insert();
            } catch (IOException e) {
                CannotRedoException redoFailure = new CannotRedoException();
                redoFailure.initCause(e);
                throw redoFailure;
            }
            super.redo();
        }
    }
}

package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Keeps the <strong>openings</strong> (doors/windows) that are <strong>on a straight wall</strong>
 * attached to that wall while the wall is moved, keeping their offsets along and across
 * the wall and their angle relative to it.
 */
final class OpeningWallFollow {

    private final List<Entry> entries = new ArrayList<Entry>();
    private boolean active = true;

    /**
     * Detects which openings are held by walls involved in the ongoing move.
     *
     * @param home        home
     * @param movingWalls walls to be dragged
     * @param selection   the complete selection (selected furniture is not followed)
     */
    OpeningWallFollow(Home home, Collection<Wall> movingWalls, Collection<? extends Selectable> selection) {
        // With no moving walls nothing is tracked. Update and restore then do nothing, and
        // createEdit returns null.
        if (movingWalls.isEmpty()) {
            return;
        }
        // Walls joined at either end of a moving wall are tracked too, so openings on them follow
        // as well.
        Set<Wall> scope = new LinkedHashSet<Wall>();
        for (Wall wall : movingWalls) {
            scope.add(wall);
            // Walls joined to a moving wall are included as well.
            if (wall.getWallAtStart() != null) {
                scope.add(wall.getWallAtStart());
            }
            if (wall.getWallAtEnd() != null) {
                scope.add(wall.getWallAtEnd());
            }
        }
        // Selected furniture, including the pieces of selected groups, is not followed.
        Set<HomePieceOfFurniture> selectedFurniture = new LinkedHashSet<HomePieceOfFurniture>();
        for (Selectable s : selection) {
            if (s instanceof HomeFurnitureGroup) {
                // getAllFurniture includes pieces nested in sub-groups, so openings inside a
                // selected group are left to move with it.
                selectedFurniture.addAll(((HomeFurnitureGroup)s).getAllFurniture());
            } else if (s instanceof HomePieceOfFurniture) {
                selectedFurniture.add((HomePieceOfFurniture)s);
            }
        }
        for (HomeDoorOrWindow opening : OpeningWallPlacement.getOpenings(home)) {
            if (selectedFurniture.contains(opening)) {
                continue;
            }
            Wall host = OpeningWallPlacement.findHost(OpeningWallPlacement.Scene.of(home, opening), opening);
            // Only openings hosted by straight walls are followed.
            if (host != null && scope.contains(host)
                    && (host.getArcExtent() == null || host.getArcExtent() == 0)) {
                entries.add(new Entry(opening, host));
            }
        }
    }

    /**
     * Returns whether the given opening follows the moving walls.
     */
    boolean isFollowed(HomeDoorOrWindow opening) {
        for (Entry entry : entries) {
            if (entry.opening == opening) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables or disables the follow of openings during the drag. When disabled,
     * {@link #update} restores the initial state of the openings.
     */
    void setActive(boolean active) {
        this.active = active;
        // Applies the new mode at once.
        update();
    }

    /**
     * Repositions openings held to their wall according to the current wall geometry.
     */
    void update() {
        for (Entry entry : entries) {
            // Each call works from the initial snapshot, not the previous position, so repeated
            // updates during a drag do not pile up error.
            if (active) {
                entry.update();
            } else {
                entry.state.apply(); // follow disabled: initial state
            }
        }
    }

    /** Restores the original position of held openings. */
    void restore() {
        for (Entry entry : entries) {
            entry.state.apply();
        }
    }

    /**
     * Creates the undo/redo edit of the openings that were moved, or
     * {@code null} if none of them changed: before = the initial snapshot and
     * after = the current state.
     */
    UndoableEdit createEdit(UserPreferences preferences, Class<? extends Controller> controllerClass, String presentationNameKey) {
        List<State> before = new ArrayList<State>();
        List<State> after = new ArrayList<State>();
        for (Entry entry : entries) {
            HomeDoorOrWindow opening = entry.opening;
            // Exact float comparison of position, angle and depth only. Mirror and binding changes
            // alone do not create an edit.
            if (opening.getX() == entry.state.x
                    && opening.getY() == entry.state.y
                    && opening.getAngle() == entry.state.angle
                    && opening.getDepth() == entry.state.depth) {
                continue; // the opening was not moved
            }
            // Reuses the initial snapshot, so undo returns to the state before the drag. The
            // before and after arrays line up index by index.
            before.add(entry.state); // initial state
            after.add(new State(opening)); // current state
        }
        if (before.isEmpty()) {
            return null;
        }
        return new Edit(preferences, controllerClass, presentationNameKey,
            before.toArray(new State[before.size()]), after.toArray(new State[after.size()]));
    }

    /** Undoable edit restoring the before or after states of openings. */
    static final class Edit extends LocalizedUndoableEdit {
        private final State[] before;
        private final State[] after;

        Edit(UserPreferences preferences, Class<? extends Controller> controllerClass, String presentationNameKey,
             State[] before, State[] after) {
            super(preferences, controllerClass, presentationNameKey);
            this.before = before;
            this.after = after;
        }

        @Override
        public void undo() throws CannotUndoException {
            // super.undo runs first so an edit that cannot be undone throws before any opening
            // changes.
            super.undo();
            for (State state : before) {
                state.apply();
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            for (State state : after) {
                state.apply();
            }
        }
    }

    /**
     * An opening followed along its host wall, with the initial snapshot of both.
     */
    private static final class Entry {
        final HomeDoorOrWindow opening;
        final Wall wall;
        final State state;     // initial snapshot of the opening
        // Initial state of the wall, used to compute offsets:
        final float xStart, yStart, xEnd, yEnd, thickness;
        final double along;    // distance along the wall from its start to the opening (signed)
        final double across;   // transverse distance wall→opening (>0 = left)
        final double relativeAngle; // opening angle minus wall direction
        final double length;   // initial wall length

        Entry(HomeDoorOrWindow opening, Wall wall) {
            this.opening = opening;
            this.wall = wall;
            this.state = new State(opening);
            this.xStart = wall.getXStart();
            this.yStart = wall.getYStart();
            this.xEnd = wall.getXEnd();
            this.yEnd = wall.getYEnd();
            this.thickness = wall.getThickness();
            this.length = wall.getStartPointToEndPointDistance();

            // Unit direction of the wall at the start of the drag.
            double dirX = (this.xEnd - this.xStart) / this.length;
            double dirY = (this.yEnd - this.yStart) / this.length;
            double ox = opening.getX() - this.xStart;
            double oy = opening.getY() - this.yStart;
            // Projection onto the wall axis and its normal. Example: wall (0,0)-(100,0) and
            // opening at (30,10) give along 30 and across 10.
            this.along = ox * dirX + oy * dirY;
            this.across = -ox * dirY + oy * dirX;
            this.relativeAngle = opening.getAngle() - Math.atan2(dirY, dirX);
        }

        void update() {
            float xs = wall.getXStart(), ys = wall.getYStart(), xe = wall.getXEnd(), ye = wall.getYEnd();
            boolean startMoved = xs != this.xStart || ys != this.yStart;
            boolean endMoved = xe != this.xEnd || ye != this.yEnd;
            boolean thicknessChanged = wall.getThickness() != this.thickness;
            // Reapplying the snapshot undoes any earlier follow, for example when the drag returns
            // the wall to where it started.
            if (!startMoved && !endMoved && !thicknessChanged) {
                this.state.apply(); // wall static: intact opening
                return;
            }
            double currentLength = wall.getStartPointToEndPointDistance();
            // Checked again because the wall may become curved or zero-length during the drag.
            if (currentLength == 0 || wall.getArcExtent() != null && wall.getArcExtent() != 0) {
                this.state.apply(); // degenerate wall or arc wall: no follow
                return;
            }
            double dirX = (xe - xs) / currentLength;
            double dirY = (ye - ys) / currentLength;
            // When only the start moved, keep the distance to the wall end.
            double activeAlong = this.along;
            if (startMoved && !endMoved) {
                // Example: initial length 100 and along 30 leave 70 to the end. If the start moves
                // and the length becomes 80, along becomes 10.
                activeAlong = currentLength - (this.length - this.along);
            }
            float depth = this.state.depth;
            // Follow the new wall thickness when the model depth can be changed.
            if (thicknessChanged && this.opening.isResizable() && this.opening.isWidthDepthDeformable()
                    && this.opening.getModelTransformations() == null && this.opening.getWallThickness() > 0) {
                // Example: a wall thickness of 20 and an opening wall thickness of 10 give a depth
                // of 2.00075.
                depth = 0.00075f + wall.getThickness() / this.opening.getWallThickness();
            }
            // Read from the snapshot so binding ends up as it was before the drag.
            boolean bound = this.state.bound;
            if (depth != this.opening.getDepth()) {
                this.opening.setDepth(depth);
            }
            this.opening.setAngle((float)(Math.atan2(dirY, dirX) + this.relativeAngle));
            // Inverse of the projection in the constructor: start plus along times direction plus
            // across times the normal (-dirY, dirX).
            this.opening.setX((float)(xs + activeAlong * dirX - this.across * dirY));
            this.opening.setY((float)(ys + activeAlong * dirY + this.across * dirX));
            this.opening.setBoundToWall(bound);
        }
    }

    /**
     * Opening snapshot: position, angle, depth, mirror and wall binding
     * at a given moment. Also serves as a before/after state for undo/redo.
     */
    static final class State {
        private final HomeDoorOrWindow opening;
        private final float x;
        private final float y;
        private final float angle;
        private final float depth;
        private final boolean mirrored;
        private final boolean bound;

        State(HomeDoorOrWindow opening) {
            this.opening = opening;
            this.x = opening.getX();
            this.y = opening.getY();
            this.angle = opening.getAngle();
            this.depth = opening.getDepth();
            // Entry.update never changes the mirror, but apply restores it, so undo and restore
            // reset it too.
            this.mirrored = opening.isModelMirrored();
            this.bound = opening.isBoundToWall();
        }

        HomeDoorOrWindow getOpening() {
            return opening;
        }

        void apply() {
            // Mirror first, then depth, angle, position and wall binding.
            this.opening.setModelMirrored(this.mirrored);
            // Depth is only set when it changed.
            if (this.opening.getDepth() != this.depth) {
                this.opening.setDepth(this.depth);
            }
            this.opening.setAngle(this.angle);
            this.opening.setX(this.x);
            this.opening.setY(this.y);
            this.opening.setBoundToWall(this.bound);
        }
    }
}

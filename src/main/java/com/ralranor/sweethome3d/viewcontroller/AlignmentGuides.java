package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.ralranor.sweethome3d.model.Selectable;

/**
 * The alignment guides shown while items are dragged or drawn: the relations of the moved items
 * with the items near the pointer, organized by {@link AlignmentGuidePolicy}.
 */
final class AlignmentGuides {
  /**
   * Beyond this count of moved items, no guide is searched.
   */
  static final int MAXIMUM_MOVED_ITEMS = 30;

  private AlignmentGuides() {
  }

  /**
   * Returns the selectable items of the selected level, except the given ones.
   */
  static List<Selectable> getReferences(PlanController controller, Collection<? extends Selectable> excluded) {
    List<Selectable> references = new ArrayList<Selectable>(controller.getSelectableItems());
    references.removeAll(excluded);
    return references;
  }

  /**
   * Returns the guides of the moved items with the references near (x, y).
   * @param dragEnd  the dragged end of a wall, or -1 for whole items
   * @param captured the relation that magnetism snapped to, or <code>null</code>
   * @param traced   the face traced by the pointer, or <code>null</code>
   */
  static List<ExactAlignment.Relation> find(PlanController controller, Collection<? extends Selectable> moved,
                                            List<Selectable> references, Set<? extends Selectable> ignored,
                                            float x, float y, int dragEnd, ExactAlignment.Relation captured,
                                            ExactAlignment.Relation traced) {
    if (moved.size() > MAXIMUM_MOVED_ITEMS) {
      return Collections.emptyList();
    }
    double tolerance = controller.getMargin();
    List<Selectable> local = AlignmentGuidePolicy.localReferences(references, x, y, tolerance);
    List<ExactAlignment.Relation> relations = ExactAlignment.find(moved, local, ignored, tolerance, dragEnd);
    return AlignmentGuidePolicy.organize(captured, traced, relations, x, y, tolerance);
  }

  /**
   * Returns the guides of a point with the references near it.
   */
  static List<ExactAlignment.Relation> findAtPoint(PlanController controller, List<Selectable> references,
                                                   float x, float y, ExactAlignment.Relation captured) {
    double tolerance = controller.getMargin();
    List<Selectable> local = AlignmentGuidePolicy.localReferences(references, x, y, tolerance);
    List<ExactAlignment.Relation> relations = ExactAlignment.findAtPoint(x, y, local, tolerance);
    return AlignmentGuidePolicy.organize(captured, null, relations, x, y, tolerance);
  }
}

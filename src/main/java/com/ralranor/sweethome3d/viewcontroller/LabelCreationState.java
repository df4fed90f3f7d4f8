/*
 * Label tool state: moving the pointer shows the start hint beside it, and a single click asks the
 * view for a text and adds a label at the click as one undoable addition. Escape leaves the tool.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.Collections;

import com.ralranor.sweethome3d.model.Label;

/**
 * The label creation mode: a click asks the text of a label and adds it at the clicked point.
 */
final class LabelCreationState extends ToolState {
  LabelCreationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.LABEL_CREATION;
  }

  @Override
  void moveMouse(float x, float y) {
    if (this.controller.getView() != null) {
      this.controller.getView().setToolTipFeedback(ToolHelp.getHint(this.controller.getUserPreferences(),
          getMode(), ToolHelp.Step.START), x, y);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    PlanView view = this.controller.getView();
    // Double clicks and a missing view do nothing, since the text can only come from the view's
    // dialog.
    if (clickCount != 1 || view == null) {
      return;
    }
    view.deleteToolTipFeedback();
    String text = view.showLabelTextDialog();
    // A cancelled dialog (null) or blank text adds no label.
    if (text != null && text.trim().length() > 0) {
      Label label = new Label(text, x, y);
      label.setStyle(this.controller.getUserPreferences().getDefaultTextStyle(Label.class));
      this.controller.addItems(Collections.singletonList(label), "undoCreateLabelName");
    }
  }

  @Override
  void escape() {
    exitTool();
  }
}

package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.MovementLock;

import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * Refuses undoable edits that moved locked objects, once the edit has been notified.
 */
final class MovementLockGuard implements UndoableEditListener {
  private final Home home;
  private final HomeController controller;
  private MovementLock.Snapshot snapshot;

  MovementLockGuard(Home home, HomeController controller) {
    this.home = home;
    this.controller = controller;
    // Takes the first snapshot so that the first edit has a base to compare with.
    rebase();
  }

  void rebase() {
    this.snapshot = MovementLock.capture(this.home);
  }

  @Override
  public void undoableEditHappened(UndoableEditEvent e) {
    // Moved objects are read before rebase, and rebase runs for every edit, refused or not. Each
    // edit is therefore judged only on changes since the previous one.
    List<?> moved = this.snapshot.getMovedObjects();
    rebase();
    if (!moved.isEmpty()) {
      // Count and edit are copied into final locals for the deferred task.
      final int count = moved.size();
      final UndoableEdit edit = e.getEdit();
      // Refuse the edit later, once the current notification has completed.
      this.controller.getView().invokeLater(new Runnable() {
          @Override public void run() {
            MovementLockGuard.this.controller.refuseEditMovingLockedObjects(
                count, edit);
          }
        });
    }
  }
}

/*
 * Checks that confirming a CAD import from the sample drawing adds walls, a door, polylines,
 * labels and a dimension line as one undoable edit named by the caller. A bare UndoManager on an
 * UndoableEditSupport records the edit, with no HomeController involved, and the checks run on the
 * event dispatch thread.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;

public class ImportedContentTest {
  /**
   * Importing sample.dxf in walls mode puts its walls and its door in the home as one undoable
   * edit; undo takes everything out again and redo puts it back.
   */
  @Test
  public void testConfirmInsertsImportAsOneUndoableEdit() throws Exception {
    // The batch comes from the sample drawing prepared in walls mode.
    final ImportedContent batch = ImportedContent.cad(
        CadImportObjectsTest.prepareWalls(CadImportObjectsTest.sample()), null);
    final Home home = new Home();
    final UndoManager undoManager = new UndoManager();
    final UndoableEditSupport undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(undoManager);
    // Only Exceptions are kept here; a failed assertion is an Error, which invokeAndWait throws
    // wrapped in an InvocationTargetException, so the test still fails.
    final Exception [] failure = new Exception [1];
    EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          try {
            batch.confirm(home, undoSupport, "Importar desenho");
            assertEquals(5, home.getWalls().size());
            assertEquals(1, home.getFurniture().size());
            assertTrue(home.getFurniture().get(0) instanceof HomeDoorOrWindow);
            assertEquals(4, home.getPolylines().size());
            assertEquals(3, home.getLabels().size());
            assertEquals(1, home.getDimensionLines().size());
            // After confirming, the selection is exactly the imported items.
            assertEquals(batch.items, home.getSelectedItems());
            assertTrue(home.isModified());
            assertTrue(undoManager.getUndoPresentationName().endsWith("Importar desenho"));

            undoManager.undo();
            // Nothing is left to undo after one undo, so the import was posted as a single edit.
            assertFalse(undoManager.canUndo());
            assertEquals(0, home.getWalls().size());
            assertEquals(0, home.getFurniture().size());
            assertEquals(0, home.getPolylines().size());
            assertEquals(0, home.getLabels().size());
            assertEquals(0, home.getDimensionLines().size());
            assertTrue(home.getSelectedItems().isEmpty());

            undoManager.redo();
            assertEquals(5, home.getWalls().size());
            assertEquals(1, home.getFurniture().size());
            assertEquals(4, home.getPolylines().size());
            assertEquals(batch.items, home.getSelectedItems());
          } catch (Exception ex) {
            failure [0] = ex;
          }
        }
      });
    if (failure [0] != null) {
      throw failure [0];
    }
  }
}

package com.ralranor.sweethome3d.swing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.HomeView;

/**
 * Exports the plan of the selected level to a DXF or DWG file chosen by the user. The plan is
 * inspected and captured on the event dispatch thread, encoded and written by a worker, and the
 * outcome is shown by the view of the home.
 */
final class CadPlanExport {
  private static final int MAX_LISTED = 12;

  private CadPlanExport() {
  }

  /**
   * Runs the export of the plan of the home of <code>controller</code>, to DWG if <code>dwg</code>
   * is <code>true</code>, otherwise to DXF.
   */
  static void export(HomeController controller, final boolean dwg) {
    final HomeView view = controller.getView();
    final Home home = controller.getHome();
    final UserPreferences preferences = controller.getUserPreferences();
    final String format = dwg ? "DWG" : "DXF";
    final DxfPlanExporter.Coverage dxfCoverage = dwg ? null : DxfPlanExporter.inspect(home, preferences);
    List<String> errors = dwg
        ? CadPlanGeometry.inspect(home, preferences).getErrors()
        : dxfCoverage.getErrors();
    if (!errors.isEmpty()) {
      view.showError(text(preferences, "export.refused", format, list(errors)));
      return;
    }
    final String file = controller.getContentManager().showSaveDialog(view,
        text(preferences, "export.dialog", format),
        dwg ? ContentManager.ContentType.DWG : ContentManager.ContentType.DXF, home.getName());
    if (file == null) {
      return;
    }
    final CadPlanGeometry geometry;
    try {
      geometry = dwg
          ? DwgPlanExporter.capture(home, preferences)
          : CadPlanGeometry.collect(home, preferences, dxfCoverage.getNotes());
    } catch (IOException ex) {
      view.showError(text(preferences, "export.failed", format, message(ex)));
      return;
    }
    final HomeView.ActionType action = dwg ? HomeView.ActionType.EXPORT_TO_DWG : HomeView.ActionType.EXPORT_TO_DXF;
    view.setEnabled(action, false);
    new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() throws IOException {
          CadExportFile content;
          if (dwg) {
            content = DwgPlanExporter.prepare(geometry);
          } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DxfPlanExporter.prepare(geometry, dxfCoverage).write(out);
            content = new CadExportFile(out.toByteArray());
          }
          writeFile(content, Paths.get(file));
          return null;
        }

        @Override
        protected void done() {
          view.setEnabled(action, true);
          try {
            get();
            String fileName = Paths.get(file).getFileName().toString();
            view.showMessage(geometry.getNotes().isEmpty()
                ? text(preferences, "export.done", fileName)
                : text(preferences, "export.notes", fileName, list(geometry.getNotes())));
          } catch (ExecutionException ex) {
            view.showError(text(preferences, "export.failed", format, message(ex.getCause())));
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
          }
        }
      }.execute();
  }

  /**
   * Writes <code>content</code> at <code>target</code>. A new file is published by
   * {@link CadExportFile#publishNew(Path)}, which never overwrites; an existing file, that the user
   * agreed to replace, is replaced only once the new content is complete beside it.
   */
  static void writeFile(CadExportFile content, Path target) throws IOException {
    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      content.publishNew(target);
      return;
    }
    Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), ".zavia-cad-", ".tmp");
    try {
      // publishNew needs a free name
      Files.delete(temporary);
      content.publishNew(temporary);
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  private static String list(List<String> lines) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < lines.size() && i < MAX_LISTED; i++) {
      text.append("\n- ").append(lines.get(i));
    }
    if (lines.size() > MAX_LISTED) {
      text.append("\n- ...");
    }
    return text.toString();
  }

  private static String message(Throwable ex) {
    return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
  }

  private static String text(UserPreferences preferences, String key, Object ... args) {
    return preferences.getLocalizedString(HomePane.class, key, args);
  }
}

/*
 * Turns a home plan into DWG export data in two steps. capture first checks coverage and throws an
 * IOException listing the errors when the plan is not supported; otherwise it collects geometry
 * together with the coverage notes. prepare then serializes that geometry and wraps the result in
 * a CadExportFile.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;

import java.io.IOException;

import javax.swing.SwingUtilities;

public final class DwgPlanExporter {

    public static final String VERSION = "AC1027";

    public static final String WRITER = "Zavia Java DWG 1";

    private DwgPlanExporter() {
    }

    public static CadPlanGeometry capture(Home home, UserPreferences preferences) throws IOException {
        CadPlanGeometry.Coverage coverage = CadPlanGeometry.inspect(home, preferences);
        if (!coverage.isSupported()) {
            throw new IOException("DWG coverage: " + coverage.getErrors());
        }
        return CadPlanGeometry.collect(home, preferences, coverage.getNotes());
    }

    public static CadExportFile prepare(CadPlanGeometry geometry) throws IOException {
        // Serialization is refused on the Swing event thread, so prepare must be called from a
        // worker thread.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("DWG serialization requires a worker thread");
        }
        try {
            return new CadExportFile(JavaDwgPlanWriter.prepare(geometry));
        } catch (IllegalArgumentException e) {
            // A writer rejection becomes a checked IOException, so callers handle it like any
            // other export failure.
            throw new IOException("DWG export refused before publication: " + e.getMessage(), e);
        }
    }
}

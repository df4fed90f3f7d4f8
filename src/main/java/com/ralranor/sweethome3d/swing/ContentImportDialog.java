/*
 * A modal Swing dialog that previews and imports a DWG/DXF drawing or another .zav project into
 * the open home, without changing the home until the user confirms. open picks the file and starts
 * load on a background SwingWorker. Every option change then goes through invalidatePreview, which
 * discards the prepared batch, bumps a revision counter and restarts a 400 ms timer. The timer
 * calls updatePreview, which runs analyze (door and wall recognition) or prepare (conversion),
 * each as the single background worker. Results are accepted only if the revision is unchanged,
 * and commit hands the last batch to the controller.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.io.CadDoorRecognition;
import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.CadImportReader;
import com.ralranor.sweethome3d.io.CadWallRecognition;
import com.ralranor.sweethome3d.model.Elevatable;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.viewcontroller.CadImportObjects;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.ImportedContent;
import com.ralranor.sweethome3d.viewcontroller.NativeProjectImport;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/** Janela para importar DWG/DXF ou outro projeto Zavia no projeto atual. */
public final class ContentImportDialog extends JDialog {
    /**
     * cad is fixed at construction and selects the whole path: the CAD drawing reader, layers and
     * wall/door review, or the native project reader and object list.
     */
    private final Home home; private final HomeController controller; private final boolean cad;
    /**
     * loadedSource is volatile because the background reader writes it while dispose reads it on
     * the event thread. source and drawing are set only in load's done. batch is the last prepared
     * result and is null whenever any setting has changed since.
     */
    private volatile Home loadedSource; private Home source; private CadImportDrawing drawing; private ImportedContent batch;
    /**
     * worker is the one background task at a time, and busy() checks it. closed is volatile
     * because the reader thread also checks it. revision grows on each invalidation, so a worker
     * whose captured revision no longer matches drops its result.
     */
    private SwingWorker<?, ?> worker; private volatile boolean closed; private long revision;
    /**
     * For CAD files, this flag gates every preview. It is set when the file states a positive
     * finite unit, or when the user picks a real entry in the measure combo.
     */
    private final JCheckBox unitsConfirmed = new JCheckBox("Unidade e escala conferidas");

    private final JButton refresh = new JButton("Atualizar prévia"), confirm = new JButton("Confirmar importação");
    private final JTextArea diagnostics = new JTextArea(6, 40);
    private final JTextArea messages = new JTextArea(5, 50);
    private final JPanel options = new JPanel(new GridLayout(0, 2, 6, 4));
    /**
     * The offsets are in centimetres and are added after scaling, so they move the imported
     * content in plan units regardless of the file's unit.
     */
    private final JSpinner dx = number(0, -10_000_000, 10_000_000), dy = number(0, -10_000_000, 10_000_000);
    /**
     * The scale minimum is a tiny positive value, so the centimetres-per-unit factor can never be
     * zero or negative. height is the wall height, and elevation is used only for native projects.
     */
    private final JSpinner scale = number(1, 0.000001, 1_000_000), height = number(250, 0.01, 100_000), elevation = number(0, -100_000, 100_000);
    /**
     * Index 2 is the wall-review mode. prepare maps the selected index straight onto
     * CadImportObjects.Mode.values(), so the entries must stay in the same order as that enum.
     */
    private final JComboBox<String> mode = new JComboBox<>(new String[] {"Referência editável", "Linhas e textos editáveis", "Paredes com revisão"});
    /**
     * The index is mapped onto NativeProjectImport.LevelPolicy.values(), so the order must match
     * that enum.
     */
    private final JComboBox<String> policy = new JComboBox<>(new String[] {"Criar pavimentos da origem", "Inserir no pavimento escolhido"});
    private final JComboBox<Level> target; private final JCheckBox flip = new JCheckBox("Inverter eixo Y do CAD", true);
    private final DefaultListModel<String> layersModel = new DefaultListModel<>();
    private final JList<String> layers = new JList<>(layersModel);
    private final DefaultListModel<Selectable> objectsModel = new DefaultListModel<>();
    private final JList<Selectable> objects = new JList<>(objectsModel);
    private final WallTable walls = new WallTable(); private final JTable wallTable = new JTable(walls);
    /**
     * recognition holds the wall analysis for the current layers and scale. It is reset to null
     * whenever either changes, and updatePreview then runs analyze again before preparing.
     */
    private final Preview preview = new Preview(); private CadWallRecognition.Result recognition;
    private CadDoorRecognition.Result doorRecognition;
    /**
     * The tooltip override shows the full text of the hovered door-table cell, because the
     * evidence and origin columns are usually too long to fit.
     */
    private final DoorTable doors = new DoorTable(); private final JTable doorTable = new JTable(doors) {
        @Override public String getToolTipText(MouseEvent e) { int row = rowAtPoint(e.getPoint()), column = columnAtPoint(e.getPoint());
            if (row < 0 || row >= doors.getRowCount() || column < 0) return null; Object value = doors.getValueAt(row, column);
            return value == null ? null : value.toString(); }};
    /**
     * Only used in wall-review mode; the mode listener disables it otherwise.
     */
    private final JCheckBox nativeDoors = new JCheckBox("Converter portas reconhecidas em portas nativas", true);
    private final JSpinner openingHeight = number(210, 0.01, 100_000);
    /**
     * Stays true until the file has been read. While it is true, invalidatePreview does not start
     * the timer and updatePreview does nothing, so listeners fired while load fills the layers and
     * scale cannot start a conversion.
     */
    private boolean initializing = true;
    private final JComboBox<String> measure = new JComboBox<>(new String[] {"Escolha a medida do arquivo", "1 unidade = 1 milímetro", "1 unidade = 1 centímetro", "1 unidade = 1 metro", "1 unidade = 1 polegada", "1 unidade = 1 pé"});
    private final JPanel measurePanel = new JPanel(new BorderLayout(4, 4));

    /**
     * A repeating 400 ms debounce timer. Each invalidation restarts it, so a burst of edits
     * produces a single update after the last edit.
     */
    private final Timer update = new Timer(400, e -> updatePreview());
    /**
     * Stops the timer when nothing can be previewed yet. If a worker is still running, it returns
     * without stopping the timer, so the repeating timer retries 400 ms later. For CAD it first
     * analyzes when doors are not recognized yet, or when wall mode has no wall result; analyze
     * then restarts the timer so the next tick prepares.
     */
    private void updatePreview() { if (closed || initializing || cad && !unitsConfirmed.isSelected()) { update.stop(); return; } if (busy()) return; update.stop(); if (cad && (doorRecognition == null || mode.getSelectedIndex() == 2 && recognition == null)) analyze(); else prepare(); }

    /**
     * Refuses to start while the plan controller is in the middle of an edit. The chosen name is
     * checked again because the user can type any file name. Anything that is not .zav is treated
     * as CAD. load starts before setVisible, which blocks because the dialog is modal, so reading
     * runs while the dialog is shown.
     */
    public static void open(Component parent, Home home, HomeController controller) {
        if (controller.getPlanController().isModificationState()) { JOptionPane.showMessageDialog(parent, "Termine ou cancele a edição em andamento antes de importar."); return; }
        JFileChooser c = new JFileChooser(); c.setAcceptAllFileFilterUsed(false); c.setFileFilter(new FileNameExtensionFilter("Desenhos e projetos (DWG, DXF, Zavia)", "dwg", "dxf", "zav"));
        if (c.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        String name = c.getSelectedFile().getName().toLowerCase(Locale.ROOT); if (!name.endsWith(".dwg") && !name.endsWith(".dxf") && !name.endsWith(".zav")) { JOptionPane.showMessageDialog(parent, "Escolha um arquivo DWG, DXF ou Zavia (.zav)."); return; }
        ContentImportDialog d = new ContentImportDialog(parent, home, controller, !name.endsWith(".zav")); d.setTitle(d.getTitle() + " - " + c.getSelectedFile().getName()); d.load(c.getSelectedFile().toPath()); d.setVisible(true); }

    private ContentImportDialog(Component parent, Home home, HomeController controller, boolean cad) {
        super(SwingUtilities.getWindowAncestor(parent), "Importar", Dialog.ModalityType.APPLICATION_MODAL); this.home = home; this.controller = controller; this.cad = cad;
        // The destination combo lists the home's levels and starts on the selected one. The
        // renderer shows a placeholder text for a null value, such as a home without levels.
        target = new JComboBox<>(home.getLevels().toArray(new Level[0])); target.setSelectedItem(home.getSelectedLevel());
        target.setRenderer(new DefaultListCellRenderer() { @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
            return super.getListCellRendererComponent(list, value instanceof Level ? ((Level) value).getName() : "Sem pavimento", index, selected, focus); }});
        // The wall height defaults to the selected level's height, or to the home's wall height
        // when there is no selected level.
        height.setValue(home.getSelectedLevel() == null ? (double) home.getWallHeight() : home.getSelectedLevel().getHeight());
        // CAD files start in wall-review mode. Only the options that apply to the file kind are
        // added to the grid.
        if (cad) mode.setSelectedIndex(2); addOption("Mover para o lado (cm)", dx); addOption("Mover para baixo (cm)", dy); addOption("Pavimento de destino", target);
        if (cad) { addOption("Modo", mode); addOption("Centímetros por unidade (inclui escala)", scale); addOption("Altura das paredes (cm)", height); addOption("Coordenadas", flip); }
        else { addOption("Pavimentos", policy); addOption("Deslocamento vertical (cm)", elevation); }
        JPanel panel = new JPanel(new BorderLayout(6, 6)); JPanel intro = new JPanel(); intro.setLayout(new BoxLayout(intro, BoxLayout.Y_AXIS));
        intro.add(new JLabel("Confira em azul o conteúdo que será acrescentado.")); intro.add(new JLabel(cad ? "Paredes e portas reconhecidas; casos duvidosos continuam como desenho editável." : "Todo o conteúdo e seus pavimentos; desenho atual preservado."));
        // Hidden until load finds that the drawing gives no usable unit.
        measurePanel.add(new JLabel("O arquivo não informa a unidade. Qual medida ele usa?"), BorderLayout.NORTH); measurePanel.add(measure); measurePanel.setVisible(false); intro.add(measurePanel); panel.add(intro, BorderLayout.NORTH);
        JTabbedPane tabs = new JTabbedPane(); if (cad) { tabs.addTab("Camadas", new JScrollPane(layers));
            JPanel wallPanel = new JPanel(new BorderLayout()); wallPanel.add(new JScrollPane(wallTable)); JPanel wallButtons = new JPanel(new GridLayout(0, 2, 4, 4));
            JButton analyze = new JButton("Analisar paredes"); JButton similar = new JButton("Corrigir semelhantes...");
            wallButtons.add(analyze); wallButtons.add(similar); JButton pair = new JButton("Parear faces..."); JButton split = new JButton("Separar candidato..."); JButton merge = new JButton("Unir selecionados"); JButton remove = new JButton("Excluir selecionados"); wallButtons.add(pair); wallButtons.add(split); wallButtons.add(merge); wallButtons.add(remove);
            // keepWallAreas is a field initializer declared further down. Field initializers run
            // before the constructor body, so it already exists here.
            JCheckBox areas = keepWallAreas; wallPanel.add(areas, BorderLayout.NORTH); areas.addActionListener(e -> invalidatePreview());
            pair.addActionListener(e -> pairFaces()); split.addActionListener(e -> splitWall()); merge.addActionListener(e -> mergeWalls()); remove.addActionListener(e -> excludeWalls());
            wallPanel.add(wallButtons, BorderLayout.SOUTH); analyze.addActionListener(e -> analyze()); similar.addActionListener(e -> similar()); tabs.addTab("Revisar paredes (espessura em cm)", wallPanel);
            JPanel doorPanel = new JPanel(new BorderLayout(4, 4)); doorPanel.add(new JScrollPane(doorTable));
            JPanel doorOptions = new JPanel(new GridLayout(0, 1, 4, 4)); doorOptions.add(nativeDoors); JPanel heightRow = new JPanel(new BorderLayout(4, 4));
            heightRow.add(new JLabel("Altura de produto (cm; não vem do CAD)"), BorderLayout.WEST); heightRow.add(openingHeight); doorOptions.add(heightRow); doorOptions.add(new JLabel("Porta nativa com folha 3D fechada; substitui folha/arco CAD em 2D."));
            // Clears the door focus, so the preview frames the whole plan again.
            JButton whole = new JButton("Ver planta inteira"); doorOptions.add(whole); whole.addActionListener(e -> { doorTable.clearSelection(); preview.focusDoor = null; preview.repaint(); });
            doorPanel.add(doorOptions, BorderLayout.SOUTH); tabs.addTab("Portas identificadas", doorPanel); doorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Selecting a door row makes the preview zoom onto that door's swing. An out-of-range
            // row clears the focus.
            doorTable.getSelectionModel().addListSelectionListener(e -> { int row = doorTable.getSelectedRow(); preview.focusDoor = row >= 0 && row < doors.candidates.size() ? doors.candidates.get(row) : null; preview.repaint(); });
            nativeDoors.addActionListener(e -> invalidatePreview()); openingHeight.addChangeListener(e -> invalidatePreview()); doors.addTableModelListener(e -> invalidatePreview());
            // Both recognitions are computed from the selected layers and the scale, so changing
            // either drops them and the focused door. This forces updatePreview to analyze again.
            layers.addListSelectionListener(e -> { recognition = null; doorRecognition = null; walls.clear(); doors.clear(); preview.focusDoor = null; invalidatePreview(); }); scale.addChangeListener(e -> { recognition = null; doorRecognition = null; walls.clear(); doors.clear(); preview.focusDoor = null; invalidatePreview(); });
        }
        else { objects.setCellRenderer(new DefaultListCellRenderer() { @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
            Selectable item = (Selectable) value; Level level = item instanceof Elevatable ? ((Elevatable) item).getLevel() : null;
            return super.getListCellRendererComponent(list, (item instanceof HomePieceOfFurniture ? ((HomePieceOfFurniture) item).getName() : item.getClass().getSimpleName()) + " | " + (level == null ? "sem pavimento" : level.getName()), index, selected, focus); }});
            objects.addListSelectionListener(e -> invalidatePreview()); tabs.addTab("Conteúdo (seleção múltipla; grupos preservados)", new JScrollPane(objects)); }
        diagnostics.setEditable(false); diagnostics.setLineWrap(true); diagnostics.setWrapStyleWord(true); tabs.addTab("Detalhes e avisos do leitor", new JScrollPane(diagnostics));
        JPanel optionsPanel = new JPanel(new BorderLayout(4, 4)); optionsPanel.add(options, BorderLayout.NORTH); optionsPanel.add(tabs); optionsPanel.setVisible(false);
        // The options and tabs stay hidden until the toggle is pressed. revalidate is needed so
        // the layout makes room for the panel when it is shown.
        JToggleButton advanced = new JToggleButton("Ajustes opcionais"); advanced.addActionListener(e -> { optionsPanel.setVisible(advanced.isSelected()); revalidate(); repaint(); });
        JPanel leftPanel = new JPanel(new BorderLayout(4, 4)); leftPanel.add(advanced, BorderLayout.NORTH); leftPanel.add(optionsPanel); panel.add(leftPanel);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel, preview); split.setResizeWeight(.55); add(split);
        messages.setEditable(false); messages.setLineWrap(true); messages.setWrapStyleWord(true); JPanel bottom = new JPanel(new BorderLayout()); bottom.add(new JScrollPane(messages));
        JPanel buttons = new JPanel(); JButton cancel = new JButton("Cancelar"); buttons.add(refresh); buttons.add(confirm); buttons.add(cancel); bottom.add(buttons, BorderLayout.SOUTH); add(bottom, BorderLayout.SOUTH); refresh.addActionListener(e -> updatePreview()); confirm.addActionListener(e -> commit()); cancel.addActionListener(e -> dispose());
        for (JSpinner spinner : new JSpinner[] {dx, dy, height, elevation}) spinner.addChangeListener(e -> invalidatePreview());
        // Centímetros por unidade, na mesma ordem das opções de medida
        measure.addActionListener(e -> { int i = measure.getSelectedIndex(); unitsConfirmed.setSelected(i > 0); if (i > 0) scale.setValue(new double[] {1, .1, 1, 100, 2.54, 30.48}[i]); invalidatePreview(); });
        // Native doors only exist in wall-review mode, so the checkbox is enabled only for index
        // 2.
        mode.addActionListener(e -> { nativeDoors.setEnabled(mode.getSelectedIndex() == 2); invalidatePreview(); }); policy.addActionListener(e -> invalidatePreview());
        target.addActionListener(e -> invalidatePreview()); flip.addActionListener(e -> invalidatePreview()); walls.addTableModelListener(e -> invalidatePreview());
        update.setRepeats(true);
        // Falls back to the dialog's own configuration when the parent has none.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE); GraphicsConfiguration gc = parent.getGraphicsConfiguration(); if (gc == null) gc = getGraphicsConfiguration();
        // Reduces the screen bounds by the taskbar and other insets to get the usable area.
        Rectangle b = new Rectangle(gc.getBounds()); Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc); b.x += insets.left; b.y += insets.top; b.width -= insets.left + insets.right; b.height -= insets.top + insets.bottom;
        // The size is capped at 1080x760 and kept 32 px inside the usable area. For example, a
        // 1366x728 usable area gives 1080x696. The location is then clamped so the whole dialog
        // stays on screen. Both buttons stay disabled until the file has been read.
        setSize(Math.min(1080, Math.max(1, b.width - 32)), Math.min(760, Math.max(1, b.height - 32))); setLocationRelativeTo(parent); setLocation(Math.max(b.x, Math.min(getX(), b.x + b.width - getWidth())), Math.max(b.y, Math.min(getY(), b.y + b.height - getHeight()))); confirm.setEnabled(false); refresh.setEnabled(false); messages.setText("Lendo arquivo. O documento atual permanece intacto."); }

    /**
     * Builds a double-valued spinner with a 0.1 step; the value must lie within the given bounds.
     */
    private static JSpinner number(double value, double minimum, double maximum) { return new JSpinner(new SpinnerNumberModel(value, minimum, maximum, .1)); }
    private static double value(JSpinner spinner) { return ((Number) spinner.getValue()).doubleValue(); }
    private void addOption(String name, JComponent component) { options.add(new JLabel(name)); options.add(component); }
    /**
     * Every setting change goes through here. It bumps the revision so running workers' results
     * are dropped, clears batch, and disables confirm so an outdated preview can never be
     * imported.
     */
    private void invalidatePreview() { revision++; batch = null; confirm.setEnabled(false); preview.repaint(); if (!initializing && !closed) update.restart(); }
    private Set<String> selectedLayers() { return new HashSet<>(layers.getSelectedValuesList()); }
    /**
     * Stops the timer so a failing conversion is not retried every tick. Confirm is disabled until
     * a new preview succeeds.
     */
    private void error(Throwable t) { update.stop(); messages.setText("Importação não aplicada: " + t.getMessage()); confirm.setEnabled(false); }
    private boolean busy() { return worker != null && !worker.isDone(); }

    /**
     * Reads the file on a worker, then fills the layers or the object list on the event thread.
     */
    private void load(Path file) { SwingWorker<Object, Void> task = new SwingWorker<Object, Void>() {
        // The result is recorded in loadedSource before anything else, so dispose can close it
        // even if done never runs. If the dialog was closed or cancelled during the read, the Home
        // is closed at once.
        @Override protected Object doInBackground() throws Exception { Object result = cad ? CadImportReader.read(file) : NativeProjectImport.read(file); if (result instanceof Home) loadedSource = (Home) result; if ((isCancelled() || closed) && result instanceof Home) ((Home) result).getAssociativeDimensionManager().close(); return result; }
        // Collects the layer names of paths, texts, hatches and dimensions into a sorted set and
        // selects them all. A positive finite file unit sets the scale and confirms the units;
        // otherwise the measure chooser is shown and no scale is guessed. For a project file,
        // every item is listed and selected.
        @Override protected void done() { try { Object result = get(); if (closed) { if (result instanceof Home) ((Home) result).getAssociativeDimensionManager().close(); return; } if (cad) { drawing = (CadImportDrawing) result; java.util.Set<String> names = new java.util.TreeSet<>(); for (CadImportDrawing.Path p : drawing.paths) names.add(p.layer); for (CadImportDrawing.Text t : drawing.texts) names.add(t.layer); for (CadHatch h : drawing.hatches) names.add(h.layer); for (CadImportDrawing.Dimension dim : drawing.dimensions) names.add(dim.layer); for (String name : names) layersModel.addElement(name); if (!names.isEmpty()) layers.setSelectionInterval(0, names.size() - 1); double cmPerUnit = drawing.centimetersPerUnit(); if (Double.isFinite(cmPerUnit) && cmPerUnit > 0) { scale.setValue(cmPerUnit); unitsConfirmed.setSelected(true); } else measurePanel.setVisible(true); messages.setText(Double.isFinite(cmPerUnit) ? "Medida lida do arquivo. Preparando a prévia..." : "Escolha a medida do arquivo para visualizar no tamanho correto. Não será adivinhada."); } else { source = (Home) result; for (Selectable item : NativeProjectImport.allItems(source)) objectsModel.addElement(item); if (!objectsModel.isEmpty()) objects.setSelectionInterval(0, objectsModel.size() - 1);
                    messages.setText("Selecione conteúdo, posição e pavimentos. Preferências e câmera do destino serão preservadas."); }
                // Clearing initializing before invalidatePreview lets that call start the timer,
                // so the first preview begins 400 ms after loading. An ExecutionException is
                // unwrapped to show the reader's own message.
                initializing = false; refresh.setEnabled(true); invalidatePreview(); } catch (Exception e) { if (!closed) error(e instanceof ExecutionException ? e.getCause() : e); }}};
        worker = task; task.execute(); }

    /**
     * Reads the scale, layers and mode on the event thread before starting. invalidatePreview runs
     * before the revision is captured, and stopping the timer afterwards cancels the restart that
     * call made.
     */
    private void analyze() { if (drawing == null || busy()) return; double centimetersPerUnit = value(scale); java.util.Set<String> selected = selectedLayers(); boolean wallAnalysis = mode.getSelectedIndex() == 2; refresh.setEnabled(false); invalidatePreview(); update.stop(); final long expected = revision; SwingWorker<Analysis, Void> task = new SwingWorker<Analysis, Void>() {
        // Doors are recognized first. The indices of their symbol paths are passed to wall
        // recognition. Walls are analyzed only in wall-review mode; otherwise the walls part is
        // null.
        @Override protected Analysis doInBackground() throws Exception { CadDoorRecognition.Result doors = CadDoorRecognition.recognize(drawing, selected); java.util.Set<Integer> assigned = new java.util.HashSet<>(); for (CadDoorRecognition.Candidate c : doors.candidates) assigned.addAll(c.symbolPaths); return new Analysis(wallAnalysis ? CadWallRecognition.recognize(drawing, centimetersPerUnit, selected, assigned) : null, doors); }
        // A result computed for older settings is discarded and the user is asked to run the
        // analysis again.
        @Override protected void done() { if (closed) return; try { Analysis analysis = get(); if (revision != expected) { messages.setText("Configuração alterada; analise novamente."); refresh.setEnabled(true); return; }
            // Filling both tables fires their model listeners, which invalidate the preview. The
            // timer restart then lets updatePreview move on to prepare, now that doorRecognition
            // is set.
            recognition = analysis.walls; doorRecognition = analysis.doors; if (recognition != null) walls.set(recognition.candidates); else walls.clear(); doors.set(doorRecognition.candidates); update.restart(); } catch (Exception e) { error(e instanceof ExecutionException ? e.getCause() : e); } refresh.setEnabled(true); }}; worker = task; task.execute(); }
    /**
     * An open cell edit is committed first, so the row's edited thickness is what gets copied.
     */
    private void similar() { int row = wallTable.getSelectedRow(); if (row < 0) return; if (wallTable.isEditing() && !wallTable.getCellEditor().stopCellEditing()) return;
        // Finds candidates similar to the selected row with a 0.1 tolerance. The list shows
        // one-based row numbers.
        java.util.List<Integer> matches = CadWallRecognition.similar(walls.candidates, row, .1); javax.swing.DefaultListModel<String> model = new javax.swing.DefaultListModel<>();
        for (int i : matches) model.addElement((i + 1) + ": " + walls.candidates.get(i).layer + " / " + walls.candidates.get(i).thickness + " cm"); JList<String> list = new JList<>(model);
        if (JOptionPane.showConfirmDialog(this, new JScrollPane(list), "Selecione semelhantes para aplicar espessura e inclusão", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // Copies the source row's thickness and include flag into each chosen match. The list
            // index maps back to the table row through matches.
            for (int selected : list.getSelectedIndices()) { int actual = matches.get(selected); walls.thicknesses.set(actual, walls.thicknesses.get(row)); walls.enabled.set(actual, walls.enabled.get(row)); } walls.fireTableDataChanged(); }}
    /**
     * Commits any open cell edit. It returns false while a worker runs or when the edit cannot be
     * committed, and the wall editing actions then do nothing.
     */
    private boolean finishWallEdit() { return !busy() && (!wallTable.isEditing() || wallTable.getCellEditor().stopCellEditing()); }
    /**
     * At least two faces are required because the second combo starts at index 1.
     */
    private void pairFaces() { if (!finishWallEdit() || recognition == null) return; java.util.List<CadWallRecognition.Face> recognizedFaces = recognition.faces; if (recognizedFaces.size() < 2) { error(new IOException("Sao necessarias duas faces para parear.")); return; }
        String[] labels = new String[recognizedFaces.size()]; for (int i = 0; i < labels.length; i++) { CadWallRecognition.Face face = recognizedFaces.get(i); labels[i] = String.format(Locale.getDefault(), "%d | %s | (%.3f, %.3f) -> (%.3f, %.3f) cm%s", i + 1, face.layer, face.start.x, face.start.y, face.end.x, face.end.y, face.isCurved() ? " | curva" : ""); }
        JComboBox<String> a = new JComboBox<>(labels); JComboBox<String> b = new JComboBox<>(labels); b.setSelectedIndex(1); JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4)); panel.add(new JLabel("Faces medidas em cm; a referencia original sera preservada.")); panel.add(a); panel.add(b);
        // Face indices are passed along with the faces, so the candidate records which faces it
        // came from.
        if (JOptionPane.showConfirmDialog(this, panel, "Parear faces para revisao", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return; int first = a.getSelectedIndex(); int second = b.getSelectedIndex(); CadWallRecognition.Candidate candidate = CadWallRecognition.pair(recognizedFaces.get(first), recognizedFaces.get(second), first, second);
        // Rejects pairing a face with itself, and any pair that CadWallRecognition.pair returns
        // null for.
        if (first == second || candidate == null) { error(new IOException("Faces devem ser paralelas ou concentricas, afastadas e com sobreposicao.")); return; }
        // A pair counts as already present in either order. The existing row is selected instead
        // of adding a duplicate.
        for (int i = 0; i < walls.candidates.size(); i++) { CadWallRecognition.Candidate existing = walls.candidates.get(i); if (existing.firstFace == first && existing.secondFace == second || existing.firstFace == second && existing.secondFace == first) { wallTable.setRowSelectionInterval(i, i); messages.setText("Par ja presente: revise a linha selecionada; exclua o par incorreto se necessario."); return; }}
        // New rows are capped at 2000 candidates.
        if (walls.getRowCount() >= 2_000) { error(new IOException("Limite de candidatos atingido; selecione menos camadas e analise novamente.")); return; }
        // A manual pair is appended unchecked, so it is only converted after the user ticks
        // Include.
        walls.append(candidate, false); walls.fireTableDataChanged(); wallTable.setRowSelectionInterval(walls.getRowCount() - 1, walls.getRowCount() - 1); messages.setText("Par manual acrescentado sem inclusao automatica. Revise espessura e marque Incluir para usar."); }
    /**
     * Requires exactly one selected row and room under the 2000-row cap.
     */
    private void splitWall() { if (!finishWallEdit()) return; int row = wallTable.getSelectedRow(); if (wallTable.getSelectedRowCount() != 1) { error(new IOException("Selecione um candidato para separar.")); return; }
        if (walls.getRowCount() >= 2_000) { error(new IOException("Limite de candidatos atingido; nao e possivel separar mais.")); return; }
        String answer = JOptionPane.showInputDialog(this, "Fracao do comprimento entre 0 e 1 (0.5 = metade):", "0.5"); if (answer == null) return;
        // The edited thickness is applied before splitting, so both parts keep it. A comma decimal
        // is accepted: "0,5" becomes 0.5. A NumberFormatException is an IllegalArgumentException,
        // so bad input is reported through error.
        try { CadWallRecognition.Candidate[] halves = walls.candidates.get(row).withThickness(walls.thicknesses.get(row)).split(Double.parseDouble(answer.trim().replace(',', '.'))); boolean enabled = walls.enabled.get(row);
            // The original row is replaced by the parts appended at the end, which all keep its
            // include flag. The last two rows are then selected.
            walls.remove(row); for (CadWallRecognition.Candidate half : halves) walls.append(half, enabled); walls.fireTableDataChanged(); wallTable.setRowSelectionInterval(walls.getRowCount() - 2, walls.getRowCount() - 1); messages.setText("Candidato separado; confira as duas partes e atualize a previa."); }
        catch (IllegalArgumentException e) { error(e); }}
    /**
     * Needs exactly two selected rows.
     */
    private void mergeWalls() { if (!finishWallEdit()) return; int[] rows = wallTable.getSelectedRows(); if (rows.length != 2) { error(new IOException("Selecione dois candidatos com Ctrl para unir.")); return; }
        try { CadWallRecognition.Candidate merged = CadWallRecognition.merge(walls.candidates.get(rows[0]).withThickness(walls.thicknesses.get(rows[0])), walls.candidates.get(rows[1]).withThickness(walls.thicknesses.get(rows[1])));
            // getSelectedRows is ascending, so removing the higher row first keeps the lower index
            // valid. The merged candidate is included if either source row was.
            boolean enabled = walls.enabled.get(rows[0]) || walls.enabled.get(rows[1]); walls.remove(rows[1]); walls.remove(rows[0]); walls.append(merged, enabled); walls.fireTableDataChanged(); wallTable.setRowSelectionInterval(walls.getRowCount() - 1, walls.getRowCount() - 1); messages.setText("Trechos contiguos unidos sem fechar vao; atualize a previa."); }
        catch (IllegalArgumentException e) { error(e); }}
    /**
     * Only unticks Include; the candidates stay in the table and can be ticked again.
     */
    private void excludeWalls() { if (!finishWallEdit()) return; for (int row : wallTable.getSelectedRows()) walls.enabled.set(row, false); walls.fireTableDataChanged(); messages.setText("Candidatos excluidos da conversao; referencias originais preservadas."); }
    /**
     * focusDoor, when set, replaces the plan bounds with a square around that door.
     */
    private final class Preview extends JPanel { CadDoorRecognition.Candidate focusDoor; Preview() { setPreferredSize(new Dimension(440, 420)); setBackground(Color.WHITE); }
        /**
         * The existing home is drawn behind the prepared batch. With no batch, only the current
         * home is shown.
         */
        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); Graphics2D g2 = (Graphics2D) g.create(); try { List<Selectable> current = NativeProjectImport.allItems(home); List<Selectable> imported = batch == null ? Collections.emptyList() : batch.items; Rectangle2D b = null;
            // The bounds are the union of the points of the current and imported items.
            for (List<Selectable> list : Arrays.asList(current, imported)) for (Selectable item : list) for (float[] p : item.getPoints()) if (b == null) b = new Rectangle2D.Double(p[0], p[1], 0, 0); else b.add(p[0], p[1]);
            // The door's swing centre goes through the same transform as the import: scaled, Y
            // negated when flip is on, then offset. For example, a radius of 0.9 units at scale
            // 100 gives a 90 cm radius and a 360 cm framed square.
            if (focusDoor != null) { double r = focusDoor.swing.radius * value(scale); double x = focusDoor.swing.center.x * value(scale) + value(dx), y = focusDoor.swing.center.y * value(scale) * (flip.isSelected() ? -1 : 1) + value(dy); b = new Rectangle2D.Double(x - 2 * r, y - 2 * r, 4 * r, 4 * r); } if (b == null) return;
            // One uniform factor fits the bounds with a 16 px margin. Math.max(1, …) avoids
            // dividing by zero for a single point. A stroke of 1/s keeps lines one pixel wide
            // after scaling.
            double s = Math.min((getWidth() - 32) / Math.max(1, b.getWidth()), (getHeight() - 32) / Math.max(1, b.getHeight())); g2.translate(16, 16); g2.scale(s, s); g2.translate(-b.getX(), -b.getY()); g2.setStroke(new BasicStroke((float) (1 / s)));
            // Current items are gray and imported items blue. Imported items carrying the
            // door-candidate property are green and twice as thick. An item with no points is
            // skipped. Polylines close only if their path is closed; every other item is drawn as
            // a closed outline.
            for (List<Selectable> list : Arrays.asList(current, imported)) { g2.setColor(list == imported ? new Color(0x1268CE) : Color.LIGHT_GRAY); for (Selectable item : list) { boolean candidate = list == imported && item instanceof HomeObject && ((HomeObject) item).getProperty("zavia.cad.door.candidate") != null; g2.setColor(candidate ? new Color(0x007A50) : list == imported ? new Color(0x1268CE) : Color.LIGHT_GRAY); g2.setStroke(new BasicStroke((float) ((candidate ? 2 : 1) / s))); float[][] points = item.getPoints(); if (points.length == 0) continue; Path2D path = new Path2D.Float(); path.moveTo(points[0][0], points[0][1]); for (int i = 1; i < points.length; i++) path.lineTo(points[i][0], points[i][1]); if (!(item instanceof Polyline) || ((Polyline) item).isClosedPath()) path.closePath(); g2.draw(path); }}
        } finally { g2.dispose(); } }}
    /**
     * The width is converted to centimetres with the current scale and counts as usual within 2 cm
     * of 60, 70, 80 or 90. For example, 0.81 units at scale 100 is 81 cm, close to 80.
     */
    private String doorEvidence(CadDoorRecognition.Candidate candidate) { double width = (candidate.supported ? candidate.openingWidth() : candidate.symbolWidth()) * value(scale); boolean usual = false; for (double known : new double[] {60, 70, 80, 90}) if (Math.abs(width - known) <= 2) usual = true; return "Arco + folha; " + (candidate.supported ? "largura do vão" : "largura do símbolo; profundidade desconhecida") + (usual ? "; próxima de largura usual" : "") + "; altura não inferida"; }

    /**
     * Counts walls and native doors in the batch and measures its point bounds.
     */
    private String previewSummary(ImportedContent content) { Rectangle2D bounds = null; int walls = 0, doors = 0;
        for (Selectable item : content.items) { if (item instanceof Wall) walls++; if (item instanceof HomeDoorOrWindow) doors++; for (float[] point : item.getPoints()) if (bounds == null) bounds = new Rectangle2D.Double(point[0], point[1], 0, 0); else bounds.add(point[0], point[1]); }
        // Plan coordinates are in centimetres, so they are divided by 100 for metres. For example,
        // 1250 cm gives 12.50 m.
        String text = content.items.size() + " objetos para acrescentar; " + content.newLevels.size() + " novos pavimentos.\n"; if (bounds != null) text += String.format(Locale.getDefault(), "Tamanho na planta: %.2f m por %.2f m.\n", bounds.getWidth() / 100, bounds.getHeight() / 100);
        if (cad) { text += String.format(Locale.getDefault(), "Medida usada: 1 unidade = %.4g cm. Altura das paredes: %.2f m.\n", value(scale), value(height) / 100);
            // When the door analysis stopped at its limit, this line is shown instead of the
            // counts. supported counts the candidates that have a measured opening width.
            if (doorRecognition != null) { int supported = 0; for (CadDoorRecognition.Candidate candidate : doorRecognition.candidates) if (candidate.supported) supported++; if (!doorRecognition.complete) text += "Limite da análise de portas: contornos preservados; reduza camadas para revisar.\n";
                else text += "Portas de giro: " + doorRecognition.candidates.size() + " identificadas por arco + folha; " + supported + " com medida adicional do vão.\n";
                if (!doorRecognition.candidates.isEmpty()) { text += "Verde: porta identificada. Portas nativas: " + doors + ". Altura padrão: " + value(openingHeight) + " cm; modelo genérico com folha 3D fechada (escolhas do produto).\n"; } }
            text += walls + " paredes reconhecidas. Os contornos e textos continuam editáveis.\n"; for (String diagnostic : content.diagnostics) if (diagnostic.startsWith("Paredes: ") || diagnostic.startsWith("Áreas: ")) text += diagnostic + "\n"; text += "O reconhecimento pode ser revisto em Ajustes opcionais. Trechos duvidosos ficam como contornos.\n" ; text += "Somente elementos 2D compatíveis são importados; fontes, objetos 3D ou especiais podem não ser reproduzidos.\n"; } if (!content.diagnostics.isEmpty()) text += "Há avisos do leitor em Ajustes opcionais > Detalhes e avisos.\n"; return text + "Cinza: desenho atual. Azul: conteúdo a importar. Confira tamanho e posição antes de importar."; }

    /**
     * Off by default. Any change invalidates the preview through the listener set up in the
     * constructor.
     */
    private final JCheckBox keepWallAreas = new JCheckBox("Manter áreas preenchidas contornadas pelas paredes (ex.: área do apartamento) como referência", false);

    /**
     * Commits open table edits first so the edited values are used. If an edit cannot be
     * committed, nothing is prepared.
     */
    private void prepare() { if (busy() || (cad ? drawing == null : source == null)) return; if (wallTable.isEditing() && !wallTable.getCellEditor().stopCellEditing()) return;
        // commitEdit turns typed but unconfirmed spinner text into values. Their change listeners
        // may invalidate again, which is harmless because the revision is captured later.
        if (doorTable.isEditing() && !doorTable.getCellEditor().stopCellEditing()) return; try { for (JSpinner spinner : new JSpinner[] {dx, dy, scale, height, elevation, openingHeight}) spinner.commitEdit(); }
        catch (ParseException e) { error(e); return; }
        // Every Swing value is copied into finals on the event thread, because the conversion runs
        // on a worker thread and must not read the components.
        final double moveX = value(dx), moveY = value(dy), size = value(scale); final float wallHeight = (float) value(height), elevationOffset = (float) value(elevation); final Level targetLevel = (Level) target.getSelectedItem(); final boolean invertY = flip.isSelected(), includeCadDoors = nativeDoors.isSelected();
        final int cadMode = mode.getSelectedIndex(), selectedPolicy = policy.getSelectedIndex(); final java.util.Set<String> cadLayers = selectedLayers(); final List<Selectable> nativeSelection = objects.getSelectedValuesList();
        // Units must be confirmed before converting CAD. Wall mode needs a recognition result, and
        // only ticked rows are approved, each with the thickness edited in the table.
        final List<CadWallRecognition.Candidate> approved = new ArrayList<>(); try { if (cad && !unitsConfirmed.isSelected()) throw new IOException("Escolha a medida do arquivo para continuar."); if (cad && cadMode == 2) { if (recognition == null) throw new IOException("Clique em Analisar paredes e revise os candidatos primeiro.");
                for (int i = 0; i < walls.candidates.size(); i++) if (walls.enabled.get(i)) approved.add(walls.candidates.get(i).withThickness(walls.thicknesses.get(i))); } }
        catch (RuntimeException | IOException e) { error(e); return; }
        // The revision is captured after this last invalidation. Door path indices are approved
        // only in wall mode with native doors on, and only for ticked rows.
        invalidatePreview(); update.stop(); refresh.setEnabled(false); final long expected = revision; final CadWallRecognition.Result reviewedWalls = recognition; final List<CadDoorRecognition.Candidate> reviewedDoors = doorRecognition == null ? Collections.emptyList() : doorRecognition.candidates; final java.util.Set<Integer> approvedDoorPaths = new java.util.HashSet<>(); if (cad && cadMode == 2 && includeCadDoors) for (int i = 0; i < doors.candidates.size(); i++) if (doors.enabled.get(i)) approvedDoorPaths.add(doors.candidates.get(i).pathIndex); final float chosenOpeningHeight = (float) value(openingHeight); final boolean areasAsReference = keepWallAreas.isSelected();
        // When a wall recognition exists, the approved walls go through alignJunctions with its
        // faces. The project path converts only the selected items, using the chosen level policy
        // and offsets.
        SwingWorker<ImportedContent, Void> conversion = new SwingWorker<ImportedContent, Void>() { @Override protected ImportedContent doInBackground() throws Exception { return cad ? ImportedContent.cad(CadImportObjects.prepare(drawing, CadImportObjects.Mode.values()[cadMode], size, cadLayers,
                    reviewedWalls == null ? approved : CadWallRecognition.alignJunctions(approved, reviewedWalls.faces), wallHeight, moveX, moveY, invertY, reviewedDoors, approvedDoorPaths, chosenOpeningHeight, areasAsReference), targetLevel)
                : NativeProjectImport.prepare(source, home, nativeSelection, NativeProjectImport.LevelPolicy.values()[selectedPolicy], targetLevel, elevationOffset, (float) moveX, (float) moveY); }
            // Results for outdated settings are dropped. Only a current result becomes batch.
            @Override protected void done() { if (closed) return; try { ImportedContent content = get(); if (revision != expected) { messages.setText("Configuração alterada; atualize a prévia novamente."); refresh.setEnabled(true); return; } batch = content; preview.repaint();
                // The diagnostics tab joins the converter, wall and door messages. Confirm is
                // enabled only here, after a current preview.
                String diagnosticText = String.join("\n", batch.diagnostics); if (recognition != null) diagnosticText += "\n" + String.join("\n", recognition.diagnostics); if (doorRecognition != null) diagnosticText += "\n" + String.join("\n", doorRecognition.diagnostics); diagnostics.setText(diagnosticText); messages.setText(previewSummary(batch)); messages.setCaretPosition(0); confirm.setEnabled(true); }
                catch (Exception e) { error(e instanceof ExecutionException ? e.getCause() : e); } refresh.setEnabled(true); options.setEnabled(true); }};
        worker = conversion; conversion.execute(); }
    /**
     * Commits pending edits first. If they change any value, the listeners clear batch and the
     * check below refuses to import an outdated preview.
     */
    private void commit() { if (busy()) return; if (wallTable.isEditing() && !wallTable.getCellEditor().stopCellEditing()) return; if (doorTable.isEditing() && !doorTable.getCellEditor().stopCellEditing()) return; try { for (JSpinner spinner : new JSpinner[] {dx, dy, scale, height, elevation, openingHeight}) spinner.commitEdit(); } catch (ParseException e) { error(e); return; }
        if (batch == null) { messages.setText("Configuração alterada; atualize a prévia antes de confirmar."); return; }
        // On success the batch is handed to the controller and the dialog closes. A failure keeps
        // the dialog open with the message.
        try { controller.confirmImportedContent(batch); dispose(); } catch (IOException | RuntimeException e) { error(e); }}

    /**
     * Setting closed first makes pending done callbacks return early. A running worker is
     * interrupted.
     */
    @Override public void dispose() { closed = true; update.stop(); if (worker != null && !worker.isDone()) worker.cancel(true);
        // Closes the dimension manager of a Home read from a .zav file.
        if (loadedSource != null) loadedSource.getAssociativeDimensionManager().close(); super.dispose(); }

    /**
     * Pairs the wall and door results of one analysis run; walls is null outside wall mode.
     */
    private static final class Analysis { final CadWallRecognition.Result walls; final CadDoorRecognition.Result doors; Analysis(CadWallRecognition.Result walls, CadDoorRecognition.Result doors) { this.walls = walls; this.doors = doors; }}
    /**
     * Three parallel lists indexed by row; every mutator keeps them the same length. The thickness
     * column is the user's edit, while the candidate keeps its recognized value.
     */
    private final class WallTable extends AbstractTableModel {
        final List<CadWallRecognition.Candidate> candidates = new ArrayList<>(); final List<Boolean> enabled = new ArrayList<>(); final List<Double> thicknesses = new ArrayList<>();
        void append(CadWallRecognition.Candidate candidate, boolean include) { candidates.add(candidate); enabled.add(include); thicknesses.add(candidate.thickness); }
        void remove(int row) { candidates.remove(row); enabled.remove(row); thicknesses.remove(row); } void clear() { candidates.clear(); enabled.clear(); thicknesses.clear(); fireTableDataChanged(); }
        /**
         * A row is included by default only when recognition suggested it and did not mark it
         * ambiguous.
         */
        void set(List<CadWallRecognition.Candidate> values) { clear(); for (CadWallRecognition.Candidate value : values) { candidates.add(value); enabled.add(value.suggested && !value.ambiguous); thicknesses.add(value.thickness); } fireTableDataChanged(); }
        public int getRowCount() { return candidates.size(); } public int getColumnCount() { return 4; } public String getColumnName(int column) { return new String[] {"Incluir", "Espessura (cm)", "Camada", "Contexto / avisos"}[column]; }
        /**
         * Only Include and thickness are editable.
         */
        public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : column == 1 ? Double.class : String.class; } public boolean isCellEditable(int row, int column) { return column < 2; }
        public Object getValueAt(int row, int column) { return column == 0 ? enabled.get(row) : column == 1 ? thicknesses.get(row) : column == 2 ? candidates.get(row).layer : String.join("; ", candidates.get(row).reasons); }
        /**
         * Zero, negative or non-finite thicknesses are ignored without changing the row. The
         * update event invalidates the preview.
         */
        public void setValueAt(Object value, int row, int column) { if (column == 0) enabled.set(row, (Boolean) value); else { double thickness = ((Number) value).doubleValue(); if (thickness <= 0 || !Double.isFinite(thickness)) return; thicknesses.set(row, thickness); } fireTableRowsUpdated(row, row); }}
    /**
     * Rows follow the door recognition order. enabled decides which path indices prepare approves.
     */
    private final class DoorTable extends AbstractTableModel {
        final List<CadDoorRecognition.Candidate> candidates = new ArrayList<>(); final List<Boolean> enabled = new ArrayList<>();
        /**
         * A door starts included only when it is supported, meaning its opening width is measured.
         */
        void clear() { candidates.clear(); enabled.clear(); fireTableDataChanged(); } void set(List<CadDoorRecognition.Candidate> values) { candidates.clear(); enabled.clear(); for (CadDoorRecognition.Candidate value : values) { candidates.add(value); enabled.add(value.supported); } fireTableDataChanged(); }
        public int getRowCount() { return candidates.size(); } public int getColumnCount() { return 5; } public String getColumnName(int column) { return new String[] {"Incluir abertura", "Largura (cm)", "Camada", "Origem / instância", "Evidência / limites"}[column]; }
        /**
         * Unsupported doors cannot be ticked, so only measured openings become native doors.
         */
        public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : column == 1 ? Double.class : String.class; } public boolean isCellEditable(int row, int column) { return column == 0 && candidates.get(row).supported; }
        /**
         * The width is computed live from the current scale: the opening width when supported,
         * otherwise the symbol width.
         */
        public Object getValueAt(int row, int column) { CadDoorRecognition.Candidate door = candidates.get(row); return column == 0 ? enabled.get(row) : column == 1 ? (door.supported ? door.openingWidth() : door.symbolWidth()) * value(scale) : column == 2 ? door.layer : column == 3 ? door.sourceId + " | " + door.blockPath : doorEvidence(door); }
        /**
         * Rejects edits the model does not allow, so the cast only sees the Boolean include
         * column.
         */
        public void setValueAt(Object value, int row, int column) { if (!isCellEditable(row, column)) return; enabled.set(row, (Boolean) value); fireTableRowsUpdated(row, row); }}
}

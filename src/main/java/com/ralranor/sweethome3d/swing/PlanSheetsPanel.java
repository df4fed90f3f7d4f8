/*
 * Edits, previews and exports a set of printable plan sheets for a home inside a modal dialog. The
 * constructor copies the sheets returned by PlanSheets.read into a working list. The list on the
 * left picks the current sheet, the form on the right edits its fields, and the Preview in the
 * centre draws it through PlanSheetRenderer and lets the user move or resize its regions and shift
 * the plan frame. Every edit changes the current sheet in place and then calls sheetChanged, which
 * invalidates the preview image and recomputes the problem list. The shared updating flag stops
 * listeners from writing back while code fills the form, and the controller receives the encoded
 * list only when OK runs apply.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.PlanSheets;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.RoomMeasurementTracker;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class PlanSheetsPanel extends JPanel {
    /**
     * Half-size in pixels of the square corner handles drawn on the selected region; handleAt adds
     * 2 pixels of slack when hit-testing them.
     */
    private static final int HANDLE = 5;
    /**
     * If the last preview render took longer than this many milliseconds, a drag in progress
     * reuses the old bitmap instead of re-rendering on every mouse move.
     */
    private static final int DEFERRED_RENDER_MS = 80;
    // Points per millimeter (72 / 25.4)
    private static final double MM_TO_POINT = PlanSheetRenderer.POINTS_PER_MM;
    /**
     * Region index order shared by region, setRegion, regionChecks, regionAt and the selection
     * label: 0 plan, 1 areas, 2 openings, 3 stamp.
     */
    private static final String[] REGION_KEYS = {"plan", "areas", "openings", "stamp"};
    private final Home home;
    private final UserPreferences preferences;
    private final HomeController controller;
    private final PlanSheetRenderer renderer;
    /**
     * Working copy of the sheets; its indices match sheetListModel and the sheetList selection,
     * which is how current() finds the edited sheet.
     */
    private final List<PlanSheets.Sheet> sheets = new ArrayList<>();
    /**
     * Display strings for the list, rebuilt from the sheets by refreshList whenever a number,
     * title or order changes.
     */
    private final DefaultListModel<String> sheetListModel = new DefaultListModel<>();
    private final JList<String> sheetList = new JList<>(sheetListModel);
    private final Preview preview = new Preview();
    private final JTextArea problemArea = new JTextArea(4, 30);
    private final JTextField numberField = new JTextField(8);
    private final JTextField titleField = new JTextField(16);
    private final JTextField projectField = new JTextField(16);
    private final JTextField responsibleField = new JTextField(16);
    private final JTextField dateField = new JTextField(10);
    /**
     * Items are the Paper enum values themselves, so showSheet can select sheet.paper directly and
     * changePaper can cast the selected item back.
     */
    private final JComboBox<PlanSheets.Paper> paperCombo = new JComboBox<>(PlanSheets.Paper.values());
    /**
     * Index 0 means landscape and index 1 means portrait; changePaper and showSheet both depend on
     * this order.
     */
    private final JComboBox<String> orientationCombo = new JComboBox<>();
    /**
     * Holds level names in the order of home.getLevels(), so the selected index is used directly
     * as an index into that list.
     */
    private final JComboBox<String> levelCombo = new JComboBox<>();
    /**
     * Editable, so the user may type any scale; changeScale parses either "1:N" or a bare "N".
     */
    private final JComboBox<String> scaleCombo = new JComboBox<>(
            new String[] {"1:20", "1:25", "1:50", "1:75", "1:100", "1:125", "1:200", "1:250", "1:500"});
    /**
     * The index of each item equals the ordinal of the AreaSource value it was created from in
     * createCombos.
     */
    private final JComboBox<String> areaSourceCombo = new JComboBox<>();
    /**
     * The index of each item equals the ordinal of its Scope value; openingScopeCombo is filled
     * the same way.
     */
    private final JComboBox<String> areaScopeCombo = new JComboBox<>();
    private final JComboBox<String> openingScopeCombo = new JComboBox<>();
    /**
     * Spinners in the order top, left, bottom, right, matching the sides array in createFields and
     * the index switch in bindFields.
     */
    private final JSpinner[] marginSpinners = new JSpinner[4];
    /**
     * One checkbox per region, indexed like REGION_KEYS; checked means the matching region of the
     * sheet is non-null.
     */
    private final JCheckBox[] regionChecks = new JCheckBox[4];
    private final JCheckBox cutCheck = new JCheckBox();
    private final JToggleButton frameToggle = new JToggleButton();
    /**
     * Shows the name of the region selected in the preview; a single space keeps the label's
     * height when nothing is selected.
     */
    private final JLabel selectionLabel = new JLabel(" ");
    /**
     * The list buttons stay null until createListSide runs, and exportButton stays null until
     * display runs, so updateEnabled checks them for null.
     */
    private JButton removeButton;
    private JButton duplicateButton;
    private JButton upButton;
    private JButton downButton;
    private JButton arrangeButton;
    private JButton exportButton;
    private JDialog dialog;
    /**
     * True while code itself changes the list or form; every listener returns early then, so
     * filling a field from a sheet never writes back into a sheet or re-enters showSheet.
     */
    private boolean updating;
    /**
     * Last file chosen for export, offered as the default name in the next save dialog of this
     * panel.
     */
    private String lastExportName;
    /**
     * Set by apply and reported by isApplied, letting a caller learn whether the dialog closed
     * through OK.
     */
    private boolean applied;

    /**
     * Builds the three columns, then binds listeners, then selects the first sheet, which through
     * the list selection listener fills the form. The renderer and painter both cast the plan
     * controller's view to PlanPainter, so a view of another type fails here with a
     * ClassCastException.
     */
    public PlanSheetsPanel(Home home, UserPreferences preferences, HomeController controller) {
        super(new BorderLayout(8, 8));
        this.home = home;
        this.preferences = preferences;
        this.controller = controller;
        this.renderer = new PlanSheetRenderer(home, preferences, controller.getPlanController(),
                (PlanSheetRenderer.PlanPainter) controller.getPlanController().getView());
        for (PlanSheets.Sheet sheet : PlanSheets.read(home)) {
            this.sheets.add(sheet);
        }
        // createCombos must run before createFields and bindFields, because the combos need their
        // items before listeners map selected indices back to enum values.
        setBorder(new EmptyBorder(8, 8, 8, 8));
        createCombos();
        add(createListSide(), BorderLayout.WEST);
        add(createCenter(), BorderLayout.CENTER);
        add(new JScrollPane(createFields(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.EAST);
        bindFields();
        refreshList();
        // Selecting index 0 fires the selection listener, which calls showSheet to load the form
        // and preview.
        if (!this.sheets.isEmpty()) {
            this.sheetList.setSelectedIndex(0);
        }
        // At this point exportButton does not exist yet; display calls updateEnabled again once it
        // has created it.
        updateEnabled();
    }

    /**
     * Entry point: any IllegalArgumentException thrown while building the panel is shown as an
     * error and no dialog opens. The exact message "plan_sheets_store_unknown_version" picks the
     * store.newer text; every other message picks store.damaged.
     */
    public static void show(Home home, UserPreferences preferences, HomeController controller, Component parent) {
        PlanSheetsPanel panel;
        try {
            panel = new PlanSheetsPanel(home, preferences, controller);
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(parent, text(preferences,
                    "plan_sheets_store_unknown_version".equals(e.getMessage()) ? "store.newer" : "store.damaged"),
                    text(preferences, "title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        panel.display(parent);
    }

    /**
     * Builds the modal dialog around this panel with Export, OK and Cancel buttons. Because the
     * modality is APPLICATION_MODAL, setVisible(true) blocks until the dialog closes. Only OK
     * calls apply; Cancel, Escape and the window close button just dispose, so the edited list
     * never reaches the controller on those paths.
     */
    private void display(Component parent) {
        this.dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), text("title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        JPanel content = new JPanel(new BorderLayout());
        content.add(this, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        this.exportButton = new JButton(text("export"));
        this.exportButton.setName("planSheets.export");
        this.exportButton.addActionListener(actionEvent -> exportPdf());
        JButton okButton = new JButton(text("ok"));
        JButton cancelButton = new JButton(text("cancel"));
        okButton.setName("planSheets.ok");
        cancelButton.setName("planSheets.cancel");
        // apply must run before dispose so the controller gets the sheets while the panel still
        // holds them.
        okButton.addActionListener(actionEvent -> {
            apply();
            this.dialog.dispose();
        });
        cancelButton.addActionListener(actionEvent -> this.dialog.dispose());
        buttons.add(this.exportButton);
        buttons.add(okButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        this.dialog.setContentPane(content);
        this.dialog.getRootPane().setDefaultButton(okButton);
        this.dialog.getRootPane().registerKeyboardAction(actionEvent -> this.dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        updateEnabled();
        this.dialog.pack();
        // The size is at least 1240 by 760, or the packed size when larger, capped at the screen
        // minus 40 by 60. On a 1280 by 720 screen with a packed size of 900 by 600, this gives
        // min(1240, 1240) = 1240 by min(660, 760) = 660.
        Rectangle screen = parent.getGraphicsConfiguration().getBounds();
        this.dialog.setSize(Math.min(screen.width - 40, Math.max(this.dialog.getWidth(), 1240)),
                Math.min(screen.height - 60, Math.max(this.dialog.getHeight(), 760)));
        this.dialog.setLocationRelativeTo(parent);
        this.dialog.setVisible(true);
    }

    /**
     * Hands the whole working list, encoded by PlanSheets.encode, to the controller in a single
     * call.
     */
    private void apply() {
        this.applied = true;
        this.controller.applyPlanSheets(PlanSheets.encode(this.sheets));
    }

    /**
     * Returns the live working list itself, so changes made through it show up in the panel.
     */
    public List<PlanSheets.Sheet> getSheets() {
        return this.sheets;
    }

    public boolean isApplied() {
        return this.applied;
    }

    /**
     * Fills the combos whose items depend on localisation or on the home. AreaSource and Scope
     * items are added in values() order, because the listeners map a selected index back through
     * values()[index] and showSheet selects by ordinal().
     */
    private void createCombos() {
        this.orientationCombo.addItem(text("orientation.landscape"));
        this.orientationCombo.addItem(text("orientation.portrait"));
        this.levelCombo.setName("planSheets.level");
        // Level names are added in getLevels() order, so a combo index is also the index of the
        // level in the home.
        for (Level level : this.home.getLevels()) {
            this.levelCombo.addItem(level.getName());
        }
        for (PlanSheets.AreaSource source : PlanSheets.AreaSource.values()) {
            this.areaSourceCombo.addItem(text("source." + source));
        }
        for (PlanSheets.Scope scope : PlanSheets.Scope.values()) {
            this.areaScopeCombo.addItem(text("scope." + scope));
            this.openingScopeCombo.addItem(text("scope." + scope));
        }
        // Only the scale combo is editable; the others only select from their fixed items.
        this.scaleCombo.setEditable(true);
    }

    /**
     * Builds the left column: the sheet list and its action buttons.
     */
    private JComponent createListSide() {
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.add(new JLabel(text("sheets")), BorderLayout.NORTH);
        this.sheetList.setName("planSheets.list");
        this.sheetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Adjusting events are ignored, so showSheet runs once per finished selection change
        // instead of on every intermediate mouse event.
        this.sheetList.addListSelectionListener(selectionEvent -> {
            if (!selectionEvent.getValueIsAdjusting()) {
                showSheet();
            }
        });
        panel.add(new JScrollPane(this.sheetList), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        JButton addButton = button("new", actionEvent -> addSheet());
        this.duplicateButton = button("duplicate", actionEvent -> duplicateSheet());
        this.removeButton = button("remove", actionEvent -> removeSheet());
        this.upButton = button("up", actionEvent -> moveSheet(-1));
        this.downButton = button("down", actionEvent -> moveSheet(1));
        this.arrangeButton = button("arrange", actionEvent -> arrange());
        buttons.add(addButton);
        buttons.add(this.duplicateButton);
        buttons.add(this.removeButton);
        buttons.add(this.upButton);
        buttons.add(this.downButton);
        buttons.add(this.arrangeButton);
        panel.add(buttons, BorderLayout.SOUTH);
        // Fixed preferred size keeps the list column narrow regardless of sheet title length.
        panel.setPreferredSize(new Dimension(170, 300));
        return panel;
    }

    /**
     * Creates a button labelled from the localisation key and named "planSheets." plus the key,
     * for example "planSheets.new".
     */
    private JButton button(String key, ActionListener action) {
        JButton button = new JButton(text(key));
        button.setName("planSheets." + key);
        button.addActionListener(action);
        return button;
    }

    /**
     * Builds the centre column: the frame toggle and selection label above the preview, and the
     * read-only problem list below it.
     */
    private JComponent createCenter() {
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        JPanel top = new JPanel(new BorderLayout(8, 0));
        this.frameToggle.setText(text("moveFrame"));
        this.frameToggle.setName("planSheets.moveFrame");
        this.frameToggle.setToolTipText(text("moveFrame.tip"));
        // Focus moves to the preview so the arrow keys act on the plan frame right away after the
        // toggle is clicked.
        this.frameToggle.addActionListener(actionEvent -> {
            this.preview.requestFocusInWindow();
            this.preview.repaint();
        });
        top.add(this.frameToggle, BorderLayout.WEST);
        top.add(this.selectionLabel, BorderLayout.CENTER);
        panel.add(top, BorderLayout.NORTH);
        this.preview.setName("planSheets.preview");
        panel.add(this.preview, BorderLayout.CENTER);
        this.problemArea.setName("planSheets.problems");
        this.problemArea.setEditable(false);
        this.problemArea.setLineWrap(true);
        this.problemArea.setWrapStyleWord(true);
        this.problemArea.setRows(3);
        // Not focusable, so clicking the problem text never takes keyboard focus from the preview.
        this.problemArea.setFocusable(false);
        panel.add(new JScrollPane(this.problemArea), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Builds the right-hand form on a GridBagLayout; row and section each advance gridy, so the
     * order of calls here is the order of rows on screen.
     */
    private JComponent createFields() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(0, 6, 0, 10));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        row(panel, constraints, "number", this.numberField);
        row(panel, constraints, "sheetTitle", this.titleField);
        row(panel, constraints, "paper", this.paperCombo);
        row(panel, constraints, "orientation", this.orientationCombo);
        String[] sides = {"top", "left", "bottom", "right"};
        for (int i = 0; i < 4; i++) {
            // Each margin spinner starts at 10, ranges from 0 to 100 and steps by 1; showSheet
            // replaces the value with the sheet's own margin.
            this.marginSpinners[i] = new JSpinner(new SpinnerNumberModel(10d, 0d, 100d, 1d));
            row(panel, constraints, "margin." + sides[i], this.marginSpinners[i]);
        }
        row(panel, constraints, "level", this.levelCombo);
        row(panel, constraints, "scale", this.scaleCombo);
        section(panel, constraints, "section.tables");
        row(panel, constraints, "areaSource", this.areaSourceCombo);
        row(panel, constraints, "areaScope", this.areaScopeCombo);
        row(panel, constraints, "openingScope", this.openingScopeCombo);
        section(panel, constraints, "section.stamp");
        row(panel, constraints, "project", this.projectField);
        row(panel, constraints, "responsible", this.responsibleField);
        row(panel, constraints, "date", this.dateField);
        section(panel, constraints, "section.elements");
        for (int i = 0; i < 4; i++) {
            this.regionChecks[i] = new JCheckBox(text("region." + REGION_KEYS[i]));
            this.regionChecks[i].setName("planSheets.region." + REGION_KEYS[i]);
            // Checkboxes span both columns, and gridwidth is reset to 1 so the next row lays out
            // as label plus field again.
            constraints.gridx = 0;
            constraints.gridwidth = 2;
            panel.add(this.regionChecks[i], constraints);
            constraints.gridy++;
            constraints.gridwidth = 1;
        }
        this.cutCheck.setText(text("cutAccepted"));
        this.cutCheck.setName("planSheets.cutAccepted");
        this.cutCheck.setToolTipText(text("cutAccepted.tip"));
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        panel.add(this.cutCheck, constraints);
        constraints.gridy++;
        // An empty label with weighty 1 takes all spare vertical space, which keeps the rows
        // packed at the top of the scroll pane.
        constraints.weighty = 1;
        panel.add(new JLabel(), constraints);
        return panel;
    }

    /**
     * Adds one label and field pair. Only the field column gets weightx 1, so it alone stretches;
     * weightx goes back to 0 so the next label does not stretch. The field's name becomes
     * "planSheets." plus the key.
     */
    private void row(JPanel panel, GridBagConstraints constraints, String key, JComponent component) {
        component.setName("planSheets." + key);
        JLabel label = new JLabel(text(key));
        label.setLabelFor(component);
        constraints.gridx = 0;
        panel.add(label, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1;
        panel.add(component, constraints);
        constraints.weightx = 0;
        constraints.gridy++;
    }

    /**
     * Adds a bold header spanning both columns with 10 pixels of space above it, then restores the
     * shared insets object so later rows keep their normal 2-pixel spacing.
     */
    private void section(JPanel panel, GridBagConstraints constraints, String key) {
        JLabel label = new JLabel(text(key));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        Insets insets = constraints.insets;
        constraints.insets = new Insets(10, 2, 2, 2);
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        panel.add(label, constraints);
        constraints.insets = insets;
        constraints.gridwidth = 1;
        constraints.gridy++;
    }

    /**
     * Attaches every form listener. Each one writes a single field of the current sheet and then
     * calls sheetChanged, and each one does nothing while updating is set or when no sheet is
     * selected.
     */
    private void bindFields() {
        // Number and title also rebuild the list strings, because they form the label shown for
        // the sheet.
        text(this.numberField, (sheet, value) -> {
            sheet.number = value;
            refreshList();
        });
        text(this.titleField, (sheet, value) -> {
            sheet.title = value;
            refreshList();
        });
        text(this.projectField, (sheet, value) -> sheet.stampProject = value);
        text(this.responsibleField, (sheet, value) -> sheet.stampResponsible = value);
        text(this.dateField, (sheet, value) -> sheet.stampDate = value);
        // Paper and orientation both go through changePaper, which reads both combos and lays the
        // sheet out again.
        this.paperCombo.addActionListener(actionEvent -> changePaper());
        this.orientationCombo.addActionListener(actionEvent -> changePaper());
        for (int i = 0; i < 4; i++) {
            final int index = i;
            this.marginSpinners[i].addChangeListener(changeEvent -> {
                if (this.updating || current() == null) return;
                // The spinner value is a Number, so doubleValue handles both the Double model and
                // any other numeric type.
                double value = ((Number) this.marginSpinners[index].getValue()).doubleValue();
                PlanSheets.Sheet sheet = current();
                if (index == 0) sheet.marginTop = value;
                else if (index == 1) sheet.marginLeft = value;
                else if (index == 2) sheet.marginBottom = value;
                else sheet.marginRight = value;
                sheetChanged();
            });
            this.regionChecks[i].addActionListener(actionEvent -> toggleRegion(index));
        }
        // Stores the chosen level's id and recentres the frame on that level's plan bounds. When
        // the painter reports no bounds, the old frame position stays.
        this.levelCombo.addActionListener(actionEvent -> {
            if (this.updating || current() == null || this.levelCombo.getSelectedIndex() < 0) return;
            Level level = this.home.getLevels().get(this.levelCombo.getSelectedIndex());
            current().levelId = level.getId();
            Rectangle2D bounds = painter().getSheetPlanBounds(level);
            if (bounds != null) {
                current().frameX = bounds.getCenterX();
                current().frameY = bounds.getCenterY();
            }
            sheetChanged();
        });
        this.scaleCombo.addActionListener(actionEvent -> changeScale());
        this.areaSourceCombo.addActionListener(actionEvent -> {
            if (!this.updating && current() != null) {
                // Maps the combo index back to the enum; this relies on createCombos having added
                // the items in values() order.
                current().areaSource = PlanSheets.AreaSource.values()[this.areaSourceCombo.getSelectedIndex()];
                sheetChanged();
            }
        });
        this.areaScopeCombo.addActionListener(actionEvent -> {
            if (!this.updating && current() != null) {
                current().areaScope = PlanSheets.Scope.values()[this.areaScopeCombo.getSelectedIndex()];
                sheetChanged();
            }
        });
        this.openingScopeCombo.addActionListener(actionEvent -> {
            if (!this.updating && current() != null) {
                current().openingScope = PlanSheets.Scope.values()[this.openingScopeCombo.getSelectedIndex()];
                sheetChanged();
            }
        });
        this.cutCheck.addActionListener(actionEvent -> {
            if (!this.updating && current() != null) {
                current().cutAccepted = this.cutCheck.isSelected();
                sheetChanged();
            }
        });
    }

    /**
     * Copies the field's whole text into the sheet on every insert, remove or attribute change, so
     * each keystroke updates the sheet and re-checks problems.
     */
    private void text(JTextField field, TextUpdate update) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { changed(); }
            private void changed() {
                if (!updating && current() != null) {
                    update.set(current(), field.getText());
                    sheetChanged();
                }
            }
        });
    }

    /**
     * Returns null when nothing is selected or the index no longer fits the working list, for
     * example just after a removal. Every editing path checks for that null.
     */
    private PlanSheets.Sheet current() {
        int index = this.sheetList.getSelectedIndex();
        return index >= 0 && index < this.sheets.size() ? this.sheets.get(index) : null;
    }

    /**
     * Rebuilds the list labels while keeping the selected index. It sets updating so that clearing
     * and reselecting do not run showSheet, which would otherwise reload the form while the user
     * is typing in it. A sheet numbered "A-101" and titled "Ground" shows as "A-101 · Ground"; an
     * empty number shows only the title.
     */
    private void refreshList() {
        if (this.updating) return;
        this.updating = true;
        int selected = this.sheetList.getSelectedIndex();
        this.sheetListModel.clear();
        for (PlanSheets.Sheet sheet : this.sheets) {
            this.sheetListModel.addElement(sheet.number.isEmpty() ? sheet.title : sheet.number + " · " + sheet.title);
        }
        if (selected >= 0 && selected < this.sheets.size()) {
            this.sheetList.setSelectedIndex(selected);
        }
        this.updating = false;
    }

    /**
     * Appends a sheet for the selected level, framed on the centre of that level's plan bounds, or
     * at 0,0 when the painter has none. The number continues from the list size: with two sheets
     * present it becomes "A-103".
     */
    private void addSheet() {
        Level level = this.home.getSelectedLevel();
        Rectangle2D plan = this.renderer == null ? null : painter().getSheetPlanBounds(level);
        double frameX = plan == null ? 0 : plan.getCenterX();
        double frameY = plan == null ? 0 : plan.getCenterY();
        PlanSheets.Sheet sheet = PlanSheets.newSheet(PlanSheets.Paper.A3, true,
                level == null ? null : level.getId(), 50, frameX, frameY);
        sheet.number = "A-" + (101 + this.sheets.size());
        sheet.title = level == null ? text("defaultTitle") : level.getName();
        // The project stamp is the home file name without its last extension, so a home named
        // "/plans/House.sh3d" gives "House".
        sheet.stampProject = this.home.getName() == null ? "" : new File(this.home.getName()).getName()
                .replaceFirst("\\.[^.]+$", "");
        sheet.stampDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Room measurement divisions take precedence over plain rooms; with neither present, the
        // area source stays at the value newSheet chose.
        if (!this.home.getRooms().isEmpty()) sheet.areaSource = PlanSheets.AreaSource.ROOMS;
        if (!RoomMeasurementDivisions.read(this.home).isEmpty()) {
            sheet.areaSource = PlanSheets.AreaSource.ROOM_MEASUREMENTS;
        }
        this.sheets.add(sheet);
        refreshList();
        // Selecting the new sheet fires the selection listener, which loads it into the form and
        // preview.
        this.sheetList.setSelectedIndex(this.sheets.size() - 1);
        updateEnabled();
    }

    private PlanSheetRenderer.PlanPainter painter() {
        return (PlanSheetRenderer.PlanPainter) this.controller.getPlanController().getView();
    }

    /**
     * Inserts a copy right after the selected sheet, with a fresh random id and "-2" added to its
     * number (A-101 becomes A-101-2), and selects it. The button is disabled without a selection,
     * so current() is non-null here.
     */
    private void duplicateSheet() {
        PlanSheets.Sheet copy = current().clone();
        copy.id = "sheet-" + UUID.randomUUID();
        copy.number += "-2";
        this.sheets.add(this.sheetList.getSelectedIndex() + 1, copy);
        int index = this.sheetList.getSelectedIndex() + 1;
        refreshList();
        this.sheetList.setSelectedIndex(index);
    }

    /**
     * Removes the selected sheet and selects the one now at the same position, or the new last
     * one. Removing index 2 of three sheets selects index 1. The selection is cleared under
     * updating so no listener reads the stale index. showSheet is also called directly because an
     * empty list fires no selection event to reset the preview and problems.
     */
    private void removeSheet() {
        int index = this.sheetList.getSelectedIndex();
        this.sheets.remove(index);
        this.updating = true;
        this.sheetList.clearSelection();
        this.updating = false;
        refreshList();
        if (!this.sheets.isEmpty()) this.sheetList.setSelectedIndex(Math.min(index, this.sheets.size() - 1));
        showSheet();
        updateEnabled();
    }

    /**
     * Moves the selected sheet one place up (-1) or down (+1); upButton and downButton are only
     * enabled when the target index stays inside the list.
     */
    private void moveSheet(int direction) {
        int index = this.sheetList.getSelectedIndex();
        int target = index + direction;
        PlanSheets.Sheet sheet = this.sheets.remove(index);
        this.sheets.add(target, sheet);
        refreshList();
        this.sheetList.setSelectedIndex(target);
        updateEnabled();
    }

    /**
     * Lets PlanSheets.layout place the regions for the current paper, then sets back to null every
     * region that was switched off before. Layout therefore only repositions regions that were
     * already enabled.
     */
    private void arrange() {
        PlanSheets.Sheet sheet = current();
        boolean plan = sheet.plan != null;
        boolean areas = sheet.areas != null;
        boolean openings = sheet.openings != null;
        boolean stamp = sheet.stamp != null;
        PlanSheets.layout(sheet);
        if (!plan) sheet.plan = null;
        if (!areas) sheet.areas = null;
        if (!openings) sheet.openings = null;
        if (!stamp) sheet.stamp = null;
        sheetChanged();
    }

    /**
     * Applies the paper and orientation combos to the sheet and re-arranges its regions for the
     * new page. When neither value changed, it returns before arrange, so the existing layout
     * stays.
     */
    private void changePaper() {
        if (this.updating || current() == null) return;
        PlanSheets.Sheet sheet = current();
        PlanSheets.Paper paper = (PlanSheets.Paper) this.paperCombo.getSelectedItem();
        boolean landscape = this.orientationCombo.getSelectedIndex() == 0;
        if (sheet.paper == paper && sheet.landscape == landscape) return;
        sheet.paper = paper;
        sheet.landscape = landscape;
        arrange();
    }

    /**
     * Accepts "1:75", "75" or " 1: 75 " and stores the integer denominator when it is between 1
     * and 10,000. Any other input, such as "1:0" or "1:2.5", puts the combo back to the sheet's
     * current "1:N" text, under updating so this does not run again.
     */
    private void changeScale() {
        if (this.updating || current() == null) return;
        Object item = this.scaleCombo.getSelectedItem();
        try {
            String text = String.valueOf(item).trim();
            int denominator = Integer.parseInt(text.startsWith("1:") ? text.substring(2).trim() : text);
            if (denominator < 1 || denominator > 10_000) throw new NumberFormatException();
            current().scaleDenominator = denominator;
            sheetChanged();
        } catch (NumberFormatException e) {
            this.updating = true;
            this.scaleCombo.setSelectedItem("1:" + current().scaleDenominator);
            this.updating = false;
        }
    }

    /**
     * Switching a region on lays out a clone of the sheet and takes only that region's default
     * rectangle, so the other regions keep their positions. Switching it off removes the region
     * and clears the preview selection if it pointed there.
     */
    private void toggleRegion(int index) {
        if (this.updating || current() == null) return;
        PlanSheets.Sheet sheet = current();
        if (this.regionChecks[index].isSelected()) {
            PlanSheets.Sheet temporary = sheet.clone();
            PlanSheets.layout(temporary);
            setRegion(sheet, index, region(temporary, index));
        } else {
            setRegion(sheet, index, null);
            if (this.preview.selectedRegion == index) this.preview.selectedRegion = -1;
        }
        sheetChanged();
    }

    /**
     * Maps a REGION_KEYS index to a region field; any index other than 0, 1 or 2 yields the stamp.
     */
    private static PlanSheets.Region region(PlanSheets.Sheet sheet, int index) {
        return index == 0 ? sheet.plan : index == 1 ? sheet.areas : index == 2 ? sheet.openings : sheet.stamp;
    }

    /**
     * Stores a region under a REGION_KEYS index; any index other than 0, 1 or 2 writes the stamp.
     */
    private static void setRegion(PlanSheets.Sheet sheet, int index, PlanSheets.Region value) {
        if (index == 0) sheet.plan = value;
        else if (index == 1) sheet.areas = value;
        else if (index == 2) sheet.openings = value;
        else sheet.stamp = value;
    }

    /**
     * Loads the current sheet into every form control with updating set, so the listeners fired by
     * these setters do not write back. With no sheet, the fields keep their old text but
     * updateEnabled disables them. The preview selection is always cleared, and the image and
     * problem list are refreshed.
     */
    private void showSheet() {
        if (this.updating) return;
        PlanSheets.Sheet sheet = current();
        this.updating = true;
        this.preview.selectedRegion = -1;
        this.selectionLabel.setText(" ");
        if (sheet != null) {
            this.numberField.setText(sheet.number);
            this.titleField.setText(sheet.title);
            this.projectField.setText(sheet.stampProject);
            this.responsibleField.setText(sheet.stampResponsible);
            this.dateField.setText(sheet.stampDate);
            this.paperCombo.setSelectedItem(sheet.paper);
            this.orientationCombo.setSelectedIndex(sheet.landscape ? 0 : 1);
            this.marginSpinners[0].setValue(sheet.marginTop);
            this.marginSpinners[1].setValue(sheet.marginLeft);
            this.marginSpinners[2].setValue(sheet.marginBottom);
            this.marginSpinners[3].setValue(sheet.marginRight);
            Level level = PlanSheets.level(this.home, sheet);
            // A sheet whose level cannot be found selects -1, leaving the level combo blank.
            this.levelCombo.setSelectedIndex(level == null ? -1 : this.home.getLevels().indexOf(level));
            // Built as "1:" plus the denominator, so values typed earlier that are not in the item
            // list still show correctly.
            this.scaleCombo.setSelectedItem("1:" + sheet.scaleDenominator);
            this.areaSourceCombo.setSelectedIndex(sheet.areaSource.ordinal());
            this.areaScopeCombo.setSelectedIndex(sheet.areaScope.ordinal());
            this.openingScopeCombo.setSelectedIndex(sheet.openingScope.ordinal());
            for (int i = 0; i < 4; i++) {
                this.regionChecks[i].setSelected(region(sheet, i) != null);
            }
            this.cutCheck.setSelected(sheet.cutAccepted);
        }
        this.updating = false;
        updateEnabled();
        this.preview.invalidateImage();
        updateProblems();
    }

    /**
     * Enables the editors only while a sheet is selected; the level combo also needs at least one
     * level. Export depends only on the list having sheets, not on the selection.
     */
    private void updateEnabled() {
        boolean active = current() != null;
        int index = this.sheetList.getSelectedIndex();
        for (JComponent component : new JComponent[] {this.numberField, this.titleField,
                this.projectField, this.responsibleField, this.dateField, this.paperCombo,
                this.orientationCombo, this.levelCombo, this.scaleCombo, this.areaSourceCombo,
                this.areaScopeCombo, this.openingScopeCombo, this.cutCheck, this.frameToggle}) {
            component.setEnabled(active);
        }
        this.levelCombo.setEnabled(active && !this.home.getLevels().isEmpty());
        for (int i = 0; i < 4; i++) {
            this.marginSpinners[i].setEnabled(active);
            this.regionChecks[i].setEnabled(active);
        }
        if (this.removeButton != null) {
            this.removeButton.setEnabled(active);
            this.duplicateButton.setEnabled(active);
            this.arrangeButton.setEnabled(active);
            // index > 0 already implies a selection, so the up button needs no separate check on
            // active.
            this.upButton.setEnabled(index > 0);
            this.downButton.setEnabled(active && index < this.sheets.size() - 1);
        }
        if (this.exportButton != null) this.exportButton.setEnabled(!this.sheets.isEmpty());
    }

    /**
     * Common follow-up to every edit: marks the preview bitmap stale and re-checks the current
     * sheet.
     */
    private void sheetChanged() {
        this.preview.invalidateImage();
        updateProblems();
    }

    /**
     * Lists the renderer's problems for the current sheet, one per line. Problems that do not
     * block are followed by the "accepted" text, and the "none" text appears when the check finds
     * nothing. The text turns red when any problem blocks; with no sheet the area is empty.
     */
    private void updateProblems() {
        PlanSheets.Sheet sheet = current();
        StringBuilder message = new StringBuilder();
        boolean blocking = false;
        if (sheet != null) {
            for (PlanSheetRenderer.Problem problem : this.renderer.check(sheet)) {
                if (message.length() > 0) message.append('\n');
                message.append(problem.message);
                boolean problemBlocks = problem.isBlocking(sheet);
                blocking |= problemBlocks;
                if (!problemBlocks) message.append(' ').append(text("problem.accepted"));
            }
            if (message.length() == 0) message.append(text("problem.none"));
        }
        this.problemArea.setText(message.toString());
        // Moving the caret to 0 scrolls the area back to the first problem after each update.
        this.problemArea.setCaretPosition(0);
        this.problemArea.setForeground(blocking ? new Color(0xd0342c)
                : UIManager.getColor("TextArea.foreground"));
    }

    /**
     * Refuses export while any sheet, not only the selected one, has a blocking problem, listing
     * each as "number: message". Otherwise it asks for a file, then polls every 40 ms on the Swing
     * thread, starting at once, and writes the PDF once room measurements are idle or 5 seconds
     * have passed.
     */
    private void exportPdf() {
        StringBuilder issues = new StringBuilder();
        for (PlanSheets.Sheet sheet : this.sheets) {
            for (PlanSheetRenderer.Problem problem : this.renderer.check(sheet)) {
                if (problem.isBlocking(sheet)) {
                    issues.append(sheet.number).append(": ").append(problem.message).append('\n');
                }
            }
        }
        if (issues.length() > 0) {
            JOptionPane.showMessageDialog(this, text("export.refused", issues.toString()),
                    text("title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String file = this.controller.getContentManager().showSaveDialog(this.controller.getView(),
                text("export.dialog"), ContentManager.ContentType.PDF,
                this.lastExportName != null ? this.lastExportName : this.home.getName());
        // A null file means the save dialog was cancelled; nothing else changes in that case.
        if (file == null) return;
        this.lastExportName = file;
        String exportFile = file;
        RoomMeasurementTracker tracker = this.controller.getPlanController().getRoomMeasurementTracker();
        long deadline = System.currentTimeMillis() + 5000;
        // The button stays disabled and the cursor busy until the timer writes, which prevents a
        // second export from starting during the wait.
        this.exportButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Wait until room measurements are idle (or 5 s elapsed) before writing the PDF
        Timer timer = new Timer(40, null);
        timer.addActionListener(actionEvent -> {
            if (tracker.isIdle() || System.currentTimeMillis() > deadline) {
                timer.stop();
                write(exportFile);
                setCursor(Cursor.getDefaultCursor());
                this.exportButton.setEnabled(true);
            }
        });
        timer.setInitialDelay(0);
        timer.start();
    }

    /**
     * Writes the PDF to a temporary file in the target's directory and then moves it over the
     * target, so a failed write leaves any existing file untouched. After a successful move,
     * temporary is set to null so the finally block does not delete the result; on an IOException
     * the partial file is deleted and the error is shown.
     */
    private void write(String fileName) {
        File file = new File(fileName);
        File temporary = null;
        try {
            temporary = File.createTempFile(".zavia-sheets", ".pdf", file.getAbsoluteFile().getParentFile());
            try (OutputStream out = Files.newOutputStream(temporary.toPath())) {
                PlanSheetPDFPrinter.write(out, this.sheets, this.renderer,
                        this.home.getName() == null ? null : new File(this.home.getName()).getName());
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            temporary = null;
            JOptionPane.showMessageDialog(this, text("export.done", file.getName()),
                    text("title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, text("export.failed", e.getMessage()),
                    text("title"), JOptionPane.ERROR_MESSAGE);
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    /**
     * Looks up a localised string for this class, formatting it with the given arguments.
     */
    private String text(String key, Object... arguments) {
        return text(this.preferences, key, arguments);
    }

    private static String text(UserPreferences preferences, String key, Object... arguments) {
        return preferences.getLocalizedString(PlanSheetsPanel.class, key, arguments);
    }

    /**
     * Callback that stores one text field's value into a sheet; used by text(JTextField,
     * TextUpdate).
     */
    private interface TextUpdate {
        void set(PlanSheets.Sheet sheet, String value);
    }

    /**
     * Draws the current sheet scaled to fit, caches the rendered bitmap, draws an editing overlay
     * on top, and turns mouse and arrow-key input into region and frame changes. Region
     * coordinates are sheet millimetres; a point on screen is origin plus millimetres times
     * MM_TO_POINT times zoom.
     */
    private final class Preview extends JComponent {
        /**
         * Cached render of the whole sheet at the current zoom, reused until invalidated or until
         * the page size in pixels changes.
         */
        private BufferedImage image;
        private String imageKey;
        private boolean imageValid;
        /**
         * Duration in milliseconds of the last full render; a value above DEFERRED_RENDER_MS lets
         * drags reuse the old image.
         */
        private long renderTime;
        /**
         * Screen pixels per point, recomputed by layoutSheet on every paint.
         */
        private double zoom = 1;
        private double originX;
        private double originY;
        /**
         * Index into REGION_KEYS of the selected region, or -1; the outer class resets it when the
         * sheet changes or a region is switched off.
         */
        int selectedRegion = -1;
        /**
         * Corner grabbed at press (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, as in
         * corners), or -1 to move the whole region.
         */
        private int dragHandle = -1;
        /**
         * Mouse position at press; null means no drag is in progress.
         */
        private double[] dragStart;
        /**
         * The region as it was at press. Each drag step applies the total offset from the press to
         * this snapshot, so rounding to whole millimetres never accumulates.
         */
        private PlanSheets.Region dragRegion;
        private double frameStartX;
        private double frameStartY;
        /**
         * Becomes true once a drag has changed something; release uses it to decide whether to
         * commit the edit.
         */
        private boolean dragging;
        /**
         * True when the current drag shifts the plan frame instead of moving the plan region.
         */
        private boolean framing;

        Preview() {
            // Focusable so that the arrow keys handled by key reach this component.
            setFocusable(true);
            setPreferredSize(new Dimension(760, 540));
            MouseAdapter mouse = new MouseAdapter() {
                public void mousePressed(MouseEvent e) { press(e); }
                public void mouseDragged(MouseEvent e) { drag(e); }
                public void mouseReleased(MouseEvent e) { release(); }
                public void mouseMoved(MouseEvent e) { hover(e); }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) { key(e); }
            });
        }

        /**
         * Marks the cached bitmap stale; the next paint renders it again unless a slow drag defers
         * that.
         */
        void invalidateImage() {
            this.imageValid = false;
            repaint();
        }

        /**
         * Fits the page inside the component with 12 pixels of margin on each side and centres it.
         * For a 420 by 297 mm page (1190.55 by 841.89 pt) in 760 by 540 pixels, zoom is
         * min(736/1190.55, 516/841.89) ≈ 0.613, giving an origin of about (15, 12).
         */
        private void layoutSheet(PlanSheets.Sheet sheet) {
            double pt = MM_TO_POINT;
            double w = sheet.widthMm() * pt;
            double h = sheet.heightMm() * pt;
            this.zoom = Math.min((getWidth() - 24d) / w, (getHeight() - 24d) / h);
            this.originX = (getWidth() - w * this.zoom) / 2;
            this.originY = (getHeight() - h * this.zoom) / 2;
        }

        /**
         * Recomputes the layout on each paint so resizing the window rescales the page. With no
         * sheet it shows the empty-list message instead.
         */
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setPaint(UIManager.getColor("Panel.background").darker());
            g.fillRect(0, 0, getWidth(), getHeight());
            PlanSheets.Sheet sheet = current();
            if (sheet == null) {
                g.setPaint(UIManager.getColor("Label.foreground"));
                FontMetrics metrics = g.getFontMetrics();
                String message = text("emptyList");
                g.drawString(message, (getWidth() - metrics.stringWidth(message)) / 2, getHeight() / 2);
                g.dispose();
                return;
            }
            layoutSheet(sheet);
            int w = (int) Math.ceil(sheet.widthMm() * MM_TO_POINT * this.zoom);
            int h = (int) Math.ceil(sheet.heightMm() * MM_TO_POINT * this.zoom);
            // A width or height of zero or less occurs before the component has a real size, when
            // the 24-pixel margin makes zoom zero or negative.
            if (w <= 0 || h <= 0) {
                g.dispose();
                return;
            }
            // While dragging, keep the previous image if rendering is slow
            boolean deferred = this.dragging && this.renderTime > DEFERRED_RENDER_MS && this.image != null;
            // Renders again when the image is stale, missing, or a different size in pixels. The
            // renderer draws in points, and scaling its graphics by zoom maps those points onto
            // the bitmap's pixels.
            if (!deferred && (!this.imageValid || this.image == null || this.image.getWidth() != w
                    || this.image.getHeight() != h)) {
                long start = System.currentTimeMillis();
                this.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D imageGraphics = this.image.createGraphics();
                imageGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                imageGraphics.scale(this.zoom, this.zoom);
                // A deferred image is refreshed after the drag, because release calls sheetChanged
                // with dragging already false.
                renderer.paint(imageGraphics, sheet, null);
                imageGraphics.dispose();
                this.imageValid = true;
                this.renderTime = System.currentTimeMillis() - start;
            }
            g.drawImage(this.image, (int) this.originX, (int) this.originY, null);
            paintOverlay(g, sheet);
            g.dispose();
        }

        /**
         * Converts a region from sheet millimetres to a screen rectangle.
         */
        private Rectangle2D screen(PlanSheets.Region region) {
            double scale = this.zoom * MM_TO_POINT;
            return new Rectangle2D.Double(this.originX + region.x * scale, this.originY + region.y * scale,
                    region.width * scale, region.height * scale);
        }

        /**
         * Draws a dashed outline for each enabled region and a translucent red fill where two
         * regions overlap; the overlap is tested in millimetres but drawn in screen space. It then
         * draws the plan's full extent in dashed red when it goes past the plan region, and the
         * selected region with its four corner handles.
         */
        private void paintOverlay(Graphics2D g, PlanSheets.Sheet sheet) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            BasicStroke dash = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    4, new float[] {4, 3}, 0);
            List<PlanSheets.Region> visibleRegions = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                PlanSheets.Region region = region(sheet, i);
                if (region == null) continue;
                visibleRegions.add(region);
                g.setStroke(dash);
                g.setPaint(new Color(0x3b82f6));
                g.draw(screen(region));
            }
            g.setPaint(new Color(208, 52, 44, 70));
            for (int i = 0; i < visibleRegions.size(); i++) {
                for (int j = i + 1; j < visibleRegions.size(); j++) {
                    Rectangle2D a = screen(visibleRegions.get(i));
                    Rectangle2D b = screen(visibleRegions.get(j));
                    if (visibleRegions.get(i).intersects(visibleRegions.get(j))) g.fill(a.createIntersection(b));
                }
            }
            if (sheet.plan != null) {
                Rectangle2D bounds = painter().getSheetPlanBounds(PlanSheets.level(home, sheet));
                if (bounds != null) {
                    // paperMmPerCm turns a plan-coordinate distance into sheet millimetres, since it
                    // is added to region coordinates. The frame point (frameX, frameY) sits at the
                    // centre of the plan region.
                    double paperMmPerCm = PlanSheetRenderer.printScale(sheet) / MM_TO_POINT;
                    PlanSheets.Region plan = sheet.plan;
                    // For example, if paperMmPerCm were 0.2 with plan.x 20, plan.width 200, bounds
                    // minimum X 100 and frameX 600, the extent would start at 20 + 100 + (100 −
                    // 600) × 0.2 = 20 mm. The 0.01 minimum keeps a zero-sized level a valid
                    // rectangle.
                    Rectangle2D visible = screen(new PlanSheets.Region(
                            plan.x + plan.width / 2 + (bounds.getMinX() - sheet.frameX) * paperMmPerCm,
                            plan.y + plan.height / 2 + (bounds.getMinY() - sheet.frameY) * paperMmPerCm,
                            Math.max(0.01, bounds.getWidth() * paperMmPerCm),
                            Math.max(0.01, bounds.getHeight() * paperMmPerCm)));
                    // The red outline appears only when the level's extent is not wholly inside
                    // the plan region, meaning part of the plan would be cut off.
                    if (!screen(plan).contains(visible)) {
                        g.setPaint(new Color(0xd0342c));
                        g.setStroke(dash);
                        g.draw(visible);
                    }
                }
            }
            if (this.selectedRegion >= 0 && region(sheet, this.selectedRegion) != null) {
                Rectangle2D selected = screen(region(sheet, this.selectedRegion));
                g.setStroke(new BasicStroke(1.5f));
                g.setPaint(new Color(0x2563eb));
                g.draw(selected);
                for (double[] corner : corners(selected)) {
                    g.setPaint(Color.WHITE);
                    g.fill(new Rectangle2D.Double(corner[0] - HANDLE, corner[1] - HANDLE,
                            HANDLE * 2d, HANDLE * 2d));
                    g.setPaint(new Color(0x2563eb));
                    g.draw(new Rectangle2D.Double(corner[0] - HANDLE, corner[1] - HANDLE,
                            HANDLE * 2d, HANDLE * 2d));
                }
            }
        }

        /**
         * Corner order top-left, top-right, bottom-right, bottom-left; drag relies on these
         * indices to know which edges a handle moves.
         */
        private double[][] corners(Rectangle2D bounds) {
            return new double[][] {
                    {bounds.getMinX(), bounds.getMinY()}, {bounds.getMaxX(), bounds.getMinY()},
                    {bounds.getMaxX(), bounds.getMaxY()}, {bounds.getMinX(), bounds.getMaxY()}};
        }

        /**
         * Returns the first corner lying within HANDLE + 2 = 7 pixels of the point on both axes,
         * or -1.
         */
        private int handleAt(Rectangle2D bounds, int x, int y) {
            double[][] corners = corners(bounds);
            for (int i = 0; i < 4; i++) {
                if (Math.abs(corners[i][0] - x) <= HANDLE + 2 && Math.abs(corners[i][1] - y) <= HANDLE + 2) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Scans from stamp down to plan, so where regions overlap the one later in REGION_KEYS is
         * picked; returns -1 over empty paper.
         */
        private int regionAt(PlanSheets.Sheet sheet, int x, int y) {
            for (int i = 3; i >= 0; i--) {
                PlanSheets.Region region = region(sheet, i);
                if (region != null && screen(region).contains(x, y)) return i;
            }
            return -1;
        }

        /**
         * A press first tries the handles of the already selected region; otherwise it selects the
         * region under the cursor, or clears the selection over empty paper. Pressing on the plan
         * with the frame toggle on or Shift held starts framing. The chosen region is snapshotted
         * so drag can apply the offset from this point.
         */
        private void press(MouseEvent event) {
            requestFocusInWindow();
            PlanSheets.Sheet sheet = current();
            if (sheet == null) return;
            this.dragStart = new double[] {event.getX(), event.getY()};
            this.dragHandle = -1;
            this.framing = false;
            if (this.selectedRegion >= 0 && region(sheet, this.selectedRegion) != null) {
                this.dragHandle = handleAt(screen(region(sheet, this.selectedRegion)), event.getX(), event.getY());
            }
            if (this.dragHandle < 0) {
                this.selectedRegion = regionAt(sheet, event.getX(), event.getY());
                selectionLabel.setText(this.selectedRegion < 0 ? " " : text("selected",
                        text("region." + REGION_KEYS[this.selectedRegion])));
                if (this.selectedRegion == 0 && (frameToggle.isSelected() || event.isShiftDown())) {
                    this.framing = true;
                    this.frameStartX = sheet.frameX;
                    this.frameStartY = sheet.frameY;
                }
            }
            this.dragRegion = this.selectedRegion >= 0 ? region(sheet, this.selectedRegion) : null;
            repaint();
        }

        /**
         * Converts the pixel offset since the press into millimetres by dividing by zoom times
         * MM_TO_POINT; at zoom 0.613 that is about 1.74 pixels per millimetre, so 17 pixels is
         * about 9.8 mm.
         */
        private void drag(MouseEvent event) {
            PlanSheets.Sheet sheet = current();
            if (sheet == null || this.dragStart == null) return;
            double paperToScreen = this.zoom * MM_TO_POINT;
            double dx = (event.getX() - this.dragStart[0]) / paperToScreen;
            double dy = (event.getY() - this.dragStart[1]) / paperToScreen;
            // Framing moves the frame opposite to the mouse, so the plan content appears to follow
            // the pointer; dividing by paperMmPerCm turns the millimetre offset back into plan
            // units.
            if (this.framing) {
                double paperMmPerCm = PlanSheetRenderer.printScale(sheet) / MM_TO_POINT;
                sheet.frameX = this.frameStartX - dx / paperMmPerCm;
                sheet.frameY = this.frameStartY - dy / paperMmPerCm;
                this.dragging = true;
                invalidateImage();
                return;
            }
            if (this.dragRegion == null) return;
            PlanSheets.Region start = this.dragRegion;
            PlanSheets.Region next;
            if (this.dragHandle < 0) {
                // Moves are rounded to whole millimetres and keep the original size.
                next = new PlanSheets.Region(Math.rint(start.x + dx), Math.rint(start.y + dy),
                        start.width, start.height);
            } else {
                double left = start.x;
                double top = start.y;
                double right = start.right();
                double bottom = start.bottom();
                // Each handle moves its two adjacent edges, and every size keeps at least 10 mm.
                // Dragging handle 0 by +150 mm on a region at x 20 with width 100 gives left =
                // min(170, 110) = 110, leaving width 10.
                if (this.dragHandle == 0 || this.dragHandle == 3) left = Math.min(Math.rint(start.x + dx), right - 10);
                if (this.dragHandle == 1 || this.dragHandle == 2) right = Math.max(Math.rint(start.right() + dx), left + 10);
                if (this.dragHandle == 0 || this.dragHandle == 1) top = Math.min(Math.rint(start.y + dy), bottom - 10);
                if (this.dragHandle == 2 || this.dragHandle == 3) bottom = Math.max(Math.rint(start.bottom() + dy), top + 10);
                next = new PlanSheets.Region(left, top, right - left, bottom - top);
            }
            setRegion(sheet, this.selectedRegion, next);
            this.dragging = true;
            invalidateImage();
        }

        /**
         * Ends any drag. Only a drag that changed something calls sheetChanged, which refreshes
         * the problem list and forces a full render, since dragging is now false.
         */
        private void release() {
            boolean changed = this.dragging;
            this.dragging = false;
            this.dragStart = null;
            this.framing = false;
            if (changed) sheetChanged();
        }

        /**
         * Sets the cursor from what lies under the mouse: resize over a handle of the selected
         * region, a hand over the plan while the frame toggle is on, move over any other region,
         * and the default elsewhere.
         */
        private void hover(MouseEvent event) {
            PlanSheets.Sheet sheet = current();
            if (sheet == null) return;
            boolean resize = this.selectedRegion >= 0 && region(sheet, this.selectedRegion) != null
                    && handleAt(screen(region(sheet, this.selectedRegion)), event.getX(), event.getY()) >= 0;
            int overRegion = regionAt(sheet, event.getX(), event.getY());
            setCursor(Cursor.getPredefinedCursor(resize ? Cursor.NW_RESIZE_CURSOR
                    : overRegion == 0 && frameToggle.isSelected() ? Cursor.HAND_CURSOR
                    : overRegion >= 0 ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR));
        }

        /**
         * Arrow keys nudge the selected region by 1 mm, or 5 mm with Shift. With the plan selected
         * and the frame toggle on, they shift the frame the opposite way in plan units instead.
         * Other keys are ignored, and handled keys are consumed so no other listener acts on them.
         */
        private void key(KeyEvent event) {
            PlanSheets.Sheet sheet = current();
            if (sheet == null || this.selectedRegion < 0 || region(sheet, this.selectedRegion) == null) return;
            int dx = event.getKeyCode() == KeyEvent.VK_LEFT ? -1 : event.getKeyCode() == KeyEvent.VK_RIGHT ? 1 : 0;
            int dy = event.getKeyCode() == KeyEvent.VK_UP ? -1 : event.getKeyCode() == KeyEvent.VK_DOWN ? 1 : 0;
            if (dx == 0 && dy == 0) return;
            int step = event.isShiftDown() ? 5 : 1;
            if (this.selectedRegion == 0 && frameToggle.isSelected()) {
                double paperMmPerCm = PlanSheetRenderer.printScale(sheet) / MM_TO_POINT;
                sheet.frameX -= dx * step / paperMmPerCm;
                sheet.frameY -= dy * step / paperMmPerCm;
            } else {
                PlanSheets.Region old = region(sheet, this.selectedRegion);
                setRegion(sheet, this.selectedRegion,
                        new PlanSheets.Region(old.x + dx * step, old.y + dy * step, old.width, old.height));
            }
            sheetChanged();
            event.consume();
        }
    }
}

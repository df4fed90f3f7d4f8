/*
 * Lets the user give one wall-face span a new length, measured against a chosen reference, and
 * choose which side of it moves. Each change to a selector or to the spinner goes through refresh,
 * which asks the plan controller for a fresh proposal. That proposal drives a scaled preview
 * drawing, an HTML summary of effects, conflicts and notes, and the enabled state and label of the
 * apply button. showDialog wraps the panel in a document-modal option dialog. After the dialog
 * closes, it passes the last proposal to the controller only if apply was pressed and the proposal
 * is valid.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.LengthUnit;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallFaceAdjustment;
import com.ralranor.sweethome3d.model.WallFaceAdjustment.Environment;
import com.ralranor.sweethome3d.model.WallFaceAdjustment.Finding;
import com.ralranor.sweethome3d.model.WallFaceAdjustment.Proposal;
import com.ralranor.sweethome3d.model.WallFaceSpan;
import com.ralranor.sweethome3d.model.WallFaceSpan.Reference;
import com.ralranor.sweethome3d.viewcontroller.PlanController;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class AdjustDimensionPanel extends JPanel
{
    private final UserPreferences preferences;
    private final PlanController controller;
    private final List<WallFaceSpan> spans;
    private final JComboBox spanComboBox;
    private final JComboBox referenceComboBox;
    private final JLabel currentLabel = new JLabel();
    private final NullableSpinner.NullableSpinnerLengthModel lengthModel;
    private final JSpinner lengthSpinner;
    private final JRadioButton wallRadioButton;
    private final JRadioButton oppositeRadioButton;
    private final PreviewComponent preview;
    private final JLabel effectsLabel = new JLabel();
    private final JButton applyButton;
    private final JButton cancelButton;
    /**
     * Span being measured. It starts as the selected constructor argument and is replaced only
     * when the span combo box fires.
     */
    private WallFaceSpan span;
    /**
     * Latest proposal from the controller, replaced by every refresh that has a length. The
     * constructor's first refresh sets it, so getProposal and showDialog can read it afterwards.
     */
    private Proposal proposal;
    /**
     * Set only by the apply button's listener, and read once the modal dialog has returned.
     */
    private boolean applied;

    public AdjustDimensionPanel(UserPreferences preferences, PlanController controller,
        List<WallFaceSpan> spans, WallFaceSpan selected)
    {
        super(new GridBagLayout());
        this.preferences = preferences;
        this.controller = controller;
        this.spans = spans;
        this.span = selected;
        // The combo box holds the same span objects as the list, so getSelectedItem yields a
        // WallFaceSpan; the renderer shows each one through getSpanName.
        this.spanComboBox = new JComboBox<>(spans.toArray());
        this.spanComboBox.setSelectedItem(selected);
        this.spanComboBox.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean selected, boolean focused)
            {
                return super.getListCellRendererComponent(list, getSpanName((WallFaceSpan) value),
                    index, selected, focused);
            }
        });
        // Offers every Reference constant, each labeled by the localized key "reference." followed
        // by the constant.
        this.referenceComboBox = new JComboBox<>(Reference.values());
        this.referenceComboBox.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean selected, boolean focused)
            {
                return super.getListCellRendererComponent(list, text("reference." + value), index,
                    selected, focused);
            }
        });

        LengthUnit unit = preferences.getLengthUnit();
        // The spinner accepts lengths from the unit's minimum up to 100000 and is not nullable.
        this.lengthModel = new NullableSpinner.NullableSpinnerLengthModel(preferences,
            unit.getMinimumLength(), 100000f);
        this.lengthModel.setNullable(false);
        // The spinner starts at the interior length, but the first refresh replaces it with the
        // length for the default reference.
        this.lengthModel.setLength((float) selected.interior);
        this.lengthSpinner = new NullableSpinner(lengthModel);
        this.wallRadioButton = new JRadioButton();
        this.oppositeRadioButton = new JRadioButton();
        ButtonGroup group = new ButtonGroup();
        group.add(wallRadioButton);
        group.add(oppositeRadioButton);
        // The wall side is preselected, so the first proposal is made with oppositeMoved false.
        this.wallRadioButton.setSelected(true);
        this.preview = new PreviewComponent();
        this.applyButton = new JButton(text("apply"));
        this.cancelButton = new JButton(text("cancel"));
        this.effectsLabel.setVerticalAlignment(SwingConstants.TOP);

        // The span chooser row appears only when there is more than one span; otherwise every
        // later row moves up by one.
        int row = 0;
        if (spans.size() > 1)
        {
            add(new JLabel(text("measure")), labelConstraints(0, row));
            add(this.spanComboBox, wide(row++));
        }
        add(new JLabel(text("reference")), labelConstraints(0, row));
        add(this.referenceComboBox, wide(row++));
        add(new JLabel(text("current")), labelConstraints(0, row));
        add(this.currentLabel, wide(row++));

        add(new JLabel(text("length")), labelConstraints(0, row));
        JPanel lengthPanel = new JPanel(new BorderLayout(4, 0));
        lengthPanel.add(this.lengthSpinner, BorderLayout.CENTER);
        lengthPanel.add(new JLabel(unit.getName()), BorderLayout.AFTER_LINE_ENDS);
        // Column-1 constraints fill horizontally and keep the 8-pixel right inset that wide
        // removes.
        add(lengthPanel, labelConstraints(1, row++));

        add(new JLabel(text("side")), labelConstraints(0, row));
        JPanel sidePanel = new JPanel(new GridBagLayout());
        sidePanel.add(this.wallRadioButton, new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        sidePanel.add(this.oppositeRadioButton, new GridBagConstraints(0, 1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(sidePanel, wide(row++));

        // The preview spans both columns and is the only row with vertical weight, so it takes any
        // extra height when the dialog is resized.
        add(this.preview, new GridBagConstraints(0, row++, 2, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 6, 0), 0, 0));
        add(this.effectsLabel, new GridBagConstraints(0, row, 2, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // One listener serves all the selectors and forwards the event source, so refresh can tell
        // whether the span or the reference changed.
        ActionListener refresh = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                refresh(event.getSource());
            }
        };
        this.spanComboBox.addActionListener(refresh);
        this.referenceComboBox.addActionListener(refresh);
        this.wallRadioButton.addActionListener(refresh);
        this.oppositeRadioButton.addActionListener(refresh);
        // Spinner edits pass null as the source, so refresh keeps the typed length instead of
        // resetting it to the current measurement.
        lengthModel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent event)
            {
                refresh(null);
            }
        });
        // Using the reference combo as the source makes this first refresh load the current length
        // for the default reference into the spinner.
        refresh(this.referenceComboBox);
    }

    private String text(String key, Object... arguments)
    {
        return this.preferences.getLocalizedString(AdjustDimensionPanel.class, key, arguments);
    }

    /**
     * weightx equals x, so column-0 labels get weight 0 and no fill, while column 1 gets weight 1
     * and fills horizontally.
     */
    private static GridBagConstraints labelConstraints(int x, int y)
    {
        return new GridBagConstraints(x, y, 1, 1, x, 0, GridBagConstraints.WEST,
            x == 0 ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL,
            new Insets(2, 0, 2, 8), 0, 0);
    }

    private static GridBagConstraints wide(int row)
    {
        GridBagConstraints constraints = labelConstraints(1, row);
        constraints.insets = new Insets(2, 0, 2, 0);
        return constraints;
    }

    private String formatLength(double distance)
    {
        return this.preferences.getLengthUnit().getFormatWithUnit().format((float) distance);
    }

    /**
     * Multiplies by 10000 to turn square meters into square centimeters before formatting; for
     * example, 12.5 becomes 125000.
     */
    private String formatArea(double squareMeters)
    {
        return this.preferences.getLengthUnit().getAreaFormatWithUnit()
            .format((float) (squareMeters * 10000));
    }

    /**
     * Combines the localized direction of the span's direction vector with its formatted interior
     * length.
     */
    private String getSpanName(WallFaceSpan value)
    {
        return text("spanName", text("direction." + getDirection(value.dirX, value.dirY)),
            formatLength(value.interior));
    }

    /**
     * Takes the dominant axis, and ties go to the vertical branch. For example, (0.6, -0.8) gives
     * TOP and (1, 1) gives BOTTOM.
     */
    private static String getDirection(double directionX, double directionY)
    {
        if (Math.abs(directionX) > Math.abs(directionY))
        {
            return directionX > 0 ? "RIGHT" : "LEFT";
        }
        return directionY > 0 ? "BOTTOM" : "TOP";
    }

    /**
     * Recomputes the current measurement, the side labels, the proposal, the preview, the effects
     * text and the apply button from the widgets' state.
     */
    private void refresh(Object source)
    {
        // Only the span combo changes the span; other sources keep the current one.
        if (source == this.spanComboBox)
        {
            this.span = (WallFaceSpan) this.spanComboBox.getSelectedItem();
        }
        Reference reference = (Reference) this.referenceComboBox.getSelectedItem();
        double current = this.span.getLength(reference);
        this.currentLabel.setText(formatLength(current));
        // The wall side is labeled with the direction opposite to the span's vector, and the
        // opposite side with the span's own direction.
        this.wallRadioButton.setText(text("sideWall",
            text("direction." + getDirection(-this.span.dirX, -this.span.dirY))));
        this.oppositeRadioButton.setText(text("sideOpposite",
            text("direction." + getDirection(this.span.dirX, this.span.dirY))));
        // When the span or reference changes, the spinner restarts from the actual measurement
        // rather than keeping a length typed for another reference.
        if (source == this.spanComboBox || source == this.referenceComboBox)
        {
            this.lengthModel.setLength((float) current);
        }
        Float desired = this.lengthModel.getLength();
        // If there is no length, refresh stops here and the previous proposal, preview and button
        // state stay as they were.
        if (desired == null)
        {
            return;
        }

        this.proposal = this.controller.proposeWallFaceAdjustment(this.span, reference,
            this.oppositeRadioButton.isSelected(), desired);
        this.preview.setProposal(this.proposal);
        this.effectsLabel.setText(getEffectsText());

        // Uses a tolerance of 0.001 length units. For example, a desired 250.0004 against a
        // current 250 counts as unchanged and keeps apply disabled.
        boolean changed = Math.abs(desired - current) >= 0.001;
        this.applyButton.setEnabled(this.proposal.isValid() && changed);
        // When there are conflicts, the button reads "apply anyway" but stays enabled as long as
        // the proposal is valid.
        this.applyButton.setText(text(this.proposal.conflicts.isEmpty()
            ? "apply" : "applyAnyway"));

        // Repacks only a dialog that is showing, so a longer effects text can resize it; during
        // construction there is no dialog yet.
        JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (dialog != null && dialog.isShowing())
        {
            dialog.pack();
        }
    }

    /**
     * Builds HTML with a fixed 380px body width so the JLabel wraps it. An invalid proposal yields
     * only the bold refusal message, filled with refusalItem or an empty string.
     */
    private String getEffectsText()
    {
        StringBuilder text = new StringBuilder("<html><body style='width:380px'>");
        Proposal value = this.proposal;
        if (!value.isValid())
        {
            String item = value.refusalItem != null ? value.refusalItem : "";
            text.append("<b>").append(text("refusal." + value.refusal, item)).append("</b>");
            return text.append("</body></html>").toString();
        }

        // Writes one line per environment; an unnamed one is labeled as either the adjusted or the
        // neighboring environment.
        for (Environment environment : value.environments)
        {
            String name = environment.name != null ? environment.name
                : text(environment.adjusted ? "environment.adjusted" : "environment.neighbor");
            // A NaN lengthBefore drops the length part and its separator dot.
            String length = Double.isNaN(environment.lengthBefore) ? ""
                : text("effect.length", formatLength(environment.lengthBefore),
                    formatLength(environment.lengthAfter));
            // Areas appear only for closed environments whose after-area is known; otherwise the
            // not-closed text is shown.
            String area = environment.isClosed() && !Double.isNaN(environment.areaAfter)
                ? text("effect.area", formatArea(environment.areaBefore),
                    formatArea(environment.areaAfter))
                : text("effect.notClosed");
            text.append(name).append(": ").append(length).append(length.length() > 0 ? " · " : "")
                .append(area).append("<br>");
        }
        // Gives counts of moved walls, dependent walls and openings, then the legend, bold
        // conflicts and plain notes.
        text.append(text("effect.walls", value.movedWalls.size(), value.dependentWalls,
            value.openings.size())).append("<br>");
        text.append(text("legend")).append("<br>");
        for (Finding finding : value.conflicts)
        {
            text.append("<b>").append(text("conflict." + finding.kind, finding.item))
                .append("</b><br>");
        }
        for (Finding finding : value.notes)
        {
            text.append(text("note." + finding.kind,
                finding.item != null ? finding.item : "")).append("<br>");
        }
        return text.append("</body></html>").toString();
    }

    public Proposal getProposal()
    {
        return this.proposal;
    }

    public void setLength(float length)
    {
        this.lengthModel.setLength(length);
    }

    /**
     * setSelected fires no action event, so refresh must be called explicitly to rebuild the
     * proposal for the new side.
     */
    public void setOppositeMoved(boolean oppositeMoved)
    {
        (oppositeMoved ? this.oppositeRadioButton : this.wallRadioButton).setSelected(true);
        refresh(null);
    }

    public JButton getApplyButton()
    {
        return this.applyButton;
    }

    public JButton getCancelButton()
    {
        return this.cancelButton;
    }

    public void showDialog(JComponent parentComponent)
    {
        // The panel's own buttons become the option pane's options, with apply as the initial
        // value.
        final JDialog dialog = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION, null, new Object[] {this.applyButton, this.cancelButton},
            this.applyButton).createDialog(SwingUtilities.getWindowAncestor(parentComponent),
                text("title"));
        // Document modality makes setVisible block until a button disposes the dialog, so the code
        // after it runs once the dialog is closed.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setResizable(true);
        this.applyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                applied = true;
                dialog.dispose();
            }
        });
        this.cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                dialog.dispose();
            }
        });
        dialog.pack();
        dialog.setVisible(true);
        // Closing the window without pressing apply leaves applied false, so nothing is sent to
        // the controller.
        if (this.applied && this.proposal.isValid())
        {
            this.controller.applyWallFaceAdjustment(this.proposal);
        }
    }

    /**
     * Draws the proposal in plan coordinates, scaled and centered to fit the component; it keeps
     * only a reference to the last proposal.
     */
    private static final class PreviewComponent extends JComponent
    {
        /**
         * MARGIN pads the span's bounds, and REACH is the extra distance beyond that within which
         * wall points widen the view.
         */
        private static final float MARGIN = 120f;
        private static final float REACH = 500f;
        private Proposal proposal;

        PreviewComponent()
        {
            setPreferredSize(new Dimension(420, 230));
            setBorder(BorderFactory.createEtchedBorder());
            setOpaque(true);
        }

        void setProposal(Proposal proposal)
        {
            this.proposal = proposal;
            repaint();
        }

        /**
         * Builds a closed polygon from the points, which must hold at least one entry because the
         * first is read unconditionally.
         */
        private static GeneralPath path(float [][] points)
        {
            GeneralPath path = new GeneralPath();
            path.moveTo(points[0][0], points[0][1]);
            for (int i = 1; i < points.length; i++)
            {
                path.lineTo(points[i][0], points[i][1]);
            }
            path.closePath();
            return path;
        }

        @Override
        protected void paintComponent(Graphics graphics)
        {
            // Takes colors from the current look and feel, falling back to fixed colors when a key
            // is absent.
            Color background = UIManager.getColor("TextField.background");
            Color foreground = UIManager.getColor("Label.foreground");
            Color accent = UIManager.getColor("Component.accentColor");
            if (background == null)
            {
                background = Color.WHITE;
            }
            if (foreground == null)
            {
                foreground = Color.BLACK;
            }
            if (accent == null)
            {
                accent = new Color(0, 110, 200);
            }

            graphics.setColor(background);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            Proposal value = this.proposal;
            // Without a proposal or walls to draw, only the background is painted.
            if (value == null || value.wallsAfter.isEmpty())
            {
                return;
            }

            // Draws on a copy so the clip, transform and strokes do not carry over to the border
            // painting; the copy is disposed at the end.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle2D bounds = new Rectangle2D.Float(value.span.pointOnWall[0],
                value.span.pointOnWall[1], 0, 0);
            bounds.add(value.span.pointOnOpposite[0], value.span.pointOnOpposite[1]);
            if (value.pointB != null)
            {
                bounds.add(value.pointB[0], value.pointB[1]);
            }
            // Frame the adjusted span with a margin, then extend the view to the wall points
            // lying within reach of it
            bounds.setRect(bounds.getX() - MARGIN, bounds.getY() - MARGIN,
                bounds.getWidth() + 2 * MARGIN, bounds.getHeight() + 2 * MARGIN);
            // For example, a span from (0,0) to (300,0) gives bounds of x -120..420 and y
            // -120..120, and a reach of x -620..920 and y -620..620.
            Rectangle2D reach = new Rectangle2D.Double(bounds.getX() - REACH,
                bounds.getY() - REACH, bounds.getWidth() + 2 * REACH, bounds.getHeight() + 2 * REACH);
            Rectangle2D focus = (Rectangle2D) bounds.clone();
            for (Wall wall : value.wallsAfter)
            {
                for (float [] point : wall.getPoints(false))
                {
                    if (reach.contains(point[0], point[1]))
                    {
                        focus.add(point[0], point[1]);
                    }
                }
            }
            // Adds 20 units of padding, then fits within the component minus 12 pixels. For
            // example, a 600×300 focus in a 420×230 component gives min(408/600, 218/300) = 0.68.
            focus.setRect(focus.getX() - 20, focus.getY() - 20,
                focus.getWidth() + 40, focus.getHeight() + 40);
            double scale = Math.min((getWidth() - 12) / focus.getWidth(),
                (getHeight() - 12) / focus.getHeight());
            AffineTransform transform = new AffineTransform();
            // Moves the focus center to the component center at that scale.
            transform.translate(getWidth() / 2d, getHeight() / 2d);
            transform.scale(scale, scale);
            transform.translate(-focus.getCenterX(), -focus.getCenterY());
            graphics2D.clip(new Rectangle2D.Float(2, 2, getWidth() - 4, getHeight() - 4));
            graphics2D.transform(transform);
            // A width of 1/scale keeps lines about one pixel wide on screen, and the dashes about
            // 4 pixels on and 3 off.
            float stroke = (float) (1d / scale);
            BasicStroke strokeStyle = new BasicStroke(stroke);
            BasicStroke dashed = new BasicStroke(stroke, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10f, new float [] {4 * stroke, 3 * stroke}, 0f);
            // Walls are filled with the foreground color at alpha 90 out of 255.
            Color fill = new Color(foreground.getRed(), foreground.getGreen(),
                foreground.getBlue(), 90);

            List<float [][]> after = new ArrayList<float [][]>();
            List<float [][]> before = new ArrayList<float [][]>();
            List<Wall> source = new ArrayList<Wall>(value.walls.keySet());
            // wallsAfter and wallsBefore are read as parallel lists with the same index.
            for (int i = 0; i < value.wallsAfter.size(); i++)
            {
                Wall moved = value.wallsAfter.get(i);
                graphics2D.setColor(fill);
                graphics2D.fill(path(moved.getPoints(false)));
                graphics2D.setColor(foreground);
                graphics2D.setStroke(strokeStyle);
                graphics2D.draw(path(moved.getPoints(false)));

                Wall original = value.wallsBefore.get(i);
                // For each wall whose endpoints changed, its old outline is queued for dashing.
                // Its new shape is queued for the accent fill only if a moved wall among the map
                // keys has the same id.
                if (!samePlace(original, moved))
                {
                    before.add(original.getPoints(false));
                    for (Wall current : source)
                    {
                        if (value.movedWalls.contains(current)
                            && current.getId().equals(original.getId()))
                        {
                            after.add(moved.getPoints(false));
                        }
                    }
                }
            }

            // The accent fills go over the gray walls, then the dashed old outlines are drawn on
            // top.
            graphics2D.setColor(accent);
            for (float[][] current : after)
            {
                graphics2D.fill(path(current));
            }
            graphics2D.setStroke(dashed);
            for (float[][] previous : before)
            {
                graphics2D.draw(path(previous));
            }

            graphics2D.setStroke(strokeStyle);
            for (HomePieceOfFurniture furniture : value.furnitureAfter)
            {
                // Doors and windows are filled with the background to knock out the wall under
                // them before being outlined.
                if (furniture.isDoorOrWindow())
                {
                    graphics2D.setColor(background);
                    graphics2D.fill(path(furniture.getPoints()));
                }
                graphics2D.setColor(foreground);
                graphics2D.draw(path(furniture.getPoints()));
            }
            // The measured segment is drawn in the accent color at 1.5 times the stroke width,
            // only for a valid proposal with a pointA.
            if (value.isValid() && value.pointA != null)
            {
                graphics2D.setStroke(new BasicStroke(stroke * 1.5f));
                graphics2D.setColor(accent);
                graphics2D.draw(new Line2D.Float(value.pointA[0], value.pointA[1],
                    value.pointB[0], value.pointB[1]));
            }
            graphics2D.dispose();
        }

        /**
         * Compares the endpoints with exact float equality.
         */
        private static boolean samePlace(Wall first, Wall second)
        {
            return first.getXStart() == second.getXStart()
                && first.getYStart() == second.getYStart()
                && first.getXEnd() == second.getXEnd()
                && first.getYEnd() == second.getYEnd();
        }
    }
}

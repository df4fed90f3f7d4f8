/*
 * Each modify method picks the selected items of one kind, builds text fields through field(),
 * which fills in the value all items share and stores that text as a client property, then shows
 * them through showDialog. On OK, changedText and number turn each field into null when it was
 * left empty or unchanged, or into the typed text or number, and the matching PlanController
 * method gets those values. A false answer from the controller shows the refusal message; a text
 * that doesn't parse shows the invalid number message with that text.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.viewcontroller.PlanController;

/**
 * The dialogs modifying the selected walls, rooms, pieces, polylines, dimension lines or labels:
 * a grid of labels and fields in an option pane. The values apply to every selected item of the
 * kind; a field left empty or unchanged keeps the value of each item.
 */
final class ModifyItemsDialog {
  /**
   * Client property key under which field() stores the text a field starts with, so changedText
   * can tell an untouched field from an edited one.
   */
  private static final String INITIAL_TEXT = "zavia.initialText";

  private final HomePane        pane;
  private final UserPreferences preferences;
  private final PlanController  plan;
  /**
   * Formats and unit name are read once from the preferences here, so a unit change made later
   * isn't seen by this instance.
   */
  private final Format          lengthFormat;
  private final Format          angleFormat;
  private final String          unit;

  ModifyItemsDialog(HomePane pane, UserPreferences preferences, PlanController plan) {
    this.pane = pane;
    this.preferences = preferences;
    this.plan = plan;
    this.lengthFormat = preferences.getLengthUnit().getFormat();
    // Angles use the pattern "0.#" with the decimal separator of the pt-BR locale, a comma, so
    // 12.5 degrees shows as "12,5" and is parsed that way.
    this.angleFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(new Locale("pt", "BR")));
    this.unit = preferences.getLengthUnit().getName();
  }

  private String text(String key, Object ... args) {
    return this.preferences.getLocalizedString(HomePane.class, key, args);
  }

  /**
   * Keeps the items of the home's current selection that are of the given class, through
   * Home.getSubList.
   */
  private <T> List<T> selected(Class<T> type) {
    return Home.getSubList(this.plan.getHome().getSelectedItems(), type);
  }

  /**
   * Opens the dialog of the thickness and height of the selected walls.
   */
  void modifyWalls() {
    // Walls without a height of their own show the home's wall height, so they share one value
    // with walls set to that same height.
    final float wallHeight = this.plan.getHome().getWallHeight();
    List<Wall> walls = selected(Wall.class);
    JTextField thickness = field(walls, wall -> wall.getThickness(), this.lengthFormat);
    JTextField height = field(walls, wall -> wall.getHeight() != null ? wall.getHeight() : wallHeight,
        this.lengthFormat);
    // The && stops an empty selection before showDialog, so nothing opens for it.
    if (!walls.isEmpty() && showDialog("modify.wallsTitle", text("modify.thickness", this.unit), thickness,
          text("modify.height", this.unit), height)) {
      try {
        // refuseIfFalse shows the refusal message when the controller answers false.
        refuseIfFalse(this.plan.modifySelectedWalls(number(thickness, this.lengthFormat),
            number(height, this.lengthFormat)));
      } catch (ParseException ex) {
        // The message of the ParseException is the typed text (see number), so the error names
        // what couldn't be read.
        this.pane.showError(text("modify.invalidNumber", ex.getMessage()));
      }
    }
  }

  /**
   * Opens the dialog of the name and area visibility of the selected rooms.
   */
  void modifyRooms() {
    List<Room> rooms = selected(Room.class);
    JTextField name = field(rooms, room -> room.getName(), null);
    // The box starts checked only when every selected room shows its area; a single hidden area
    // among them makes it start unchecked.
    boolean areaVisible = true;
    for (Room room : rooms) {
      areaVisible &= room.isAreaVisible();
    }
    JCheckBox area = new JCheckBox("", areaVisible);
    if (!rooms.isEmpty() && showDialog("modify.roomsTitle", text("modify.name"), name,
          text("modify.areaVisible"), area)) {
      // Visibility is sent only when the box was toggled, else null so each room keeps its own.
      this.plan.modifySelectedRooms(changedText(name),
          area.isSelected() != areaVisible ? Boolean.valueOf(area.isSelected()) : null);
    }
  }

  /**
   * Opens the dialog of the name, sizes, elevation and angle of the selected pieces.
   */
  void modifyFurniture() {
    List<HomePieceOfFurniture> furniture = selected(HomePieceOfFurniture.class);
    JTextField name = field(furniture, piece -> piece.getName(), null);
    JTextField width = field(furniture, piece -> piece.getWidth(), this.lengthFormat);
    JTextField depth = field(furniture, piece -> piece.getDepth(), this.lengthFormat);
    JTextField height = field(furniture, piece -> piece.getHeight(), this.lengthFormat);
    JTextField elevation = field(furniture, piece -> piece.getElevation(), this.lengthFormat);
    // Angles are stored in radians but edited in degrees: 1.5708 rad shows as "90".
    JTextField angle = field(furniture, piece -> Math.toDegrees(piece.getAngle()), this.angleFormat);
    if (!furniture.isEmpty() && showDialog("modify.furnitureTitle", text("modify.name"), name,
          text("modify.width", this.unit), width, text("modify.depth", this.unit), depth,
          text("modify.height", this.unit), height, text("modify.elevation", this.unit), elevation,
          text("modify.angle"), angle)) {
      try {
        // Parsed apart so an untouched field stays null; only a typed value is converted to
        // radians.
        Float degrees = number(angle, this.angleFormat);
        refuseIfFalse(this.plan.modifySelectedFurniture(changedText(name), number(width, this.lengthFormat),
            number(depth, this.lengthFormat), number(height, this.lengthFormat),
            number(elevation, this.lengthFormat), degrees != null ? (float)Math.toRadians(degrees) : null));
      } catch (ParseException ex) {
        this.pane.showError(text("modify.invalidNumber", ex.getMessage()));
      }
    }
  }

  /**
   * Opens the dialog of the thickness and color of the selected polylines.
   */
  void modifyPolylines() {
    List<Polyline> polylines = selected(Polyline.class);
    JTextField thickness = field(polylines, polyline -> polyline.getThickness(), this.lengthFormat);
    // The first polyline's color stays only when every polyline has it; otherwise it is null, the
    // button gets no icon and the chooser opens with no preset color.
    Integer initialColor = polylines.isEmpty() ? null : polylines.get(0).getColor();
    for (Polyline polyline : polylines) {
      if (!Objects.equals(initialColor, polyline.getColor())) {
        initialColor = null;
      }
    }
    // One-element array so the listener lambda can replace the color, since locals captured by a
    // lambda must be effectively final.
    final Integer [] color = {initialColor};
    final JButton colorButton = new JButton(text("modify.chooseColor"), colorIcon(initialColor));
    colorButton.addActionListener(ev -> {
        Color chosen = JColorChooser.showDialog(colorButton, text("modify.color"),
            color [0] != null ? new Color(color [0]) : null);
        if (chosen != null) {
          // The mask drops the alpha byte and keeps 24-bit RGB: opaque red 0xFFFF0000 becomes
          // 0xFF0000.
          color [0] = chosen.getRGB() & 0xFFFFFF;
          colorButton.setIcon(colorIcon(color [0]));
        }
      });
    if (!polylines.isEmpty() && showDialog("modify.polylinesTitle", text("modify.thickness", this.unit), thickness,
          text("modify.color"), colorButton)) {
      try {
        // The color is sent only when it differs from the initial one; picking the same color
        // again sends null.
        refuseIfFalse(this.plan.modifySelectedPolylines(number(thickness, this.lengthFormat),
            Objects.equals(color [0], initialColor) ? null : color [0]));
      } catch (ParseException ex) {
        this.pane.showError(text("modify.invalidNumber", ex.getMessage()));
      }
    }
  }

  /**
   * Opens the dialog of the offset of the selected dimension lines.
   */
  void modifyDimensionLines() {
    List<DimensionLine> dimensionLines = selected(DimensionLine.class);
    JTextField offset = field(dimensionLines, dimensionLine -> dimensionLine.getOffset(), this.lengthFormat);
    if (!dimensionLines.isEmpty() && showDialog("modify.dimensionLinesTitle",
          text("modify.offset", this.unit), offset)) {
      try {
        // An empty or unchanged field calls nothing; no refusal is checked for dimension lines.
        Float value = number(offset, this.lengthFormat);
        if (value != null) {
          this.plan.modifySelectedDimensionLines(value);
        }
      } catch (ParseException ex) {
        this.pane.showError(text("modify.invalidNumber", ex.getMessage()));
      }
    }
  }

  /**
   * Opens the dialog of the text of the selected labels.
   */
  void modifyLabels() {
    List<Label> labels = selected(Label.class);
    JTextField labelText = field(labels, label -> label.getText(), null);
    // changedText returns null for an empty or unchanged text, and then the labels are left alone.
    if (!labels.isEmpty() && showDialog("modify.labelsTitle", text("modify.text"), labelText)
        && changedText(labelText) != null) {
      this.plan.modifySelectedLabels(changedText(labelText));
    }
  }

  /**
   * Returns a field showing the value shared by the items, or empty when their values differ.
   */
  private static <T> JTextField field(List<T> items, Function<T, Object> property, Format format) {
    // Any item that differs sets the value to null, and it stays null for the rest: widths 80, 80
    // and 90 give an empty field, as does an empty list.
    Object value = items.isEmpty() ? null : property.apply(items.get(0));
    for (T item : items) {
      if (!Objects.equals(value, property.apply(item))) {
        value = null;
      }
    }
    // Without a format the value's toString is shown, as for names.
    String text = value == null ? "" : (format != null ? format.format(value) : value.toString());
    JTextField field = new JTextField(text, 12);
    // The exact text shown is kept, so changedText compares the final text with it.
    field.putClientProperty(INITIAL_TEXT, text);
    return field;
  }

  /**
   * Returns the text of a field, or <code>null</code> when it is empty or unchanged.
   */
  private static String changedText(JTextField field) {
    String text = field.getText().trim();
    // The trimmed text is returned, but the untrimmed text is what gets compared with the initial
    // one.
    return text.length() == 0 || field.getText().equals(field.getClientProperty(INITIAL_TEXT)) ? null : text;
  }

  /**
   * Returns the number typed in a field, or <code>null</code> when it is empty or unchanged.
   */
  private static Float number(JTextField field, Format format) throws ParseException {
    String text = changedText(field);
    if (text == null) {
      return null;
    }
    // A ParsePosition exposes trailing text: "12x" parses 12 but stops at index 2, below the
    // length 3, so it is refused.
    ParsePosition position = new ParsePosition(0);
    Object value = format.parseObject(text, position);
    if (!(value instanceof Number) || position.getIndex() < text.length()) {
      // The exception's message is the typed text and its offset the index where parsing stopped.
      throw new ParseException(text, position.getIndex());
    }
    // Whatever Number the format returns becomes a Float.
    return ((Number)value).floatValue();
  }

  private void refuseIfFalse(boolean applied) {
    if (!applied) {
      this.pane.showError(text("modify.sizeRefused"));
    }
  }

  /**
   * Shows the given labels and fields in a grid, and returns <code>true</code> when the user accepts.
   */
  private boolean showDialog(String titleKey, Object ... labelsAndFields) {
    // Any number of rows in two columns with 6-pixel gaps; the arguments alternate a label text
    // and the component beside it.
    JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
    for (int i = 0; i < labelsAndFields.length; i += 2) {
      panel.add(new JLabel((String)labelsAndFields [i]));
      panel.add((Component)labelsAndFields [i + 1]);
    }
    // Only the OK button returns true; Cancel or closing the window returns false.
    return JOptionPane.showConfirmDialog(this.pane, panel, text(titleKey), JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /**
   * Returns a square of the given RGB color, or <code>null</code>.
   */
  private static Icon colorIcon(final Integer color) {
    // A null color gives no icon, so the button shows its text alone.
    return color == null ? null : new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
          g.setColor(new Color(color));
          // A 16-pixel square of the color; the gray border uses 15 because drawRect covers width
          // + 1 pixels.
          g.fillRect(x, y, 16, 16);
          g.setColor(Color.GRAY);
          g.drawRect(x, y, 15, 15);
        }

        public int getIconWidth() {
          return 16;
        }

        public int getIconHeight() {
          return 16;
        }
      };
  }
}

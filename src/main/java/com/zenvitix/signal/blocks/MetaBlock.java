/*
 * Relabels a signal's metadata without changing its samples. The tag, description, quantity, unit
 * and sample-hold setting can each be set or left null. A null field keeps the input signal's own
 * value, and a set field replaces it in `process`. Non-signal data passes through untouched. The
 * nullable fields drive every other part: the tooltip lists them, the icon marks them with
 * letters, and the edit panel pairs each one with a checkbox. Both XML and stream persistence
 * encode the unset state explicitly, so a field can be told apart from a false or empty value.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Annotation;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MetaBlock extends Block {

  static final long serialVersionUID = 2212L;
  private String tag;
  private String name;
  private Signal.Quantity quantity;
  private Signal.Unit unit;
  /**
   * A `Boolean` object rather than a primitive, because null means "keep the input's setting",
   * unlike true or false.
   */
  private Boolean sampleHold;

  public MetaBlock() {
    this(null, null, null, null, null);
  }

  MetaBlock(final String tag, final String name,
      final Signal.Quantity quantity, final Signal.Unit unit,
      final Boolean sampleHold) {
    super(new Rectangle(new Dimension(75, 60)));
    this.tag = tag;
    this.name = name;
    this.quantity = quantity;
    this.unit = unit;
    this.sampleHold = sampleHold;
    // The only port is the single input at the middle of the left edge.
    PORTS.add(new Port("1", new Point(0, 30)));
  }

  MetaBlock(final Element element) {
    // Any missing attribute becomes null, which means unset. The description is stored under the
    // attribute name "description". The quantity and unit are looked up by enum constant name
    // through `valueOf`, which throws `IllegalArgumentException` for an unknown name.
    this(
        element.hasAttributeNS(null, "tag") ?
            element.getAttributeNS(null, "tag") :
            null,
        element.hasAttributeNS(null, "description") ?
            element.getAttributeNS(null, "description") :
            null,
        element.hasAttributeNS(null, "quantity") ?
            Signal.Quantity.valueOf(
                element.getAttributeNS(null, "quantity")) :
            null,
        element.hasAttributeNS(null, "unit") ?
            Signal.Unit.valueOf(element.getAttributeNS(null, "unit")) :
            null,
        element.hasAttributeNS(null, "sample-hold") ?
            Boolean.parseBoolean(
                element.getAttributeNS(null, "sample-hold")) :
            null);
    ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
    setLocation(element);
  }

  @Override
  Block copy(final int id) {
    // The copy shares the same field values and gets the caller's id; the constructor adds its
    // port again.
    final MetaBlock out = new MetaBlock(tag, name, quantity, unit, sampleHold);
    out.ID = id;
    return out;
  }

  @Override
  void firePortEvent(final Port p) {
  }

  @Override
  String getElementName() {
    return "meta-block";
  }

  @Override
  public String getToolTipText() {
    // A failure or warning status shows the inherited message instead of the metadata summary.
    switch (status) {
      case FAILURE:
      case WARNING:
        return super.getToolTipText();
      default:
        String out = "Assign";
        if (tag != null)
          out += ", tag: '" + tag + "'";
        if (name != null)
          out += ", description: '" + name + "'";
        if (quantity != null)
          out += ", quantity: " + quantity.toString();
        if (unit != null)
          out += ", unit: " + unit.LABEL;
        if (sampleHold != null)
          out += ", sample-hold: " + sampleHold;
        // Every set field is appended as ", key: value", so the first comma is always the one
        // after "Assign", and removing it leaves "Assign tag: ..." style text. With no fields set
        // the result is just "Assign".
        return out.replaceFirst(",", "");
    }
  }

  @Override
  Element makeElement(final Document dom) {
    final Element out = dom.createElementNS("http://www.signal-lab.example/ns/2009/SignalLib", getElementName());
    out.setAttributeNS(null, "id", Integer.toString(ID));
    out.setIdAttributeNS(null, "id", true);
    // Only set fields are written, which matches the `hasAttributeNS` checks in the `Element`
    // constructor. Quantity and unit use `name()`, so that `valueOf` can read them back.
    if (quantity != null)
      out.setAttributeNS(null, "quantity", quantity.name());
    if (unit != null)
      out.setAttributeNS(null, "unit", unit.name());
    if (tag != null)
      out.setAttributeNS(null, "tag", tag);
    if (name != null)
      out.setAttributeNS(null, "description", name);
    if (sampleHold != null)
      out.setAttributeNS(null, "sample-hold", sampleHold.toString());
    out.appendChild(makeBoundsElement(dom));
    return out;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    super.paintIcon(c, g, x, y);
    final Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(c.getForeground());
    g2.setRenderingHints(Skin.RENDERING_HINTS);
    // draw text character
    final FontRenderContext frc = g2.getFontRenderContext();
    final String T = "Meta";
    final Rectangle BOUNDS = getBounds();
    // "Meta" is drawn at twice the default font size, centred on the block, with the ascent scaled
    // down to sit the word slightly below the middle.
    TextLayout textLayout = new TextLayout(T,
        new Font(Font.DIALOG, Font.PLAIN, DEFAULT_FONT_SIZE * 2), frc);
    textLayout.draw(g2, getCenterX() - textLayout.getVisibleAdvance() / 2.0f,
        getCenterY() + textLayout.getAscent() / 2.5f);
    // Six x positions split the width into five equal cells. For the default 75-pixel width they
    // are 0, 15, 30, 45, 60 and 75.
    final int[] xPoint = new int[]{x, x + BOUNDS.width / 5,
        x + BOUNDS.width * 2 / 5, x + BOUNDS.width * 3 / 5,
        x + BOUNDS.width * 4 / 5, x + BOUNDS.width};
    // The cell strip fills the bottom quarter, from 3/4 of the height down to the bottom edge.
    final int[] yPoint = new int[]{y + BOUNDS.height * 3 / 4, y + BOUNDS.height};
    g2.setStroke(STROKES[0]);
    g2.drawLine(xPoint[0], yPoint[0], xPoint[5], yPoint[0]);
    g2.drawLine(xPoint[1], yPoint[0], xPoint[1], yPoint[1]);
    g2.drawLine(xPoint[2], yPoint[0], xPoint[2], yPoint[1]);
    g2.drawLine(xPoint[3], yPoint[0], xPoint[3], yPoint[1]);
    g2.drawLine(xPoint[4], yPoint[0], xPoint[4], yPoint[1]);
    g2.setFont(font);
    // Each set field puts one letter in its own cell, in this order: T for tag, D for description,
    // Q for quantity, U for unit and H for sample-hold.
    if (tag != null) {
      textLayout = new TextLayout("T", font, frc);
      textLayout.draw(g2, (xPoint[0] + xPoint[1]) / 2 - textLayout.getVisibleAdvance() / 2.0f,
          yPoint[0] + textLayout.getAscent());
    }
    if (name != null) {
      textLayout = new TextLayout("D", font, frc);
      textLayout.draw(g2, (xPoint[1] + xPoint[2]) / 2 - textLayout.getVisibleAdvance() / 2.0f,
          yPoint[0] + textLayout.getAscent());
    }
    if (quantity != null) {
      textLayout = new TextLayout("Q", font, frc);
      textLayout.draw(g2, (xPoint[2] + xPoint[3]) / 2 - textLayout.getVisibleAdvance() / 2.0f,
          yPoint[0] + textLayout.getAscent());
    }
    if (unit != null) {
      textLayout = new TextLayout("U", font, frc);
      textLayout.draw(g2, (xPoint[3] + xPoint[4]) / 2 - textLayout.getVisibleAdvance() / 2.0f,
          yPoint[0] + textLayout.getAscent());
    }
    if (sampleHold != null) {
      textLayout = new TextLayout("H", font, frc);
      textLayout.draw(g2, (xPoint[4] + xPoint[5]) / 2 - textLayout.getVisibleAdvance() / 2.0f,
          yPoint[0] + textLayout.getAscent());
    }
    g2.dispose();
  }

  @Override
  void populateEditPanel(final JPanel panel) {
    final JTextField tagField = new JTextField(tag, 20);
    final JTextField nameField = new JTextField(name, 20);
    final JCheckBox tagCB = new JCheckBox("tag", tag != null);
    final JCheckBox nameCB = new JCheckBox("description", name != null);
    final JCheckBox qtyCB = new JCheckBox("quantity", quantity != null);
    final JCheckBox unitCB = new JCheckBox("unit", unit != null);
    final JCheckBox sampleHoldCB = new JCheckBox("sample-hold", sampleHold != null);
    // Lists every quantity, but the unit list below is filled only from the current quantity's
    // units. When no quantity is set it starts empty.
    final JComboBox<Signal.Quantity> qtyCO = new JComboBox<>(
        Signal.Quantity.values()
    );
    qtyCO.setMaximumRowCount(20);
    EnumSet<Signal.Unit> units = EnumSet.noneOf(Signal.Unit.class);
    Signal.Unit[] arr = new Signal.Unit[0];
    if (quantity != null) {
      qtyCO.setSelectedItem(quantity);
      units = quantity.getUnits();
      arr = units.toArray(arr);
    }
    final JComboBox<Signal.Unit> unitCO = new JComboBox<>(arr);
    // A stored unit is selected only if it belongs to the quantity's unit set; otherwise the unit
    // combo keeps its default selection.
    if (unit != null)
      if (units.contains(unit))
        unitCO.setSelectedItem(unit);

    final JComboBox<Boolean> sampleHoldCO = new JComboBox<>(new Boolean[]{true, false});
    // When `sampleHold` is null this leaves the combo without a selection. Its selected item is
    // then null, so a checked box would still store null.
    sampleHoldCO.setSelectedItem(sampleHold);

    // Shared by all checkboxes and combos and by the focus adapter. It dereferences its event, so
    // every caller must pass a real event, not null.
    final ActionListener listener = e -> {
      LOGGER.finest(e.toString());
      final Signal.Quantity selectedQuantity = (Signal.Quantity) qtyCO.getSelectedItem();
      final Signal.Unit selectedUnit = (Signal.Unit) unitCO.getSelectedItem();
      // A change of quantity refills the unit combo with that quantity's units. It reselects the
      // previous unit when the new list still contains it.
      if (e.getSource().equals(qtyCO)) {
        unitCO.setSelectedIndex(-1);
        unitCO.removeAllItems();
        for (final Signal.Unit unitItem : selectedQuantity.getUnits()) {
          unitCO.addItem(unitItem);
          if (unitItem.equals(selectedUnit))
            unitCO.setSelectedItem(unitItem);
        }
      }
      // Each checkbox decides whether its field is set to the widget's current value or cleared to
      // null, which means "keep the input's value".
      tag = tagCB.isSelected() ? tagField.getText() : null;
      name = nameCB.isSelected() ? nameField.getText() : null;
      quantity = qtyCB.isSelected() ? selectedQuantity : null;
      unit = unitCB.isSelected() ? (Signal.Unit) unitCO.getSelectedItem() : null;
      sampleHold = sampleHoldCB.isSelected() ? (Boolean) sampleHoldCO.getSelectedItem() : null;
      // fire model update
      fireEdit();
    };
    tagCB.addActionListener(listener);
    nameCB.addActionListener(listener);
    qtyCB.addActionListener(listener);
    qtyCO.addActionListener(listener);
    unitCB.addActionListener(listener);
    unitCO.addActionListener(listener);
    sampleHoldCB.addActionListener(listener);
    sampleHoldCO.addActionListener(listener);
    final FocusAdapter focusAdapter = new FocusAdapter() {
      @Override
      public void focusLost(final FocusEvent e) {
        // Builds an event whose source is the text field, so losing focus commits the typed text
        // without refilling the unit list.
        listener.actionPerformed(new ActionEvent(e.getSource(),
                ActionEvent.ACTION_PERFORMED, "focusLost")
        );
      }
    };
    tagField.addFocusListener(focusAdapter);
    nameField.addFocusListener(focusAdapter);
    // components to panel
    panel.setBorder(Skin.getBorder("Assign Meta Data"));
    panel.setLayout(new GridBagLayout());
    panel.setOpaque(false);
    // layout
    final GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.insets = new Insets(0, 10, 0, 10);
    c.gridx = 0;
    c.gridy = 0;
    // tag
    panel.add(tagCB, c);
    // `REMAINDER` makes the widget fill the rest of the row; the next row resets `gridwidth` to 1
    // for its checkbox.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    panel.add(tagField, c);
    // description
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(nameCB, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    panel.add(nameField, c);
    // quantity
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(qtyCB, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    panel.add(qtyCO, c);
    // unit
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy++;
    panel.add(unitCB, c);
    c.gridx++;
    panel.add(unitCO, c);
    c.gridx++;
    // A third column on the unit row notes that changing the unit only relabels the signal and
    // does not rescale its values.
    panel.add(new JLabel("(no values conversion)"), c);
    // sample-hold
    c.gridx = 0;
    c.gridy++;
    panel.add(sampleHoldCB, c);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx++;
    panel.add(sampleHoldCO, c);
  }

  @Override
  Data process(final List<Data> input) {
    if (input == null || input.isEmpty())
      return null;
    final Data data = input.get(0);
    // Time points and values are copied as they are. Each metadata field falls back to the input's
    // own value when unset, and annotations are carried over one by one.
    if (data.containsSignal()) {
      final Signal signal = new Signal(
          data.SIGNAL.getTime(), data.SIGNAL.getValues(),
          quantity == null ? data.SIGNAL.getQuantity() : quantity,
          unit == null ? data.SIGNAL.getUnit() : unit,
          name == null ? data.SIGNAL.getName() : name,
          tag == null ? data.SIGNAL.getTag() : tag
          ).setSampleHold(
          sampleHold == null ? data.SIGNAL.isSampleHold() : sampleHold);
      for (final Annotation annotation : data.SIGNAL.getAnnotations())
        signal.addAnnotation(annotation);
      return new Data(signal);
    }
    // Scalars and any other non-signal data are returned as given.
    return data;
  }

  @Override
  public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // The read order must match `writeExternal`: a presence flag before each string, two ordinals
    // where -1 means unset, then a byte where -1 means unset, 0 means false and positive means
    // true.
    tag = in.readBoolean() ? in.readUTF() : null;
    name = in.readBoolean() ? in.readUTF() : null;
    int quantityIdx = in.readInt();
    int unitIdx = in.readInt();
    int sampleHolding = in.readByte();
    // Ordinals depend on enum declaration order, so reordering the constants of `Signal.Quantity`
    // or `Signal.Unit` changes how existing streams decode.
    quantity = quantityIdx < 0 ? null : Signal.Quantity.values()[quantityIdx];
    unit = unitIdx < 0 ? null : Signal.Unit.values()[unitIdx];
    sampleHold = sampleHolding < 0 ? null : sampleHolding > 0;
  }

  @Override
  public void writeExternal(final ObjectOutput out)
      throws IOException {
    super.writeExternal(out);
    // The strings are written only when set, after a boolean flag, because `writeUTF` cannot
    // encode null.
    final boolean tagSet = tag != null;
    final boolean nameSet = name != null;
    out.writeBoolean(tagSet);
    if (tagSet)
      out.writeUTF(tag);
    out.writeBoolean(nameSet);
    if (nameSet)
      out.writeUTF(name);
    out.writeInt(quantity == null ? -1 : quantity.ordinal());
    out.writeInt(unit == null ? -1 : unit.ordinal());
    // A tri-state byte keeps the difference between an unset value and false.
    out.writeByte(sampleHold == null ? -1 : sampleHold ? 1 : 0);
  }
}

/*
 * Converts the value on a single input port from one unit to a target unit. When a signal arrives,
 * process takes the source unit and quantity from that signal and returns a renamed, converted
 * copy. If no target is set or the target is not compatible, it returns nothing. A scalar is
 * converted using the stored source unit, and only when both units share their first quantity. The
 * edit panel and the painted icon both read the stored units. Units are saved by enum name in XML
 * and by ordinal, with -1 for null, in the object stream.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class UnitConversionBlock extends Block {

  static final long serialVersionUID = 2212L;

  /**
   * Set from the last signal input and cleared by a scalar input. When it is non-null, the source
   * combo is disabled. It is neither saved nor copied.
   */
  private Signal.Quantity sourceQuantity = null;

  private Signal.Unit sourceUnit;

  private Signal.Unit targetUnit;

  public UnitConversionBlock() {
    this(null, null);
  }

  UnitConversionBlock(Signal.Unit from, Signal.Unit to) {
    super(new Rectangle(new Dimension(60, 60)));

    sourceUnit = from;
    targetUnit = to;

    // The single input port sits halfway down the 60-pixel height.
    PORTS.add(new Port("1", new Point(0, 30)));
  }

  UnitConversionBlock(Element element) {
    // A missing attribute gives a null unit. An attribute that is not an enum name makes valueOf
    // throw.
    this(element.hasAttributeNS(null, "source-unit")
      ? Signal.Unit.valueOf(element.getAttributeNS(null, "source-unit"))
      : null, element.hasAttributeNS(null, "target-unit")
      ? Signal.Unit.valueOf(element.getAttributeNS(null, "target-unit")) : null);

    ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);

    setLocation(element);
  }

  @Override
  Block copy(int id) {
    UnitConversionBlock out = new UnitConversionBlock(sourceUnit, targetUnit);
    out.ID = id;
    return out;
  }

  @Override
  void firePortEvent(final Port port) {
  }

  @Override
  String getElementName() {
    return "unit-conversion-block";
  }

  @Override
  public String getToolTipText() {
    switch (status) {
      case FAILURE:
      case WARNING:
        return super.getToolTipText();
      default:
        // The conversion is described only when the block belongs to a diagram and has a target.
        // An unknown source is shown as an empty string.
        return blockDiagram == null || targetUnit == null
          ? "Unit Conversion"
          : "Convert: " + (sourceUnit == null ? "" : sourceUnit.LABEL)
          + " \u2192 " + targetUnit.LABEL;
    }
  }

  @Override
  Element makeElement(Document document) {
    Element out = document.createElementNS(
      "http://www.zenvitix.com/ns/2009/HumEngLib", getElementName());

    out.setAttributeNS(null, "id", Integer.toString(ID));
    out.setIdAttributeNS(null, "id", true);

    if (sourceUnit != null) {
      out.setAttributeNS(null, "source-unit", sourceUnit.name());
    }
    if (targetUnit != null) {
      out.setAttributeNS(null, "target-unit", targetUnit.name());
    }

    out.appendChild(makeBoundsElement(document));

    return out;
  }

  @Override
  public void paintIcon(final Component component, final Graphics graphics,
    final int x, final int y) {
    super.paintIcon(component, graphics, x, y);

    final Graphics2D g = (Graphics2D) graphics.create();
    FontRenderContext context = g.getFontRenderContext();
    g.setColor(component.getForeground());

    // Draws three centred lines, source, arrow and target, with "?" standing for an unset unit.
    // They start a third of the way down, and each line moves down by its ascent plus descent.
    final String[] labels = new String[]{sourceUnit == null ? "?"
      : sourceUnit.LABEL, "\u2192", targetUnit == null ? "?" : targetUnit.LABEL};
    final Rectangle bounds = getBounds();

    float level = y + bounds.height / 3f;
    for (String label : labels) {
      final TextLayout textLayout = new TextLayout(label, font, context);
      textLayout.draw(g, getCenterX() - textLayout.getVisibleAdvance() / 2f,
        level);
      level += textLayout.getAscent() + textLayout.getDescent();
    }

    g.dispose();
  }

  @Override
  void populateEditPanel(final JPanel panel) {
    Signal.Unit[] targetUnits = {};

    // The target list starts empty. It is filled only when a signal has supplied both quantity and
    // unit, and then holds that quantity's units with the source removed.
    if (sourceQuantity != null && sourceUnit != null) {
      final EnumSet<Signal.Unit> unitsSet = sourceQuantity.getUnits();
      for (Iterator<Signal.Unit> it = unitsSet.iterator(); it.hasNext();) {
        if (it.next().equals(sourceUnit)) {
          it.remove();
          break;
        }
      }
      targetUnits = unitsSet.toArray(targetUnits);
    }

    final JComboBox<Signal.Unit> sourceCombo = new JComboBox<>(
      Signal.Unit.values());
    final JComboBox<Signal.Unit> targetCombo = new JComboBox<>(targetUnits);

    sourceCombo.setEnabled(sourceQuantity == null);
    sourceCombo.setMaximumRowCount(20);
    if (sourceUnit != null) {
      sourceCombo.setSelectedItem(sourceUnit);
    }

    if (targetUnit != null) {
      targetCombo.setSelectedItem(targetUnit);
    }

    sourceCombo.addActionListener(event -> {
      sourceUnit = (Signal.Unit) sourceCombo.getSelectedItem();
      final Signal.Unit prevTargetUnit = targetUnit;
      // Changing the source clears the target. The target list is rebuilt from the new source's
      // first quantity, and the previous target is reselected if it is still offered.
      targetUnit = null;

      targetCombo.removeAllItems();
      targetCombo.setSelectedIndex(-1);

      for (Signal.Unit unit : sourceUnit.QUANTITIES[0].getUnits()) {
        if (!unit.equals(sourceUnit)) {
          targetCombo.addItem(unit);
          if (unit.equals(prevTargetUnit)) {
            targetCombo.setSelectedItem(prevTargetUnit);
          }
        }
      }

      fireEdit();
    });

    targetCombo.addActionListener(event -> {
      targetUnit = (Signal.Unit) targetCombo.getSelectedItem();
      fireEdit();
    });

    panel.setBorder(Skin.getBorder("Unit Conversion"));
    panel.setLayout(new GridBagLayout());
    panel.setOpaque(false);

    final GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BELOW_BASELINE_LEADING;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 10, 0, 10);
    c.gridx = 0;
    c.gridy = 0;

    panel.add(new JLabel("source unit"), c);
    c.gridx++;
    panel.add(sourceCombo, c);

    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("target unit"), c);
    c.gridx++;
    panel.add(targetCombo, c);
  }

  @Override
  Data process(List<Data> input) {
    // A missing or empty input yields no output and leaves the stored units unchanged.
    if (input == null || input.isEmpty()) {
      return null;
    }

    Data data = input.get(0);
    if (data.containsSignal()) {
      sourceUnit = data.SIGNAL.getUnit();
      sourceQuantity = data.SIGNAL.getQuantity();
      // An incompatible target is cleared rather than kept, so the user has to choose again.
      if (targetUnit == null || !data.SIGNAL.canConvertTo(targetUnit)) {
        targetUnit = null;
        return null;
      }

      Signal signal = data.SIGNAL.convertTo(targetUnit);
      signal.setName(String.format("%s (%s \u2192 %s)",
        data.SIGNAL.getName(), sourceUnit, targetUnit));
      return new Data(signal);
    } else if (data.containsScalar()) {
      // Clearing the quantity re-enables the source combo, because a scalar carries no unit of its
      // own.
      sourceQuantity = null;
      if (sourceUnit != null && targetUnit != null
        && sourceUnit.QUANTITIES[0].equals(targetUnit.QUANTITIES[0])) {
        return new Data(Signal.convert(data.SCALAR, sourceUnit, targetUnit));
      }
    }

    return null;
  }

  @Override
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    super.readExternal(in);

    // Ordinals index into Signal.Unit.values(), so stored streams depend on the declaration order
    // of the enum constants. A value of -1 means null.
    final int sourceIdx = in.readInt();
    final int targetIdx = in.readInt();
    sourceUnit = sourceIdx < 0 ? null : Signal.Unit.values()[sourceIdx];
    targetUnit = targetIdx < 0 ? null : Signal.Unit.values()[targetIdx];
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    out.writeInt(sourceUnit == null ? -1 : sourceUnit.ordinal());
    out.writeInt(targetUnit == null ? -1 : targetUnit.ordinal());
  }
}

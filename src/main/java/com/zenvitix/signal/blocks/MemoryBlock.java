/*
 * Models a memory element in the block diagram. It has a data input and an optional control input,
 * and it holds `output0` until a control value above 0.5 lets a new sample through. `process`
 * handles whole scalars or signals. `step` works one sample index at a time and writes into the
 * inherited `output` buffer. The two parameters, the initial output and the sample-hold flag, are
 * set in the edit panel. They are saved both as XML attributes and through `Externalizable`
 * streams, and each format's reader must match its writer.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MemoryBlock extends Block {

  static final long serialVersionUID = 2212L;
  /**
   * Value the block emits while nothing has been latched yet, and the constant it gives for a low
   * scalar control; it is also drawn as the icon label.
   */
  private double output0;
  /**
   * Passed to every signal this block builds, through `setSampleHold`.
   */
  private boolean sampleHold;

  public MemoryBlock() {
    this(0, true);
  }

  /**
   * Port "1" sits at the middle of the left edge and port "2" at the middle of the bottom edge of
   * the 60 by 60 box.
   */
  MemoryBlock(final double initialOutput, final boolean sampleHolding) {
    super(new Rectangle(new Dimension(60, 60)));
    sampleHold = sampleHolding;
    output0 = initialOutput;
    PORTS.add(new Port("1", new Point(0, 30)));
    PORTS.add(new Port("2", new Point(30, 60)));
  }

  /**
   * Reads the attributes that `makeElement` writes, under the same names; the id is parsed as a
   * base-10 integer.
   */
  MemoryBlock(final Element element) {
    this(Num.parseDouble(element.getAttributeNS(null, "initial-output")),
        Boolean.parseBoolean(element.getAttributeNS(null, "sample-hold")));
    ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
    setLocation(element);
  }

  @Override
  Block copy(final int id) {
    // Only the two parameters are carried over; the constructor recreates the ports, and the copy
    // gets the caller's id.
    final MemoryBlock out = new MemoryBlock(output0, sampleHold);
    out.ID = id;
    return out;
  }

  @Override
  void firePortEvent(final Port p) {
  }

  @Override
  String getElementName() {
    return "memory-block";
  }

  @Override
  public String getToolTipText() {
    // A failure or warning status shows the inherited text, so the problem message is not hidden
    // by the plain label.
    switch (status) {
      case FAILURE:
      case WARNING:
        return super.getToolTipText();
      default:
        return "Memory";
    }
  }

  @Override
  Element makeElement(final Document dom) {
    // Attribute names here must stay in step with the `Element` constructor, or saved diagrams
    // will not load back.
    final Element out = dom.createElementNS("http://www.signal-lab.example/ns/2009/SignalLib", getElementName());
    out.setAttributeNS(null, "id", Integer.toString(ID));
    out.setIdAttributeNS(null, "id", true);
    out.setAttributeNS(null, "initial-output", Double.toString(output0));
    out.setAttributeNS(null, "sample-hold", Boolean.toString(sampleHold));
    out.appendChild(makeBoundsElement(dom));
    return out;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    super.paintIcon(c, g, x, y);
    final Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHints(Skin.RENDERING_HINTS);
    g2.setColor(c.getForeground());
    g2.setStroke(STROKES[1]);
    final AffineTransform at = g2.getTransform();
    // Moves the origin to the horizontal centre of the 60-wide icon, so the shapes below are laid
    // out around x = 0.
    at.translate(x + 30, y);
    g2.setTransform(at);
    // Circle of radius 15 with its top at y = 12; starting at 180 degrees and sweeping 270 leaves
    // the upper-left quarter open.
    final Arc2D.Double arc = new Arc2D.Double(-15, 12, 30, 30, 180, 270, Arc2D.OPEN);
    g2.draw(arc);
    // Left-pointing arrowhead whose tip (-8, 12) meets the circle's top point, turning the arc
    // into a circular arrow.
    final Path2D.Double triangle = new Path2D.Double();
    triangle.moveTo(4, 8);
    triangle.lineTo(-8, 12);
    triangle.lineTo(4, 16);
    triangle.closePath();
    g2.fill(triangle);
    g2.setFont(font);
    final FontMetrics fm = g2.getFontMetrics();
    final String text = Skin.format(output0);
    // Half the text width is subtracted so the initial value is centred under the arrow, with its
    // baseline at y = 55.
    g2.drawString(text, -fm.stringWidth(text) / 2f, 55);
    g2.dispose();
  }

  @Override
  void populateEditPanel(final JPanel panel) {
    final JTextField initField = new JTextField(Double.toString(output0), 10);
    final JCheckBox sampleHoldCheckBox = new JCheckBox("sample-hold", sampleHold);
    // Each event reads both widgets, so pressing Enter, leaving the field or clicking the box
    // commits both parameters together.
    final ActionListener actionListener = e -> {
      // set local parameters
      sampleHold = sampleHoldCheckBox.isSelected();
      output0 = Num.parseDouble(initField.getText());
      // fire model update
      fireEdit();
    };
    initField.addActionListener(actionListener);
    initField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(final FocusEvent e) {
        // A null event is passed; the listener never reads its argument.
        actionListener.actionPerformed(null);

      }
    });
    // disable tool tip from parent
    initField.setToolTipText("");
    sampleHoldCheckBox.addActionListener(actionListener);
    panel.setLayout(new GridBagLayout());
    panel.setBorder(Skin.getBorder("Memory"));
    panel.setOpaque(false);
    // layout
    final GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.insets = new Insets(0, 10, 0, 10);
    c.gridx = 0;
    c.gridy = 0;
    // initial output
    panel.add(new JLabel("initial value"), c);
    c.gridx++;
    panel.add(initField, c);
    // mode
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("output"), c);
    c.gridx++;
    panel.add(sampleHoldCheckBox, c);
  }

  @Override
  Data process(final List<Data> input) {
    // No input means no result, so there is nothing to index below.
    if (input == null || input.isEmpty())
      return null;
    final Data data = input.get(0);
    switch (input.size()) {
      case 1:
        // A single scalar input never passes through; the block always gives `output0`.
        if (data.containsScalar())
          return new Data(output0);
        else if (data.containsSignal()) {
          // With a single signal input, the output is a copy with sample-hold set and " (memory)"
          // appended to its name.
          final Signal signal = new Signal(data.SIGNAL);
          signal.setSampleHold(sampleHold);
          signal.setName(signal.getName() + " (memory)");
          return new Data(signal);
        }
        // Single data that is neither scalar nor signal falls through to the final null.
        break;
      default:
        final Data control = input.get(1);
        if (control.containsScalar()) {
          // A scalar control above 0.5 acts as always enabled, so the call recurses with just the
          // data input.
          if (control.SCALAR > 0.5)
            return process(input.subList(0, 1));
          else if (data.containsScalar())
            return new Data(output0);
          else if (data.containsSignal()) {
            // A low scalar control with signal data gives a flat two-point signal at `output0`,
            // spanning the data's time limits.
            final Signal signal = new Signal(data.SIGNAL.getTimeLimits(),
                new double[]{output0, output0},
                data.SIGNAL.getQuantity(), data.SIGNAL.getUnit(),
                data.SIGNAL.getName() + " (memory)");
            signal.setSampleHold(sampleHold);
            return new Data(signal);
          }
        } else if (control.containsSignal()) {
          if (data.containsScalar()) {
            // Scalar data with a control signal reuses the control's time base. With control
            // values 0, 1, 0 and data 5, where `output0` is 2, this gives 2, 5, 5.
            final double[] values = control.SIGNAL.getValues();
            // set initial value
            values[0] = values[0] > 0.5 ? data.SCALAR : output0;
            // set following values
            for (int i = 1; i < control.SIGNAL.NUMBER_OF_VALUES; ++i)
              values[i] = values[i] > 0.5 ? data.SCALAR : values[i - 1];
            final Signal signal = new Signal(control.SIGNAL.getTime(), values,
                Signal.Quantity.OTHER, Signal.Unit.none, "Memory"
            );
            signal.setSampleHold(sampleHold);
            return new Data(signal);
          }
          else if (data.containsSignal()) {
            final Set<Signal> signals = new HashSet<>();
            signals.add(control.SIGNAL);
            signals.add(data.SIGNAL);
            // Both signals are sampled on the union of their time points, so every change in
            // either one gets its own sample.
            final long[] t = Signal.getUnionTime(signals);
            final double[] values = new double[t.length];
            // set initial value
            double ctrl = control.SIGNAL.getValue(t[0]);
            // A NaN control gives NaN. A following low control copies that NaN forward until a
            // high control loads new data.
            values[0] = Double.isNaN(ctrl) ? Double.NaN :
                ctrl > 0.5 ? data.SIGNAL.getValue(t[0]) :
                    output0;
            // set following values
            for (int i = 1; i < t.length; ++i) {
              ctrl = control.SIGNAL.getValue(t[i]);
              values[i] = Double.isNaN(ctrl) ? Double.NaN :
                  ctrl > 0.5 ? data.SIGNAL.getValue(t[i]) :
                      values[i - 1];
            }
            final Signal signal = new Signal(t, values,
                data.SIGNAL.getQuantity(), data.SIGNAL.getUnit(),
                data.SIGNAL.getName() + " (memory)"
            );
            signal.setSampleHold(sampleHold);
            return new Data(signal);
          }
        }
    }
    return null;
  }

  @Override
  public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Reads the double and then the byte, in the order `writeExternal` writes them.
    output0 = in.readDouble();
    sampleHold = in.readByte() > 0;
  }

  @Override
  double[] step(final int i, final double[]... input) {
    // Index of the previous sample, clamped to 0 so the first step does not read index -1.
    final int j = i > 0 ? i - 1 : 0;
    switch (input.length) {
      case 0:
        break;
      case 1:
        // With a single input, the output is the input delayed by one sample, and the first sample
        // is repeated. An input of 3, 4, 5 gives 3, 3, 4.
        output[i] = input[0][j];
        break;
      default:
        // At i = 0 a low control gives the initial output, because there is no previous sample.
        if (input[1][i] > 0.5)
          output[i] = input[0][i];
        else
          output[i] = i > 0 ? output[j] : output0;
        break;
    }
    return output;
  }

  @Override
  public void writeExternal(final ObjectOutput out)
      throws IOException {
    super.writeExternal(out);
    out.writeDouble(output0);
    // A one-byte flag, which `readExternal` reads back as true for any positive value.
    out.writeByte(sampleHold ? 1 : 0);
  }
}

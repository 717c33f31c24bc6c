/*
 * Wraps DSP.reduce as a one-port diagram block that turns an input signal into a reduced copy,
 * given an allowed L∞ error threshold and a reset limit. The two settings come from a constructor,
 * an XML element, the edit panel or readExternal. makeElement and writeExternal write them back in
 * the same order they are read. process takes the first input, passes its signal through
 * DSP.reduce and appends " (reduced)" to the name. The edit panel writes both fields and calls
 * fireEdit on each keystroke, focus loss or spinner change.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.DSP;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data reduction %Block.
 *
 */
@SuppressWarnings("serial")
class DataReductionBlock extends Block {
  /**
   * Maximum allowed error (L∞ norm) passed to DSP.reduce; it is also shown in the icon label and
   * the tooltip.
   */
  private double threshold;
  /**
   * Passed to DSP.reduce as its reset limit; the edit spinner keeps it between 1 and 86,400.
   */
  private int resetLimit;

  final static long serialVersionUID = 2212L;

  /**
   * @param threshold  allowed error (L<sub>∞</sub> norm)
   * @param resetLimit reset limit
   */
  DataReductionBlock(double threshold, int resetLimit) {
    // The block has fixed 60 by 60 bounds, and its single port sits at the middle of the left edge
    // (y = 30).
    super(new Rectangle(new Dimension(60, 60)));
    this.threshold = threshold;
    this.resetLimit = resetLimit;
    PORTS.add(new Port("1", new Point(0, 30)));
  }

  /**
   * Constructor.
   *
   * @param e {@link Element} describing the block.
   */
  DataReductionBlock(Element e) {
    // The attribute names must match those written by makeElement. A missing or non-numeric
    // attribute makes the parse throw NumberFormatException.
    this(
        Double.parseDouble(e.getAttributeNS(null, "threshold")),
        Integer.parseInt(e.getAttributeNS(null, "reset-limit"), 10));

    // The id is set after this(...) because the shared constructor takes no id.
    ID = Integer.parseInt(e.getAttributeNS(null, "id"), 10);

    setLocation(e);
  }

  /**
   * Default constructor.
   *
   * @see DSP#DEFAULT_RESET_LIMIT
   */
  public DataReductionBlock() {
    // Starts with a threshold of 0.001 and the library's default reset limit.
    this(0.001, DSP.DEFAULT_RESET_LIMIT);
  }

  @Override
  Block copy(int id) {
    // Only the two settings are carried into the copy, which takes the caller's id instead of this
    // block's.
    DataReductionBlock out = new DataReductionBlock(threshold, resetLimit);
    out.ID = id;
    return out;
  }

  @Override
  void firePortEvent(Port port) {
  }

  @Override
  String getElementName() {
    return "data-reduction-block";
  }

  @Override
  public String getToolTipText() {
    // Failure and warning states show the superclass text in place of the settings summary.
    // Otherwise %g prints the threshold with six significant digits, so 0.001 becomes 0.00100000.
    switch (status) {
      case FAILURE:
        // FALL-THROUGH
      case WARNING:
        return super.getToolTipText();
      default:
        return blockDiagram == null ? "Data Reduction" :
            String.format("%g threshold data reduction (reset limit %d)",
                threshold, resetLimit);
    }
  }

  @Override
  Element makeElement(Document document) {
    // The attributes written here are exactly those the Element constructor reads back.
    Element out = document.createElementNS("http://www.signal-blocks.example/ns/2009/HumEngLib", getElementName());

    out.setAttributeNS(null, "id", Integer.toString(ID));
    // Marks id as the element's ID attribute, so the document can find the block by it.
    out.setIdAttributeNS(null, "id", true);

    out.setAttributeNS(null, "threshold", Double.toString(threshold));
    out.setAttributeNS(null, "reset-limit", Integer.toString(resetLimit));

    out.appendChild(makeBoundsElement(document));
    return out;
  }

  @Override
  public void paintIcon(Component c, Graphics g0, int x, int y) {
    super.paintIcon(c, g0, x, y);

    // Drawing happens on a copy of the graphics, so the hints, stroke, transform and font set
    // below do not reach the caller; dispose releases the copy.
    Graphics2D g = (Graphics2D) g0.create();
    g.setRenderingHints(Skin.RENDERING_HINTS);

    g.setColor(c.getForeground());
    g.setStroke(STROKES[1]);

    AffineTransform transform = g.getTransform();
    // The origin moves to (15, 25), so the 30-unit horizontal axis drawn next is centred in the
    // 60-wide icon.
    transform.translate(x + 15, y + 25);
    g.setTransform(transform);

    g.drawLine(0, 0, 30, 0);
    g.drawLine(0, -6, 0, 6);
    g.drawLine(6, -6, 6, 0);
    g.drawLine(12, -6, 12, 0);
    g.drawLine(18, -6, 18, 0);
    g.drawLine(24, -6, 24, 0);
    g.drawLine(8, 0, 8, 6);
    g.drawLine(18, 0, 18, 6);
    g.drawLine(30, -6, 30, 6);

    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    String text = Double.toString(threshold);
    // The threshold text is centred on x = 15 in shifted coordinates (the icon's middle), 30 units
    // below the axis.
    g.drawString(text, 15 - fm.stringWidth(text) / 2f, 30);

    g.dispose();
  }

  @Override
  @SuppressWarnings("serial")
  void populateEditPanel(JPanel panel) {
    JTextField thresholdField = new JTextField(Double.toString(threshold));
    // The model's range is 1 to 86,400. SpinnerNumberModel throws IllegalArgumentException if the
    // current resetLimit lies outside it.
    SpinnerNumberModel model =
        new SpinnerNumberModel(resetLimit, 1, 24 * 3_600, 1);

    // single listener for both actions
    final FocusAdapter listener = new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        try {
          // Both settings are read on every call, so a change to either control writes the pair
          // and fires a single edit.
          threshold = Double.parseDouble(thresholdField.getText());
        } catch (NumberFormatException ex) {
          // Partial or empty text keeps the previous threshold.
        }
        // The spinner value is stored even when the threshold text fails to parse.
        resetLimit = (int) model.getValue();
        fireEdit();
      }
    };
    // update while typing
    thresholdField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Calling the focus handler while typing applies each keystroke at once; its event
        // argument is never read, so null is passed.
        listener.focusLost(null);
      }
    });
    thresholdField.addFocusListener(listener);
    thresholdField.setToolTipText("Maximum allowable error");

    JSpinner resetLimitSpinner = new JSpinner(model);
    // Spinner changes reach the same listener, so the threshold field is re-read as well.
    resetLimitSpinner.addChangeListener((ChangeEvent e) -> listener.focusLost(null));
    resetLimitSpinner.addFocusListener(listener);

    setIntegerFormat(resetLimitSpinner);

    panel.setBorder(Skin.getBorder("Data Reduction"));
    panel.setLayout(new GridBagLayout());
    panel.setOpaque(false);

    GridBagConstraints c = new GridBagConstraints();
    // Two rows of label plus control; HORIZONTAL fill stretches each control to its column width.
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 10, 0, 10);
    c.gridx = 0;
    c.gridy = 0;
    panel.add(new JLabel("threshold"), c);
    c.gridx++;
    panel.add(thresholdField, c);
    c.gridx = 0;
    c.gridy++;
    panel.add(new JLabel("reset limit"), c);
    c.gridx++;
    panel.add(resetLimitSpinner, c);
  }

  @Override
  Data process(List<Data> input) {
    // With no input, or a first input that holds no signal, the method returns null rather than
    // failing; inputs after the first are ignored.
    if (input == null || input.isEmpty())
      return null;

    Data data = input.get(0);
    if (!data.containsSignal())
      return null;

    Signal signal = DSP.reduce(data.SIGNAL, threshold, resetLimit);
    // The reduced signal takes the input name plus a suffix, so "speed" becomes "speed (reduced)".
    signal.setName(data.SIGNAL.getName() + " (reduced)");

    return new Data(signal);
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    // The fields follow the superclass state in the order writeExternal writes them: the double
    // threshold, then the int resetLimit.
    super.readExternal(in);

    threshold = in.readDouble();
    resetLimit = in.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    out.writeDouble(threshold);
    out.writeInt(resetLimit);
  }
}

/*
 * Delays a signal by a fixed number of milliseconds. process shifts the time stamps of a whole
 * Signal, while step works sample by sample. init must run before step. It checks whether the time
 * grid is uniform and the delay spans a whole number of steps; if so, step copies the sample
 * dIndex steps back, and otherwise it interpolates the input at the delayed time. Scalar data
 * passes through unchanged, and the delay is edited with a spinner and stored both as an XML
 * attribute and in the externalized stream.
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Delay %Block.
 *
 */
@SuppressWarnings("serial")
class DelayBlock extends Block {
  /**
   * Set in init when the delay is an exact multiple of the first time step.
   */
  boolean equalTimeSteps;
  int delay;
  /**
   * Number of samples the delay spans on a uniform grid, or 0 to make step interpolate instead.
   */
  int dIndex;

  final static long serialVersionUID = 2212L;

  /**
   * Constructor.
   *
   * @param delay the delay time [ms].
   */
  DelayBlock(int delay) {
    // The block has fixed 60 by 60 bounds with its single port at the middle of the left edge.
    super(new Rectangle(new Dimension(60, 60)));
    this.delay = delay;
    PORTS.add(new Port("1", new Point(0, 30)));
  }

  /**
   * Constructor.
   *
   * @param e {@link Element} describing the block.
   */
  DelayBlock(Element e) {
    // Reads the delay-time attribute written by makeElement; a missing or non-integer value throws
    // NumberFormatException.
    this(Integer.parseInt(e.getAttributeNS(null, "delay-time"), 10));

    ID = Integer.parseInt(e.getAttributeNS(null, "id"), 10);

    setLocation(e);
  }

  public DelayBlock() {
    this(0);
  }

  @Override
  Block copy(int id) {
    DelayBlock out = new DelayBlock(delay);
    out.ID = id;
    return out;
  }

  @Override
  void firePortEvent(Port port) {
  }

  @Override
  String getElementName() {
    return "delay-block";
  }

  @Override
  public String getToolTipText() {
    switch (status) {
      case FAILURE:
        // FALL-THROUGH
      case WARNING:
        return super.getToolTipText();
      default:
        // Shows the delay in seconds, so 1500 gives "1.5 second delay".
        return blockDiagram == null ? "Delay" :
            Double.toString(delay / 1_000.0) + " second delay";
    }
  }

  @Override
  void init(double[] time) {
    super.init(time);

    // init needs at least two time points, and the first spacing is taken as the grid step.
    double dt = time[1] - time[0];
    // With dt = 0.25 and delay 500, 0.5 % 0.25 is 0, so dIndex becomes 2. With delay 300 the
    // remainder is not zero and dIndex is 0.
    equalTimeSteps = delay / 1_000.0 % dt == 0;
    dIndex = delay / 1_000.0 % dt == 0 ? (int) (delay / 1_000.0 / dt) : 0;

    // Any spacing that differs from the first resets dIndex to 0, because a fixed index offset
    // would then point at the wrong time.
    for (int i = 2; i < time.length; i++) {
      if (time[i] - time[i - 1] != dt) {
        dIndex = 0;
        break;
      }
    }
  }

  @Override
  Element makeElement(Document document) {
    Element out = document.createElementNS("http://www.signal-blocks.example/ns/2009/HumEngLib", getElementName());

    out.setAttributeNS(null, "id", Integer.toString(ID));
    out.setIdAttributeNS(null, "id", true);

    out.setAttributeNS(null, "delay-time", Integer.toString(delay));
    out.appendChild(makeBoundsElement(document));
    return out;
  }

  @Override
  public void paintIcon(Component c, Graphics g0, int x, int y) {
    super.paintIcon(c, g0, x, y);
    // Drawing happens on a copy so the transform and stroke changes stay local; dispose releases
    // it.
    Graphics2D g = (Graphics2D) g0.create();
    g.setRenderingHints(Skin.RENDERING_HINTS);

    g.setColor(c.getForeground());
    g.setStroke(STROKES[1]);

    AffineTransform transform = g.getTransform();
    // The origin moves to the icon's horizontal centre, so the arc, arrowhead and text are centred
    // on x = 0.
    transform.translate(x + 30, y);
    g.setTransform(transform);

    g.drawLine(0, 27, 7, 27);
    g.drawLine(0, 17, 0, 27);

    Arc2D.Double arc = new Arc2D.Double(-15, 12, 30, 30, 180, 270, Arc2D.OPEN);
    g.draw(arc);

    Path2D.Double triangle = new Path2D.Double();
    triangle.moveTo(4, 8);
    triangle.lineTo(-8, 12);
    triangle.lineTo(4, 16);
    triangle.closePath();
    g.fill(triangle);

    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    String text = Integer.toString(delay) + " ms";

    // The label falls back to seconds when the millisecond form is wider than the icon, so "90000
    // ms" becomes "90.0 s".
    if (fm.stringWidth(text) > getIconWidth())
      text = Double.toString(delay / 1_000.0) + " s";

    g.drawString(text, -fm.stringWidth(text) / 2f, 55);

    g.dispose();
  }

  @Override
  void populateEditPanel(JPanel panel) {
    SpinnerNumberModel model =
        new SpinnerNumberModel(delay, 0, 24 * 3_600 * 1_000, 1);

    final JSpinner delaySpinner = new JSpinner(model);
    final ChangeListener listener = (ChangeEvent event) -> {
      delay = (int) delaySpinner.getValue();
      fireEdit();
    };
    delaySpinner.addChangeListener(listener);
    delaySpinner.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // Losing focus re-runs the change listener, which stores the spinner value again; its
        // event argument is not read.
        listener.stateChanged(null);
      }
    });

    setIntegerFormat(delaySpinner);

    panel.setLayout(new GridBagLayout());
    panel.setBorder(Skin.getBorder("Delay"));
    panel.setOpaque(false);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.insets = new Insets(0, 10, 0, 10);

    c.gridx = 0;
    c.gridy = 0;
    panel.add(new JLabel("delay time [ms]"), c);
    c.gridx++;
    panel.add(delaySpinner, c);
  }

  @Override
  Data process(List<Data> input) {
    if (input == null || input.isEmpty())
      return null;

    Data data = input.get(0);
    if (data.containsSignal()) {
      // Each time stamp is shifted by delay, while values, quantity and unit are passed on as they
      // are and only the name gains " (delayed)".
      long[] t = data.SIGNAL.getTime();
      for (int i = 0; i < t.length; i++) {
        t[i] += delay;
      }

      return new Data(new Signal(t, data.SIGNAL.getValues(),
          data.SIGNAL.getQuantity(), data.SIGNAL.getUnit(),
          data.SIGNAL.getName() + " (delayed)"));
    }
    // A scalar has no time axis, so the same Data object is returned.
    if (data.containsScalar())
      return data;

    return null;
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    super.readExternal(in);

    // Only delay is stored; equalTimeSteps and dIndex are recomputed by init.
    delay = in.readInt();
  }

  @Override
  double[] step(int i, double[]... inputs) {
    // Until the delay has passed (time scaled by 1000 to compare with milliseconds), the output
    // holds the first input sample. For example, with times 0, 0.25, 0.5, 0.75 and delay 500: i =
    // 1 gives inputs[0][0], i = 2 gives inputs[0][0] through dIndex 2, and i = 3 gives
    // inputs[0][1].
    if (i == 0 || (time[i] - time[0]) * 1_000 < delay) {
      output[i] = inputs[0][0];
    } else if (dIndex > 0) {
      output[i] = inputs[0][i - dIndex];
    } else {
      // Off a uniform grid, the input is interpolated at time[i] minus the delay converted to
      // seconds.
      output[i] = Num.interpolate(time, inputs[0], time[i] - delay / 1_000.0);
    }

    return output;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    out.writeInt(delay);
  }
}

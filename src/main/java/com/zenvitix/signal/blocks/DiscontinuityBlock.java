/*
 * Applies one of three nonlinear functions (backlash, rate limiting or saturation) to a signal.
 * Two parameters are kept in PAR, and their meaning depends on the chosen function. process runs a
 * whole Signal through the matching DSP method and records a failure message when either parameter
 * is NaN. step computes the same functions sample by sample into the inherited output array;
 * backlash and rate limiting read the previous output, so samples must be stepped in order from 0.
 * The settings round-trip through XML attributes and the externalized stream.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Discontinuity %Block.
 *
 */
@SuppressWarnings("serial")
class DiscontinuityBlock extends Block {
  enum Function {
    BACKLASH, RATE_LIMITER, SATURATION;

    /**
     * Backlash takes an initial output and a deadband width. The other two functions take a low
     * and a high limit; in step these bound the rate of change per unit time for RATE_LIMITER.
     */
    String[] getParameterLabels() {
      switch (this) {
        case BACKLASH:
          return new String[]{"initial output", "deadband width"};
        default:
          return new String[]{"low limit", "high limit"};
      }
    }

    @Override
    public String toString() {
      // Used for combo items, the tooltip and the icon label, so RATE_LIMITER shows as "rate
      // limiter".
      return name().toLowerCase().replaceAll("_", " ");
    }
  }

  /**
   * Not final, because the edit panel and readExternal replace it.
   */
  private Function f;
  /**
   * Indices 0 and 1 are read throughout. The edit panel and readExternal change the array in
   * place.
   */
  private final double[] PAR;

  final static long serialVersionUID = 2212L;

  /**
   * @param f the nonlinear function
   * @param p the limits
   */
  DiscontinuityBlock(Function f, double[] p) {
    super(new Rectangle(new Dimension(80, 60)));
    this.f = f;
    // The array is cloned, so neither the caller nor the source block passed in by copy shares
    // parameters with this block.
    PAR = p.clone();
    PORTS.add(new Port("1", new Point(0, 30)));
  }

  /**
   * Constructor.
   *
   * @param e {@link Element} describing this block.
   */
  DiscontinuityBlock(Element e) {
    // Function.valueOf needs the exact enum name that makeElement writes, such as RATE_LIMITER; an
    // unknown name throws IllegalArgumentException.
    this(
        Function.valueOf(e.getAttributeNS(null, "function")),
        new double[]{
            Double.parseDouble(e.getAttributeNS(null, "parameter-0")),
            Double.parseDouble(e.getAttributeNS(null, "parameter-1"))});

    ID = Integer.parseInt(e.getAttributeNS(null, "id"), 10);

    setLocation(e);
  }

  public DiscontinuityBlock() {
    // Defaults to backlash starting at 0 with a deadband width of 1.
    this(Function.BACKLASH, new double[]{0, 1});
  }

  @Override
  Block copy(int id) {
    DiscontinuityBlock out = new DiscontinuityBlock(f, PAR);
    out.ID = id;
    return out;
  }

  @Override
  void firePortEvent(Port port) {
  }

  @Override
  String getElementName() {
    return "discontinuity-block";
  }

  @Override
  public String getToolTipText() {
    switch (status) {
      case FAILURE:
        // FALL-THROUGH
      case WARNING:
        return super.getToolTipText();
      default:
        return blockDiagram == null ? "Discontinuities" :
            String.format("%s discontinuity", f);
    }
  }

  @Override
  Element makeElement(Document document) {
    Element out = document.createElementNS("http://www.signal-blocks.example/ns/2009/HumEngLib", getElementName());

    out.setAttributeNS(null, "id", Integer.toString(ID));
    out.setIdAttributeNS(null, "id", true);

    out.setAttributeNS(null, "function", f.name());
    out.setAttributeNS(null, "parameter-0", Double.toString(PAR[0]));
    out.setAttributeNS(null, "parameter-1", Double.toString(PAR[1]));

    out.appendChild(makeBoundsElement(document));
    return out;
  }

  @Override
  public void paintIcon(Component c, Graphics g0, int x, int y) {
    super.paintIcon(c, g0, x, y);
    // Drawing happens on a copy of the graphics, so the transform and stroke changes do not reach
    // the caller.
    Graphics2D g = (Graphics2D) g0.create();
    g.setRenderingHints(Skin.RENDERING_HINTS);

    g.setColor(c.getForeground());
    g.setStroke(STROKES[1]);

    AffineTransform transform = g.getTransform();
    transform.translate(x + 25, y + 15);
    g.setTransform(transform);

    // Each case draws a small line figure for its function inside a 25 by 25 area.
    switch (f) {
      case BACKLASH:
        Path2D.Double path = new Path2D.Double();
        path.moveTo(0, 25);
        path.lineTo(15, 5);
        path.lineTo(21, 5);
        g.draw(path);

        path = new Path2D.Double();
        path.moveTo(25, 0);
        path.lineTo(10, 20);
        path.lineTo(4, 20);
        g.draw(path);

        break;
      case RATE_LIMITER:
        g.drawLine(0, 25, 25, 0);

        break;
      case SATURATION:
        path = new Path2D.Double();
        path.moveTo(0, 25);
        path.lineTo(5, 25);
        path.lineTo(20, 0);
        path.lineTo(25, 0);
        g.draw(path);

        break;
      default:
        throw new AssertionError("Unsupported discontinuity: " + f);
    }

    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    String text = f.toString();
    // Each pass drops one more character before the added "...". For example, "rate limiter"
    // becomes "rate limite..." and then "rate limit...", until the text fits the icon width.
    int i = text.length();
    // shorten the label until it fits the icon
    while (fm.stringWidth(text) > getIconWidth())
      text = text.substring(0, --i) + "...";

    // The label is centred on x = 15 in shifted coordinates, which is x = 40 in the 80-wide icon.
    g.drawString(text, 15 - fm.stringWidth(text) / 2f, 40);

    g.dispose();
  }

  @Override
  @SuppressWarnings("serial")
  void populateEditPanel(JPanel panel) {
    final JLabel[] labels = new JLabel[]{new JLabel(), new JLabel()};
    // The labels start with the current function's parameter names and are renamed whenever the
    // combo changes.
    setLabelsText(labels);

    final JComboBox<Function> functionCombo = new JComboBox<>(Function.values());
    functionCombo.setSelectedItem(f);

    final JTextField par0Field = new JTextField(Double.toString(PAR[0]));
    final JTextField par1Field = new JTextField(Double.toString(PAR[1]));

    // update on combo change, ENTER and typing
    final ActionListener listener = (ActionEvent event) -> {
      // All three controls are read on every event, so changing one writes the function and both
      // parameters together before fireEdit.
      f = (Function) functionCombo.getSelectedItem();
      setLabelsText(labels);

      // Whatever Num.parseDouble yields is stored; process refuses to run while either value is
      // NaN.
      PAR[0] = Num.parseDouble(par0Field.getText());
      PAR[1] = Num.parseDouble(par1Field.getText());
      fireEdit();
    };
    functionCombo.addActionListener(listener);
    par0Field.addActionListener(listener);
    par0Field.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Keystrokes apply the parameters while typing; the listener never reads its event, so
        // null is passed.
        listener.actionPerformed(null);
      }
    });
    par1Field.addActionListener(listener);
    par1Field.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        listener.actionPerformed(null);
      }
    });

    panel.setBorder(Skin.getBorder("Discontinuity"));
    panel.setLayout(new GridBagLayout());
    panel.setOpaque(false);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 10, 0, 10);

    c.gridx = 0;
    c.gridy = 0;
    panel.add(new JLabel("function"), c);
    c.gridx++;
    panel.add(functionCombo, c);

    c.gridx = 0;
    c.gridy++;
    panel.add(labels[0], c);
    c.gridx++;
    panel.add(par0Field, c);

    c.gridx = 0;
    c.gridy++;
    panel.add(labels[1], c);
    c.gridx++;
    panel.add(par1Field, c);
  }

  @Override
  Data process(List<Data> input) {
    if (input == null || input.isEmpty())
      return null;

    // The failure message uses the current function's labels. For example, a NaN high limit under
    // saturation gives "Invalid value for high limit".
    if (Double.isNaN(PAR[0]) || Double.isNaN(PAR[1])) {
      String[] labels = f.getParameterLabels();

      status = Status.FAILURE;
      if (Double.isNaN(PAR[0]) && Double.isNaN(PAR[1]))
        message = "Invalid values for " + labels[0] + " and " + labels[1];
      else if (Double.isNaN(PAR[0]))
        message = "Invalid value for " + labels[0];
      else
        message = "Invalid value for " + labels[1];
      return null;
    }

    Data data = input.get(0);
    if (data.containsSignal()) {
      Signal signal;
      // Backlash gets the two parameters separately, while the other functions receive the whole
      // PAR array.
      switch (f) {
        case BACKLASH:
          signal = DSP.backlash(data.SIGNAL, PAR[0], PAR[1]);
          signal.setName(data.SIGNAL.getName() + " (backlashed)");
          break;
        case RATE_LIMITER:
          signal = DSP.limitRate(data.SIGNAL, PAR);
          signal.setName(data.SIGNAL.getName() + " (rate limited)");
          break;
        case SATURATION:
          signal = DSP.saturate(data.SIGNAL, PAR);
          signal.setName(data.SIGNAL.getName() + " (saturated)");
          break;
        default:
          throw new AssertionError("Unsupported discontinuity: " + f);
      }

      return new Data(signal);
    }

    // Input without a signal, such as a scalar, yields null.
    return null;
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    super.readExternal(in);

    // Reads the ordinal byte and the two parameters written by writeExternal. A value outside the
    // enum throws ArrayIndexOutOfBoundsException.
    f = Function.values()[in.readByte()];
    PAR[0] = in.readDouble();
    PAR[1] = in.readDouble();
  }

  /**
   * Copies the parameter names of f into the first two labels.
   */
  private void setLabelsText(JLabel[] labels) {
    String[] s = f.getParameterLabels();
    labels[0].setText(s[0]);
    labels[1].setText(s[1]);
  }

  @Override
  double[] step(int i, double[]... inputs) {
    // A missing input yields null. The output and time arrays come from the superclass and must be
    // set up before stepping.
    if (inputs[0] == null)
      return null;

    switch (f) {
      case BACKLASH:
        // Backlash starts at the configured initial output, not at the first input.
        if (i == 0) {
          output[i] = PAR[0];
        } else {
          // The output moves only by the amount the input exceeds the deadband. With previous
          // output 0 and width 1, input 1.5 gives x = 1.5 and output 0.5, while input 0.8 leaves
          // the output at 0.
          double x = inputs[0][i] - output[i - 1];
          output[i] = output[i - 1] + (x > PAR[1] ? x - PAR[1] :
              x < -PAR[1] ? x + PAR[1] : 0);
        }
        break;
      case RATE_LIMITER:
        // The first sample passes through unchanged, since there is no earlier output to limit
        // against.
        if (i == 0) {
          output[i] = inputs[0][i];
        } else {
          // The change per step is clamped between PAR[0]*dt and PAR[1]*dt. With limits -1 and 2,
          // dt 0.1, previous output 0 and input 5: min(0.2, 5) = 0.2, then max(-0.1, 0.2) = 0.2.
          double dt = time[i] - time[i - 1];
          output[i] = Math.max(PAR[0] * dt + output[i - 1],
              Math.min(PAR[1] * dt + output[i - 1], inputs[0][i]));
        }
        break;
      case SATURATION:
        // Clamps the input to [PAR[0], PAR[1]], so limits 0 and 1 turn 1.5 into 1 and -0.2 into 0.
        output[i] = Math.max(PAR[0], Math.min(PAR[1], inputs[0][i]));
        break;
      default:
        throw new AssertionError("Unsupported discontinuity: " + f);
    }

    return output;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    // The function and the two parameters follow the superclass state, in the order readExternal
    // reads them.
    out.writeByte(f.ordinal());
    out.writeDouble(PAR[0]);
    out.writeDouble(PAR[1]);
  }
}

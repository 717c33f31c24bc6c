/*
 * Resamples the first input signal onto a regular time grid: a fixed step in milliseconds from a
 * start time to an end time. Each bound is either fixed by the user or taken from the signal when
 * it is left at Long.MIN_VALUE. The edit panel's listeners update the four setting fields.
 * makeElement and the Element constructor carry those settings through XML, and writeExternal and
 * readExternal carry them through a byte stream in matching order. process builds the sample times
 * and passes them to DSP.resample with the chosen interpolation and extrapolation methods; a
 * scalar input is passed through unchanged with a warning.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Block for resampling.
 *
 */

class ResampleBlock extends Block {

  /**
   * Serializable version identifier.
   */
  static final long serialVersionUID = 2212L;
  
  /**
   * Grid spacing in milliseconds; the edit panel limits it to between 1 and 86400000.
   */
  private int timeStep;
  /**
   * Start and end of the grid in epoch milliseconds; Long.MIN_VALUE in either slot means that
   * bound comes from the input signal's own time limits.
   */
  private long[] timeRange;
  private DSP.Interpolate interpMethod;
  private DSP.Extrapolate extrapMethod;

  /**
   * Constructs a new resample block.
   */
  public ResampleBlock() {
    this(1000,
            new long[]{Long.MIN_VALUE, Long.MIN_VALUE},
            DSP.Interpolate.LINEAR,
            DSP.Extrapolate.NEAREST);
  }

  ResampleBlock(int timeStep, long[] timeRange, DSP.Interpolate interpolation, DSP.Extrapolate extrapolation) {
    super(new Rectangle(new Dimension(60,60)));
    // Cloned so that blocks made by copy() do not share one range array with the original.
    this.timeRange = timeRange.clone();
    this.timeStep = timeStep;

    interpMethod = interpolation;
    extrapMethod = extrapolation;

    // A single port named "1" sits on the left edge, halfway down the 60-pixel block.
    PORTS.add(new Port("1", new Point(0,30)));

  }  // ResampleBlock

  ResampleBlock(Element e) {
    // The range starts unset and the optional start-time and end-time attributes below fill it in;
    // the enum attributes must hold an exact constant name or valueOf throws
    // IllegalArgumentException.
    this(Integer.parseInt(e.getAttributeNS(null,"time-step"),10),
            new long[]{Long.MIN_VALUE, Long.MIN_VALUE},
            DSP.Interpolate.valueOf(e.getAttributeNS(null, "interpolation")),
            DSP.Extrapolate.valueOf(e.getAttributeNS(null, "extrapolation")));

    ID = Integer.parseInt(e.getAttributeNS(null,"id"),10);

    if (e.hasAttributeNS(null,"start-time"))
      timeRange[0] = Long.parseLong(e.getAttributeNS(null,"start-time"),10);

    if (e.hasAttributeNS(null,"end-time"))
      timeRange[1] = Long.parseLong(e.getAttributeNS(null,"end-time"),10);

    setLocation(e);

  }  // ResampleBlock


// overridden methods

  @ Override
  Block copy(int i) {
    ResampleBlock r =
            new ResampleBlock(timeStep,timeRange,interpMethod,extrapMethod);
    r.ID = i;
    return r;
  }  // copy

  @ Override
  void firePortEvent(Port port) {}

  @ Override
  String getElementName(){
    return "resample-block";
  }  // getElementName


  @ Override
  public String getToolTipText(){

    switch (status) {
      case FAILURE:
      case WARNING:
          return super.getToolTipText();
      default:
        return (blockDiagram == null) ?
                "Resampling" :
                String.format("%s second %s-interpolating %s-extrapolating resampler",
                        Double.toString(timeStep/1000.0), interpMethod, extrapMethod);
    }  // switch

  }  // getToolTipText


  @ Override
  Element makeElement(Document d){

    Element e = d.createElementNS("http://www.signal-blocks.example/ns/2009/BlockLib",getElementName());

    e.setAttributeNS(null,"id",Integer.toString(ID));
    e.setIdAttributeNS(null,"id",true);

    e.setAttributeNS(null,"time-step",Integer.toString(timeStep));
    // Both bounds are always written, including the Long.MIN_VALUE marker, so an unset bound reads
    // back as unset through the Element constructor.
    e.setAttributeNS(null,"start-time",Long.toString(timeRange[0]));
    e.setAttributeNS(null,"end-time",Long.toString(timeRange[1]));

    e.setAttributeNS(null,"interpolation",interpMethod.name());
    e.setAttributeNS(null,"extrapolation",extrapMethod.name());

    e.appendChild(makeBoundsElement(d));

    return e;

  }  // makeElement


  @ Override
  public void paintIcon(Component c, Graphics g, int x, int y){

    super.paintIcon(c,g,x,y);

    Graphics2D g2d = (Graphics2D) g.create();

    g2d.setRenderingHints(Skin.RENDERING_HINTS);
    g2d.setColor(c.getForeground());
    g2d.setStroke(STROKES[1]);

    AffineTransform a = g2d.getTransform();
    // Moves the origin to 15,25 inside the icon: a 30-pixel horizontal axis with taller end marks,
    // ticks above and below at different spacings, and the step label centred under it at x 15.
    a.translate(x + 15, y + 25);
    g2d.setTransform(a);

    g2d.drawLine(0, 0, 30, 0);

    g2d.drawLine(0, -6, 0, 6);
    g2d.drawLine(8, -6, 8, 0);
    g2d.drawLine(18, -6, 18, 0);

    g2d.drawLine(6, 0, 6, 6);
    g2d.drawLine(12, 0, 12, 6);
    g2d.drawLine(18, 0, 18, 6);
    g2d.drawLine(24, 0, 24, 6);
    g2d.drawLine(30, -6, 30, 6);

    g2d.setFont(font);
    FontMetrics fm = g2d.getFontMetrics();
    // The label is tried in milliseconds first; a step of 1500 reads "1500 ms" and falls back to
    // "1.5 s" if that is wider than the icon.
    String timeStepText = Integer.toString(timeStep) + " ms";

    // milliseconds too wide to fit into the block
    if (fm.stringWidth(timeStepText) > getIconWidth())

      timeStepText = Double.toString(timeStep/1000.0) + " s";

    g2d.drawString(timeStepText,
            15f - fm.stringWidth(timeStepText)/2f,
            30f);

    g2d.dispose();

  }  // paintIcon


  @ Override
  void populateEditPanel(JPanel p){

    final JSpinner specSpin =
            new JSpinner(new SpinnerNumberModel(timeStep,1,86400000,1));

    final JSpinner[] dateSpin =
            {Skin.getDateSpinner("dd MMM yyyy HH:mm:ss.SSS"),
              Skin.getDateSpinner("dd MMM yyyy HH:mm:ss.SSS")};

    // Shared by the step spinner and both date spinners: it re-reads the step and, for each bound
    // that is switched on, that spinner's date in milliseconds, then reports the edit.
    final ChangeListener timeListener = (ChangeEvent ce) -> {
        LOGGER.finest(ce.toString());
        timeStep = (Integer) specSpin.getValue();
        // only update time limits that are switched on
        for (int k = 0; k < 2; k++)
            if (timeRange[k] > Long.MIN_VALUE)
                timeRange[k] = ((SpinnerDateModel) dateSpin[k].getModel()).getDate().getTime();
        fireEdit();
    };
    
    setIntegerFormat(specSpin);
    specSpin.addChangeListener(timeListener);

    // The listener is attached after the initial date is set, so setting the start date does not
    // copy the end spinner's unset date into timeRange.
    for (int k = 0; k < 2; k++) {
        if (timeRange[k] > Long.MIN_VALUE)
            dateSpin[k].setValue(new Date(timeRange[k]));
        else
            dateSpin[k].setEnabled(false);
        dateSpin[k].addChangeListener(timeListener);
    }

    // A box starts ticked exactly when its bound is set.
    final JCheckBox[] optCheck = {new JCheckBox("start time",
                            timeRange[0] > Long.MIN_VALUE),
                    new JCheckBox("end time",
                            timeRange[1] > Long.MIN_VALUE)};

    final JComboBox<DSP.Interpolate> interpCombo =
            new JComboBox<>(DSP.Interpolate.values());
    interpCombo.setSelectedItem(interpMethod);

    final JComboBox<DSP.Extrapolate> extrapCombo =
            new JComboBox<>(DSP.Extrapolate.values());
    extrapCombo.setSelectedItem(extrapMethod);

    // Shared by both check boxes and both combo boxes: a ticked box enables its spinner and copies
    // its date into timeRange, and an unticked one disables the spinner and stores Long.MIN_VALUE.
    // The current combo choices are then copied too, so every action resyncs all four settings.
    ActionListener limitListener = (ActionEvent ae) -> {
        LOGGER.finest(ae.toString());

        for (int k = 0; k < 2; k++) {
            boolean b = optCheck[k].isSelected();
            dateSpin[k].setEnabled(b);
            timeRange[k] = b ? ((SpinnerDateModel) dateSpin[k].getModel()).getDate().getTime(): Long.MIN_VALUE;
        }

        interpMethod = interpCombo.getItemAt(interpCombo.getSelectedIndex());
        extrapMethod = extrapCombo.getItemAt(extrapCombo.getSelectedIndex());

        fireEdit();
    };

    for (int k = 0; k < 2; k++)
            optCheck[k].addActionListener(limitListener);
    interpCombo.addActionListener(limitListener);
    extrapCombo.addActionListener(limitListener);

    p.setBorder(Skin.getBorder("Resampling"));
    p.setLayout(new GridBagLayout());
    p.setOpaque(false);

    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.BASELINE_LEADING;
    gc.insets = new Insets(0,10,0,10);

    gc.gridx = 0;
    gc.gridy = 0;
    p.add(new JLabel("time step [ms]"),gc);

    gc.gridx++;
    p.add(specSpin,gc);

    gc.gridx = 0;
    gc.gridy++;
    p.add(optCheck[0],gc);

    gc.gridx++;
    p.add(dateSpin[0],gc);

    gc.gridx = 0;
    gc.gridy++;
    p.add(optCheck[1],gc);

    gc.gridx++;
    p.add(dateSpin[1],gc);

    gc.gridx = 0;
    gc.gridy++;
    p.add(new JLabel("interpolation method"),gc);

    gc.gridx++;
    p.add(interpCombo,gc);

    gc.gridx = 0;
    gc.gridy++;
    p.add(new JLabel("extrapolation method"),gc);

    gc.gridx++;
    p.add(extrapCombo,gc);

  }  // populateEditPanel


  @ Override
  Data process(List<Data> list) {

    // Only the first list entry is used; null or empty input yields null without changing status.
    if (list == null || list.isEmpty())
      return null;

    Data d = list.get(0);

    if (d.containsSignal()) {

      long[] timeLimits = d.SIGNAL.getTimeLimits();
      // Each unset bound falls back to the signal's own limit.
      timeLimits = new long[]{
              timeRange[0] >
                      Long.MIN_VALUE ? timeRange[0] : timeLimits[0],
              timeRange[1] >
                      Long.MIN_VALUE ? timeRange[1] : timeLimits[1]
      };

      // The grid size counts both ends: 0 to 10000 ms with a 1000 ms step gives 10000/1000 + 1 =
      // 11 samples. Integer division truncates toward zero, so an end that lies less than one step
      // before the start still gives n = 1, while 0 to -5000 gives -4 and fails.
      int n = (int) ((timeLimits[1] - timeLimits[0])/timeStep) + 1;

      if (n < 1) {
        status = Status.FAILURE;
        message = "Invalid time range";
        return null;
      } else {
        long t0 = timeLimits[0];
        long[] t = new long[n];
        for (int i = 0; i < n; i++)
          t[i] = t0 + (long) timeStep*i;
        Signal s = DSP.resample(d.SIGNAL,
                t,
                new DSP.ResamplingMethod[]{interpMethod, extrapMethod});

        s.setName(d.SIGNAL.getName() + " (resampled)");

        return new Data(s);

      }  // if
    } else if (d.containsScalar()) {
      // A constant has no time axis, so the same Data is returned with a warning status.
      status = Status.WARNING;
      message = "Resampling a constant is a no-op";
      return d;

    } else
      return null;

  }  // process


  @ Override
  public void readExternal(ObjectInput i) throws IOException,
          ClassNotFoundException {
    super.readExternal(i);
    timeStep = i.readInt();
    timeRange[0] = i.readLong();
    timeRange[1] = i.readLong();
    // Each enum is stored as its ordinal in one byte, so reading depends on DSP.Interpolate and
    // DSP.Extrapolate keeping the constant order they had when written.
    interpMethod = DSP.Interpolate.values()[i.readByte()];
    extrapMethod = DSP.Extrapolate.values()[i.readByte()];

  }  // readExternal


  @ Override
  double[] step(int n, double[]... a) {
    // This block works only through process; a step call always throws.
    throw new IllegalStateException("Resampling superfluous in implicit processing mode.");
  }  // step


  @ Override
  public void writeExternal(ObjectOutput o) throws IOException {
    super.writeExternal(o);
    // Field order must match readExternal: step, start, end, then the two ordinals.
    o.writeInt(timeStep);
    o.writeLong(timeRange[0]);
    o.writeLong(timeRange[1]);
    o.writeByte(interpMethod.ordinal());
    o.writeByte(extrapMethod.ordinal());

  }  // writeExternal


}  // class ResampleBlock

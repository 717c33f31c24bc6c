/*
 * Stands in for one named signal. process scans its input list for the first signal whose tag and
 * name both equal the block's fields and keeps it. init then turns that signal into the time and
 * output arrays, and step returns that output on every call. process must therefore run before
 * init, and init with a new time vector throws IllegalStateException when no signal was matched.
 * Tag and name are edited in the panel, saved as XML attributes and serialized as two UTF strings.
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
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shorthand for a signal.
 *
 */

public class SignalBlock extends Block {

  /**
   * Serializable version identifier.
   */
  static final long serialVersionUID = 2212L;
  
  /**
   * Tag and name identify the signal to pick up; either may be empty.
   */
  String tag, name;
  /**
   * Set only by process, which resets it to null at the start of each call.
   */
  private Signal signal;


  /**
   * Constructs a new signal block.
   */
  public SignalBlock() {
    this("", "");

  }  // SignalBlock


  /**
   * Constructs a new signal block.
   *
   * @param signalTag signal tag
   * @param signalName signal name
   */
  public SignalBlock(String signalTag, String signalName) {
    super(new Rectangle(new Dimension(60,60)));
    tag = signalTag;
    name = signalName;

    signal = null;

  }  // SignalBlock

  SignalBlock(Element e) {
    this(e.getAttributeNS(null, "tag"),
            e.getAttributeNS(null, "name"));

    ID = Integer.parseInt(e.getAttributeNS(null,"id"),10);

    setLocation(e);

  }  // SignalBlock


// overridden methods

  @ Override
  Block copy(int i) {
    SignalBlock s = new SignalBlock(tag,name);
    s.ID = i;
    return s;
  }  // copy

  @ Override
  void firePortEvent(Port port) {}

  @ Override
  String getElementName(){
    return "signal-block";
  }  // getElementName


  @ Override
  public String getToolTipText(){
    switch (status) {

      case FAILURE:
      case WARNING:
          return super.getToolTipText();
      default:
        // Before the block is on a diagram it shows "Input Signal". Afterwards it shows the
        // matched signal's HTML if there is one, otherwise "tag: name", or only whichever of the
        // two is non-empty.
        return (blockDiagram == null) ?
                "Input Signal" :
                (signal != null) ?

                    signal.getToolTipHTML() :

                    tag.isEmpty() ? name :
                            tag + (name.isEmpty() ? "" : ": " + name);
    }

  }  // getToolTipText


  @ Override
  boolean hasEntryPorts() {
    // No inputs: data reaches this block only through the list given to process.
    return false;
  }  // hasEntryPorts


  @ Override
  void init(double[] t) {

    // With no time vector, the signal's own sample times are used, converted from milliseconds to
    // seconds; for example, 2500 ms becomes 2.5.
    if (t == null) {

      // take the time vector from the signal itself
      time = new double[signal.NUMBER_OF_VALUES];
      for (int i = 0; i < signal.NUMBER_OF_VALUES; i++)
        time[i] = signal.getTime(i)/1000d;
      output = signal.getValues();

    } else if (Arrays.equals(time, t)) {

      // no action if time vector equals previous time vector
    } else {

      super.init(t);

      if (signal == null)
        throw new IllegalStateException (
                "Process signal block before initialising.");

      // The given times are seconds relative to the signal's first sample: with a first time of
      // 1000000 ms, t[i] = 0.5 maps to 1000500 ms.
      long t0 = signal.getTime(0);
      long[] newTime = new long[t.length];
      for (int i = 0; i < newTime.length; i++)
        newTime[i] = t0 + (long) (t[i]*1000);

      // resample onto the given time vector with nearest-neighbour extrapolation
      output = DSP.resample(signal,
              newTime,
              new DSP.ResamplingMethod[]{DSP.Extrapolate.NEAREST}).getValues();
    }  // if

  }  // init


  @ Override
  Element makeElement(Document d){

    Element e = d.createElementNS("http://www.signal-blocks.example/ns/2009/BlockLib", getElementName());
    
    e.setAttributeNS(null, "id", Integer.toString(ID));
    e.setIdAttributeNS(null, "id", true);

    e.setAttributeNS(null, "tag", tag);
    e.setAttributeNS(null, "name", name);

    e.appendChild(makeBoundsElement(d));

    return e;

  }  // makeElement


  boolean matches(Signal s) {
    // Both fields must match exactly, including case.
    return s.getTag().equals(tag) && s.getName().equals(name);
  }  // matches


  @ Override
  public void paintIcon(Component c, Graphics g, int x, int y){

    super.paintIcon(c, g, x, y);

    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setColor(c.getForeground());
    g2d.setRenderingHints(Skin.RENDERING_HINTS);

    AffineTransform a = g2d.getTransform();

    a.translate(x + 15, y );
    g2d.setTransform(a);
    g2d.setStroke(STROKES[1]);

    g2d.drawLine(0, 40, 30, 40);
    g2d.drawLine(0, 40, 0, 15);
    g2d.draw( new CubicCurve2D.Float( 5f, 35f, 10f, -5f, 15f, 35f, 30f, 25f));

    g2d.setFont(font);
    FontMetrics fm = g2d.getFontMetrics();
    // The label is the tag, or the name when the tag is null or empty.
    String s = (tag == null || tag.isEmpty()) ? name : tag;
    int length = s.length();
    // Each pass keeps one fewer leading character of the original text and appends "...": ABCDEFGH
    // becomes ABCDEFG..., then ABCDEF..., until the text fits or one character remains.
    while (fm.stringWidth(s) > getIconWidth() && length > 1)
      s = s.substring(0, --length) + "...";
    g2d.drawString(s,
            15f - fm.stringWidth(s)/2f,
            55f);
    g2d.dispose();

  }  // paintIcon


  @ Override
  void populateEditPanel(JPanel p){

    p.setBorder(Skin.getBorder("Signal"));
    p.setLayout(new GridBagLayout());
    
      final JTextField tagTextField = new JTextField(tag, 20);
      final JTextField nameTextField = new JTextField(name, 20);
      // Edits are committed only when either field loses focus, and then both fields are copied
      // together.
      FocusAdapter l = new FocusAdapter() {
          
          @ Override
          public void focusLost(FocusEvent fe) {         
              LOGGER.finest(fe.toString());

              tag = tagTextField.getText();
              name = nameTextField.getText();
              fireEdit();
          }  // focusLost
          
      };  // FocusAdapter
     
      tagTextField.addFocusListener(l);
      nameTextField.addFocusListener(l);

    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.BASELINE_LEADING;
    gc.insets = new Insets(0, 2, 0, 2);

    gc.gridx = 0;
    gc.gridy = 0;
    p.add(new JLabel("tag"),gc);

    gc.gridx++;
    p.add(tagTextField,gc);

    gc.gridx = 0;
    gc.gridy++;
    p.add(new JLabel("description"),gc);

    gc.gridx++;
    p.add(nameTextField,gc);

  }  // populateEditPanel


  @ Override
  Data process(List<Data> list) {

    signal = null;

    if (list == null)
      return null;

    // The first matching entry wins; later matches are ignored.
    for (Data d : list) {

      if (d.containsSignal() && matches(d.SIGNAL)) {
        signal = d.SIGNAL;
        return new Data(signal);
      }

    }  // for list

    return null;

  }  // process


  @ Override
  public void readExternal(ObjectInput i) throws IOException,
          ClassNotFoundException {
    super.readExternal(i);
    // Order must match writeExternal: tag, then name.
    tag = i.readUTF();
    name = i.readUTF();

  }  // readExternal


  @ Override
  double[] step(int n, double[]... a) {

    // there is no external port and output was already set in init
    return output;

  }  // step


  @ Override
  public void writeExternal(ObjectOutput o) throws IOException {
    super.writeExternal(o);
    o.writeUTF(tag);
    o.writeUTF(name);

  }  // writeExternal


}  // class SignalBlock

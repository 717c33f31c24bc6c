/*
 * Statistical process control block that can be created, copied, saved to XML and shown with a
 * tooltip like the other blocks. process looks only at the first input, requires it to be a
 * signal, and returns null for every input.
 */
package com.zenvitix.signal.blocks;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Statistical Process Control (SPC) block.
 *
 */

class SpcBlock extends Block {

  /**
   * Serializable version identifier.
   */
  static final long serialVersionUID = 2212L;
  
  /**
   * Constructs a new SPC block.
   */
  public SpcBlock() {
    // A square block, three times the default font size on each side.
    super(new Rectangle(new Dimension(3*DEFAULT_FONT_SIZE,3*DEFAULT_FONT_SIZE)));

  }  // SpcBlock


  SpcBlock(Element e) {
    this();
    // The id attribute must hold a base-10 integer or parseInt throws NumberFormatException.
    ID = Integer.parseInt(e.getAttributeNS(null,"id"),10);

    setLocation(e);

  }  // SpcBlock


// overridden methods

  @ Override
  Block copy(int i) {
    SpcBlock s = new SpcBlock();
    // The copy takes only the new id, since the block has no other settings to carry over.
    s.ID = i;
    return s;
  }  // copy

  @ Override
  void firePortEvent(Port port) {}

  @ Override
  String getElementName(){
    return "statistical-process-control-block";
  }  // getElementName


  @ Override
  public String getToolTipText(){
    switch (status) {
      case FAILURE:
      case WARNING:
          return super.getToolTipText();
      default:
        return (blockDiagram == null) ?
                "SPS" :
                "Statistical process control";
    }  // switch
  }  // getToolTipText


  @ Override
  Element makeElement(Document d) {
    Element e = d.createElementNS("http://www.signal-blocks.example/ns/2009/BlockLib", getElementName());

    e.setAttributeNS(null, "id", Integer.toString(ID));
    e.setIdAttributeNS(null, "id", true);

    e.setAttributeNS(null, "attrib", null);

    e.appendChild(makeBoundsElement(d));

    return e;

  }  // makeElement


  @ Override
  Data process(List<Data> list) {
    if (list == null || list.isEmpty())
      return null;

    Data d = list.get(0);
    if (!d.containsSignal())
      return null;

    // TODO : implement process

    return null;

  }  // process


}  // class SpcBlock

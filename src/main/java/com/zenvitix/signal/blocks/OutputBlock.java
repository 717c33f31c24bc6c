/*
 * Holds the data that reaches its single input port and has no exit port. Each process call stores
 * a new copy of the first incoming data object and returns it. In XML it is written with only its
 * id and bounds, and the element constructor restores those over the default layout. Its icon is a
 * right-pointing triangle, and the tooltip shows the status message on failure or warning.
 */
package com.zenvitix.signal.blocks;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Special block to facilitate a subsystem via a subdiagram.
 */
class OutputBlock extends Block {

    static final long serialVersionUID = 2212L;

    /**
     * Latest output data object.
     */
    private Data data = null;

    /**
     * Default constructor.
     */
    public OutputBlock() {
        super(new Rectangle(new Dimension(36, 24)));
        // The single port sits on the left edge at half of the 24-pixel height.
        PORTS.add(new Port("1", new Point(0, 12)));
    }

    /**
     * XML Element constructor.
     *
     * @param element the XML element
     */
    OutputBlock(Element element) {
        // The default constructor builds the size and port first; then the id and position are
        // taken from the element, and parseInt throws if the id is not a decimal integer.
        this();
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        setLocation(element);
    }

    @Override
    Block copy(int newID) {
        // Only the id is carried over, so the copy starts with no stored data.
        OutputBlock out = new OutputBlock();
        out.ID = newID;
        return out;
    }

    @Override
    void firePortEvent(Port port) {
    }

    @Override
    String getElementName() {
        return "output-block";
    }

    @Override
    public String getToolTipText() {

        switch (status) {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
        }

        return blockDiagram == null ? "Subsystem Output" : "Output";
    }

    @Override
    boolean hasExitPort() {
        return false;
    }

    @Override
    Element makeElement(Document document) {

        Element out =document.createElementNS("http://www.signal-blocks.example/ns/2009/BlockLib",
                getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);

        out.appendChild(makeBoundsElement(document));
        return out;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(component.getForeground());

        Path2D shape = new Path2D.Float();
        // triangle pointing right
        shape.moveTo(x, y);
        shape.lineTo(x + getIconWidth(), y + getIconHeight() / 2);
        shape.lineTo(x, y + getIconHeight());
        shape.closePath();

        paintBackground(shape, component, g2);
        g2.dispose();
    }

    @Override
    void populateEditPanel(JPanel panel) {
    }

    @Override
    Data process(List<Data> list) {

        // A null list keeps and returns the stored data, and so does an empty list, because its
        // iterator has no element.
        if (list == null) return data;

        Iterator<Data> iterator = list.iterator();
        if (iterator.hasNext()) {
            Data first = iterator.next();
            // Inputs after the first are ignored, and a null first entry clears the stored data.
            data = first == null ? null : new Data(first);
        }

        return data;
    }
}

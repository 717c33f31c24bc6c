/*
 * Records the data arriving on its single input port and displays it rather than passing it on,
 * since process always returns null. It stores the first input, or NaN data if there is none.
 * paintIcon then shows the scalar value, "[...]" for a signal, or "NaN", and resizes the block to
 * fit that text. For a signal, the tooltip shows the signal's own HTML summary.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Probe to monitor passing signal.
 */
class ProbeBlock extends Block {

    static final long serialVersionUID = 2212L;

    /**
     * Latest input data object.
     */
    private Data data;

    /**
     * Default constructor.
     */
    public ProbeBlock() {
        super(new Rectangle(new Dimension(54, 32)));
        // The larger font sets the size of the value text and of the margin used when the icon
        // resizes itself.
        this.font = this.font.deriveFont(DEFAULT_FONT_SIZE * 1.5f);
        // Starting with NaN data gives the tooltip and the icon something to show before the first
        // process call.
        this.data = new Data(Double.NaN);
        PORTS.add(new Port("1", new Point(0, 16)));

    }

    /**
     * XML Element constructor.
     *
     * @param element the XML element
     */
    ProbeBlock(Element element) {
        this();
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        setLocation(element);
    }

    @Override
    boolean hasExitPort() {
        return false;
    }

    @Override
    Block copy(int newID) {
        // The copy starts with NaN data, not with this probe's current reading.
        ProbeBlock out = new ProbeBlock();
        out.ID = newID;
        return out;
    }

    @Override
    void firePortEvent(Port port) {
    }

    @Override
    String getElementName() {
        return "probe-block";
    }

    @Override
    public String getToolTipText() {

        switch (status) {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
        }

        return data.containsSignal() ? data.SIGNAL.getToolTipHTML() : "Probe"; 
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

        float margin = this.font.getSize2D() / 2;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(component.getForeground());
        g2.setRenderingHints(Skin.RENDERING_HINTS);

        float[] text;
        // size the block to fit the value
        String label = data.containsScalar() ? Double.toString(data.SCALAR) 
                : data.containsSignal() ? "[...]" : "NaN";
        TextLayout textLayout = new TextLayout(label, this.font, 
                g2.getFontRenderContext());
        float height = (float) textLayout.getBounds().getHeight();
        Dimension size = getSize();
        size.width = (int) (textLayout.getVisibleAdvance() + 2 * margin);
        // The height is rounded to an even number: text 11 high with a margin of 6 gives (11+12)/2
        // = 11.5, rounded to 12, times 2 = 24.
        size.height = Math.round((height + 2 * margin) / 2) * 2;
        setSize(size);
        // The baseline is placed so the text is centred vertically: for a height of 24 and text 11
        // high it lies 17.5 below y.
        text = new float[]{x + margin, y + (size.height + height) / 2};

        // The new size is set before super.paintIcon, so the background is drawn after the resize.
        super.paintIcon(component, g2, x, y);
        textLayout.draw(g2, text[0], text[1]);

        // release resources
        g2.dispose();
    }

    @Override
    void populateEditPanel(JPanel panel) {
    }

    @Override
    Data process(List<Data> list) {

        // An empty list or a null first entry resets the display to NaN; otherwise the first input
        // is kept and any others are ignored.
        this.data = list.isEmpty() || list.get(0) == null 
                ? new Data(Double.NaN) : list.get(0);

        return null;
    }

    /**
     * Set data manually.
     *
     * @param data data to copy
     */
    void setData(Data data) {
        this.data = new Data(data);
    }
}

/*
 * Models a round input block that feeds data into a diagram under a port number. process either
 * returns the last stored data or copies the first incoming item into that store, and setData
 * fills the store directly. The port number is drawn inside the circle, saved as an XML attribute
 * and written to object streams.
 */
package com.zenvitix.signal.blocks;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class InputBlock extends Block {

	static final long serialVersionUID = 2212;

	/**
	 * Port number shown in the icon and tooltip; copy, makeElement and writeExternal carry it, but
	 * not data.
	 */
	int						port	= 1;
	private Data			data	= null;

	public InputBlock() {
		super(new Rectangle(new Dimension(24, 24)));
		// Port digits are drawn at 1.5 times the default size to fill the 24-pixel circle.
		font = font.deriveFont(DEFAULT_FONT_SIZE * 1.5f);
	}

	InputBlock(Element element) {
		this();

		ID = Integer.parseInt(element.getAttributeNS(null, "id"));
		port = Integer.parseInt(element.getAttributeNS(null, "port"));

		setLocation(element);
	}

	@Override
	Block copy(int id) {
		final InputBlock out = new InputBlock();

		out.port = port;

		out.ID = id;

		return out;
	}

	@Override
	void firePortEvent(Port port) {
	}

	@Override
	String getElementName() {
		return "input-block";
	}

	@Override
	public String getToolTipText() {
		switch (status) {
		case FAILURE:
		case WARNING:
			return super.getToolTipText();
		default:
			// Without an owning diagram the block is labelled as a subsystem input rather than a
			// numbered port.
			return blockDiagram == null ? "Subsystem Input" : "Input Port " + port;
		}
	}

	@Override
	boolean hasEntryPorts() {
		return false;
	}

	@Override
	Element makeElement(Document document) {
		// create syntax element
		final Element out = document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib",
				getElementName());
		out.setAttributeNS(null, "id", Integer.toString(ID));
		// mark id as attribute of type ID
		out.setIdAttributeNS(null, "id", true);

		out.setAttributeNS(null, "port", Integer.toString(port));

		out.appendChild(makeBoundsElement(document));

		return out;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		final Graphics2D g = (Graphics2D) graphics.create();

		final Rectangle bounds = getBounds();

		// The circle uses the full block width and height, drawn at the given icon origin.
		final Shape shape = new Ellipse2D.Double(x, y, bounds.width, bounds.height);

		paintBackground(shape, component, g);

		g.setColor(component.getForeground());

		final FontRenderContext context = g.getFontRenderContext();

		final TextLayout textLayout = new TextLayout(Integer.toString(port), font, context);
		textLayout.draw(g, getCenterX() - textLayout.getVisibleAdvance() / 2,
				getCenterY() + textLayout.getAscent() / 3);

		g.dispose();
	}

	@Override
	Data process(List<Data> input) {
		if (input == null || input.isEmpty()) {
			// With no input the stored data is returned, which is null until setData or an earlier
			// call has set it.
			return data;
		}

		// take the first input only
		for (final Data in : input) {
			// Only the first element is used: a new Data is built from it, stored in data and
			// returned on the first loop pass.
			return data = new Data(in);
		}

		return data;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		port = in.readInt();
	}

	void setData(Data input) {
		// Replaces the stored data with a new Data built from input, for later process calls with
		// no input.
		data = new Data(input);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		out.writeInt(port);
	}

}

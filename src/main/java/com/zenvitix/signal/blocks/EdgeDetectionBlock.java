/*
 * Defines a diagram block that stores a choice of rising or falling edge detection, draws it as an
 * icon and lets the user change it from a combo box in its edit panel. The choice persists in two
 * ways: `makeElement` and the `Element` constructor write and read it by constant name in XML,
 * while `writeExternal` and `readExternal` write and read it by ordinal as one byte after the
 * superclass state. `copy` makes a new block with the same detection and a caller-supplied id.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class EdgeDetectionBlock extends Block {

	enum Detection {
		RISE, FALL;

		@Override
		public String toString() {
			// Yields the lowercase constant name, so RISE shows as "rise" both in the icon label
			// and in the tooltip, which then reads "rise-edge detection".
			return name().toLowerCase().replace('_', ' ');
		}
	}

	static final long serialVersionUID = 2212L;
	private Detection detection;

	/**
	 * Default constructor
	 */
	public EdgeDetectionBlock() {
		this(Detection.RISE);
	}

	EdgeDetectionBlock(Detection function) {
		super(new Rectangle(new Dimension(60, 60)));
		this.detection = function;
	}

	EdgeDetectionBlock(Element element) {
		// `valueOf` throws IllegalArgumentException when the attribute holds anything but an exact
		// constant name such as "RISE".
		this(Detection.valueOf(element.getAttributeNS(null, "function")));
		ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
		setLocation(element);
	}

	@Override
	Block copy(int id) {
		EdgeDetectionBlock out = new EdgeDetectionBlock(detection);
		out.ID = id;
		return out;
	}

	@Override
	void firePortEvent(Port port) {

	}

	@Override
	String getElementName() {
		return "edge-detection-block";
	}

	@Override
	public String getToolTipText() {
		switch (status) {
			case FAILURE:
			case WARNING:
				return super.getToolTipText();
			default:
				return blockDiagram == null ? "Edge Detection"
						: String.format("%s-edge detection", detection);
		}
	}

	@Override
	Element makeElement(Document document) {

		Element out = document.createElementNS("http://www.signal-lib.example/ns/2009/HumEngLib",
				getElementName());
		out.setAttributeNS(null, "id", Integer.toString(ID));
		out.setIdAttributeNS(null, "id", true);

		out.setAttributeNS(null, "function", detection.name());
		out.appendChild(makeBoundsElement(document));
		return out;
	}

	@Override
	public void paintIcon(Component c, Graphics g_, int x, int y) {
		super.paintIcon(c, g_, x, y);

		// Drawing goes to a copy of the graphics context, so the transform and stroke changes
		// below do not leak to the caller, and the copy is disposed at the end.
		Graphics2D g = (Graphics2D) g_.create();
		g.setRenderingHints(Skin.RENDERING_HINTS);
		g.setColor(c.getForeground());

		g.setStroke(STROKES[1]);

		AffineTransform transform = g.getTransform();
		// Moves the origin to a 30-pixel baseline inside the 60 by 60 block, offset 15 from the
		// left and 25 from the top, and all the coordinates below are relative to it.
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
		FontMetrics metrics = g.getFontMetrics();
		String label = detection.toString();
		// Centres the label under the baseline: its width is halved and subtracted from 15, the
		// middle of the 30-pixel line.
		g.drawString(label, 15 - metrics.stringWidth(label) / 2f, 30);

		g.dispose();
	}

	@Override
	void populateEditPanel(JPanel panel) {

		final JComboBox<Detection> functionCombo = new JComboBox<>(
				Detection.values());
		functionCombo
				.addActionListener(e -> detection = (Detection) functionCombo
						.getSelectedItem());
		// Selecting the item after the listener is attached fires it once, which stores the same
		// value back into the field.
		functionCombo.setSelectedItem(detection);

		panel.setBorder(Skin.getBorder("Edge Detection"));
		panel.setLayout(new java.awt.GridBagLayout());
		panel.setOpaque(false);
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 10);
		c.gridx = 0;
		c.gridy = 0;
		panel.add(new JLabel("detection"), c);
		c.gridx++;
		panel.add(functionCombo, c);
	}

	@Override
	Data process(List<Data> input) {

		// A null or empty input list yields no output.
		if (input == null || input.isEmpty())
			return null;

		Data data = input.get(0);

		return null;
	}

	@Override
	public void readExternal(ObjectInput in)
			throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Reads the byte that `writeExternal` wrote after the superclass state, so reordering the
		// enum constants would change the meaning of stored data.
		detection = Detection.values()[in.readByte()];
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(detection.ordinal());
	}
}

/*
 * Models an initial-condition block with one port. It outputs a stored value ic at the first step
 * or when no input is present, and otherwise passes its first input through. The value comes from
 * a constructor, an XML element or an object stream, and can be changed in the edit panel.
 * makeElement and writeExternal save the same single double after the inherited state.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class InitialConditionBlock extends Block {

	static final long serialVersionUID = 2212;

	private double	ic	= 0;

	public InitialConditionBlock() {
		this(0);
	}

	/**
	 * The single port sits at x 0, y 30, which is half the 60-pixel block height.
	 */
	InitialConditionBlock(double initialCondition) {
		super(new Rectangle(new Dimension(60, 60)));
		ic = initialCondition;
		PORTS.add(new Port("1", new Point(0, 30)));
	}

	InitialConditionBlock(Element element) {
		// Parses the attribute that makeElement writes with Double.toString; a value
		// Double.parseDouble cannot read throws NumberFormatException before ID or location are
		// set.
		this(Double.parseDouble(element.getAttributeNS(null, "initial-condition")));

		ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);

		setLocation(element);
	}

	@Override
	Block copy(int id) {
		// Only ic is carried over; the port comes from the constructor and the new block takes the
		// caller's id.
		final InitialConditionBlock out = new InitialConditionBlock(ic);

		out.ID = id;

		return out;
	}

	@Override
	void firePortEvent(Port port) {
	}

	@Override
	String getElementName() {
		return "initial-condition-block";
	}

	private String getLabel() {
		return "IC";
	}

	@Override
	public String getToolTipText() {
		// Failure and warning states keep the inherited tooltip so their message shows instead of
		// the block name.
		switch (status) {
		case FAILURE:
		case WARNING:
			return super.getToolTipText();
		default:
			return "Initial Condition";
		}
	}

	@Override
	Element makeElement(Document document) {
		// create syntax element
		final Element out = document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib",
				getElementName());
		out.setAttributeNS(null, "id", Integer.toString(ID));
		// mark id as attribute of type ID
		out.setIdAttributeNS(null, "id", true);

		out.setAttributeNS(null, "initial-condition", Double.toString(ic));

		out.appendChild(makeBoundsElement(document));

		return out;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		super.paintIcon(component, graphics, x, y);// paints box

		final Graphics2D g = (Graphics2D) graphics.create();

		g.setColor(component.getForeground());

		String label = getLabel();

		// draw name
		final TextLayout textLayout = new TextLayout(label, new Font("Dialog", Font.PLAIN,
				DEFAULT_FONT_SIZE * 2), g.getFontRenderContext());

		g.setRenderingHints(Skin.RENDERING_HINTS);

		final Rectangle bounds = getBounds();
		// Centres the label horizontally and moves the baseline down by ascent/2.5 so the glyphs
		// sit roughly on the centre line.
		textLayout.draw(g,
				getCenterX() - textLayout.getVisibleAdvance() / 2,
				getCenterY() + textLayout.getAscent() / 2.5f);

		// draw value
		final FontMetrics metrics = g.getFontMetrics();
		label = Skin.format(ic);
		// The value uses the graphics object's current font, with its baseline 55 pixels below the
		// icon's top, near the bottom of the 60-pixel box.
		g.drawString(label, getCenterX() - metrics.stringWidth(label) / 2f, y + 55);

		g.dispose();
	}

	@Override
	void populateEditPanel(JPanel panel) {
		// Double.toString keeps full precision, e.g. 0.5 appears as "0.5".
		final JTextField icField = new JTextField(Double.toString(ic), 20);
		// Parses the field text into ic, then notifies listeners through fireEdit; the event
		// argument is never read, so the focus listener below can pass null.
		final ActionListener listener = event -> {
			ic = Num.parseDouble(icField.getText());
			fireEdit();
		};
		icField.addActionListener(listener);

		icField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent event) {
				listener.actionPerformed(null);
			}
		});

		icField.setToolTipText("");

		panel.setBorder(Skin.getBorder("Initial Condition"));

		panel.setLayout(new GridBagLayout());
		panel.setOpaque(false);

		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		// left, top, right, bottom
		c.insets = new Insets(0, 10, 0, 10);
		c.gridx = 0;
		c.gridy = 0;

		// The label goes in column 0 and the field in column 1 of row 0, each with 10-pixel left
		// and right insets.
		panel.add(new JLabel("value"), c);
		c.gridx++;
		panel.add(icField, c);
	}

	@Override
	Data process(List<Data> input) {
		// With no input the block emits its own value as new Data; otherwise the first input
		// object is returned as is.
		if (input == null || input.isEmpty()) { return new Data(ic); }

		return input.get(0); // just passes the signal
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// Must read in the order writeExternal writes: inherited state first, then the double.
		ic = in.readDouble();
	}

	@Override
	double[] step(int index, double[]... input) {
		// Index 0 always yields ic; later indices copy the matching sample of the first input, or
		// ic if there is none. For example, ic 2 and input {5, 6, 7} give 2, 6, 7 at indices 0 to
		// 2.
		output[index] = (index == 0 || input[0] == null) ? ic : input[0][index];

		return output;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		out.writeDouble(ic);
	}

}

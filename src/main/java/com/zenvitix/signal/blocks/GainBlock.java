/*
 * Multiplies its input by a number typed into the block, which is held as text in the inherited
 * value field and read back through getValue. process scales a whole signal or a scalar, while
 * step computes one sample into the shared output array. paintIcon draws the text inside a
 * right-pointing triangle with curved sides and widens the block to fit the text.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.signal.Signal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Path2D;
import java.util.List;

import org.w3c.dom.Element;

class GainBlock extends ConstantBlock {
	static final long serialVersionUID = 2212L;

	public GainBlock() {
		this("1");
	}

	GainBlock(String gain) {
		super(gain);
		// Port 1 sits on the left edge, halfway down the 46 by 46 block.
		this.PORTS.add(new Port("1", new Point(0, 23)));
		this.setSize(new Dimension(46, 46));
	}

	GainBlock(Element element) {
		super(element);
	}

	@Override
	Block copy(int id) {
		GainBlock out = new GainBlock(this.value);
		out.ID = id;

		return out;
	}

	@Override
	String getElementName() {
		return "gain-block";
	}

	@Override
	public String getToolTipText() {
		switch ( this.status ) {
			case FAILURE:
			case WARNING:
				return super.getToolTipText();

			default:
				// Outside a diagram the tooltip gives just the block name; inside one it also
				// shows the current gain.
				return null == this.blockDiagram ? "Gain" : "Gain: " + this.getValue();
		}
	}

	@Override
	boolean hasEntryPorts() {
		return true;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		LOGGER.finest("Painting " + this + " icon at: (" + x + ", " + y + ')');

		// TextLayout rejects an empty string, so an empty value is replaced by a single space
		// before layout.
		if ( this.value.isEmpty() )
			this.value = " ";

		Graphics2D g = (Graphics2D)graphics.create();
		FontRenderContext context = g.getFontRenderContext();
		this.textLayout = new TextLayout(this.value, this.font, context);

		float margin = 0.5f*this.font.getSize2D()
				, cp // control point location relative to top
				, height = (float)this.textLayout.getBounds().getHeight();

		Rectangle bounds = this.getBounds();
		// The block is never narrower than it is tall. Its width is the larger of the height and
		// the text advance plus four margins.
		bounds.width = Math.max(bounds.height, StrictMath.round(this.textLayout.getVisibleAdvance() + 4.f*margin));
		this.setSize(bounds.getSize());
		// With a 12-point font the margin is 6, so a 46 by 46 block gives cp = max(0, 27.6 - 6 -
		// 4.6) = 17; wider blocks give a smaller cp.
		cp = Math.max(0.f, 0.6f*bounds.height - margin - 0.1f*bounds.width);

		Path2D shape = new Path2D.Double();
		shape.moveTo(x, y);
		shape.quadTo(x + bounds.width, y + cp, x + bounds.width, y + 0.5*bounds.height);
		shape.quadTo(x + bounds.width, y + bounds.height - cp, x, y + bounds.height);
		shape.closePath();

		this.paintBackground(shape, component, g);

		// The text starts one margin in from the left, with its baseline set so the text bounds
		// are centred vertically.
		float[] text = { // text location, at the baseline
				x + margin
				, y + 0.5f*(bounds.height + height)
		};
		g.translate(text[0], text[1]);

		if ( this.editMode ) {
			// SELECT_IDC holds the two selection ends, the second being the caret. A highlight is
			// painted only when both ends are set and differ, and the caret is drawn whenever the
			// second end is set.
			if ( SELECT_IDC[0] >= 0 && SELECT_IDC[1] >= 0 && SELECT_IDC[0] != SELECT_IDC[1] ) {
				g.setColor(SELECTION_COLOUR[0]);
				g.fill(this.textLayout.getLogicalHighlightShape(SELECT_IDC[0], SELECT_IDC[1]));
			}

			if ( SELECT_IDC[1] >= 0 ) {
				g.setColor(Color.BLACK);

				for ( Shape caretShape : this.textLayout.getCaretShapes(SELECT_IDC[1]) )
					if ( caretShape != null )
						g.draw(caretShape);
			}
		}

		g.setColor(component.getForeground());
		this.textLayout.draw(g, 0.f, 0.f);
		// Pixel bounds are taken at the text origin given explicitly in block coordinates.
		this.textBounds = this.textLayout.getPixelBounds(context, text[0], text[1]);

		g.dispose();
	}

	@Override
	Data process(List<Data> input) {
		if ( input == null || input.isEmpty() ) return null;

		Data data = input.get(0);

		if ( data == null ) return null;

		// Signals are checked before scalars, and anything else gives null.
		double gain = this.getValue();

		if ( data.containsSignal() ) {
			Signal signal = data.SIGNAL.math(Signal.Operator.MULTIPLY, gain);
			signal.setName(data.SIGNAL.getName() + " (amplified)");

			return new Data(signal);
		}

		if ( data.containsScalar() )
			return new Data(data.SCALAR * gain);

		return null;
	}

	@Override
	double[] step(int index, double[]... input) {
		// bail out if the inputs contain a null
		for ( double[] in : input )
			if ( in == null )
				return null;

		// Only the first input array is used; with no inputs the output array comes back
		// unchanged. The returned array is the block's own field, shared across calls.
		if ( input.length > 0 )
			this.output[index] = input[0][index] * this.getValue();

		return this.output;
	}
}

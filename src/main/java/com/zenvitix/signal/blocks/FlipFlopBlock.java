/*
 * Simulates a latch or flip-flop block in a signal diagram, where the chosen Type fixes the input
 * ports, the icon size and the logic rule that produces Q. Every constructor, readExternal and the
 * edit panel route changes of type, dominant input and initial output through set(), which
 * rebuilds the ports and calls fireEdit. Outputs are computed in one of two ways, both through
 * Type.equate: process() turns whole input signals into one output signal, and step() advances a
 * single sample from the previous one. Block state is saved either as an XML element or through
 * externalization.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.DSP;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FlipFlopBlock extends Block {

	static final long serialVersionUID = 2212L;

	/**
	 * Initial Q used before any sample exists; the constructor and writeExternal both round it to
	 * 0 or 1.
	 */
	private double output0;
	private Type type;
	/**
	 * Either "S" or "R"; it only changes behaviour for SR_latch, and any other value makes equate
	 * and paintIcon throw for that type.
	 */
	private String dominant;

	public FlipFlopBlock() {
		this(Type.SR_latch, "R", 0);
	}

	/**
	 * @deprecated use {@link #FlipFlopBlock(Type, String, double)} instead
	 */
	@Deprecated
	FlipFlopBlock(Type type, double initialOutput) {
		this(type, "R", initialOutput);
	}

	FlipFlopBlock(Type type, String dominant, double initialOutput) {
		super(new Rectangle(new Dimension(40, 40)));
		set(type, dominant, (initialOutput > .5d ? 1 : 0));
	}

	FlipFlopBlock(Element element) {
		// The type attribute must hold an enum constant name, as written by makeElement, and a
		// missing dominant-input attribute defaults to "R".
		this(Type.valueOf(element.getAttributeNS(null, "type")),
				element.hasAttributeNS(null, "dominant-input") ? element.getAttributeNS(null, "dominant-input") : "R",
				Num.parseDouble(element.getAttributeNS(null, "initial-output")));
		ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
		setLocation(element);
	}

	@Override
	Block copy(final int id) {
		// output0 is already 0 or 1, so the constructor's rounding leaves it unchanged.
		final FlipFlopBlock out = new FlipFlopBlock(type, dominant, output0);
		out.ID = id;
		return out;
	}

	@Override
	void firePortEvent(final Port port) {
	}

	@Override
	String getElementName() {
		return "flip-flop-block";
	}

	@Override
	public String getToolTipText() {
		switch (status) {
		case FAILURE:
		case WARNING:
			return super.getToolTipText();
		default:
			break;
		}
		// Failure and warning tooltips come from the superclass; otherwise a block not yet placed
		// in a diagram shows a generic title.
		return blockDiagram == null ? "Flip-Flop" : type.toString();
	}

	Type getType() {
		return type;
	}

	@Override
	Element makeElement(final Document document) {
		final Element out = document.createElementNS("http://www.signal-lib.example/ns/2009/EngLib", getElementName());
		out.setAttributeNS(null, "id", Integer.toString(ID));
		out.setIdAttributeNS(null, "id", true);
		// Stores name() rather than toString() so that Type.valueOf in the Element constructor can
		// parse it back.
		out.setAttributeNS(null, "type", type.name());
		out.setAttributeNS(null, "dominant-input", dominant);
		out.setAttributeNS(null, "initial-output", Double.toString(output0));
		out.appendChild(makeBoundsElement(document));
		return out;
	}

	@Override
	public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
		final Rectangle bounds = getBounds();
		super.paintIcon(component, graphics, x, y);
		final Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(component.getForeground());
		final TextLayout textLayout = new TextLayout("Q", font, g.getFontRenderContext());
		// The label inset is 40% of the ascent of "Q" in the block font, so it scales with the
		// font.
		final float d = .4f * textLayout.getAscent();
		g.setRenderingHints(Skin.RENDERING_HINTS);
		g.setFont(font);
		final String[] labels = type.getPortLabels();
		switch (type) {
		case SR_latch:
			// For SR_latch the dominant input's label is drawn underlined, so the icon shows which
			// input wins when S and R are both high.
			switch (dominant) {
			case "S":
				AttributedString attrib = new AttributedString(dominant);
				attrib.addAttribute(TextAttribute.FONT, font);
				attrib.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				g.drawString(attrib.getIterator(), x + d, y + d + .3f * bounds.height);
				g.drawString(labels[1], x + d, y + d + .7f * bounds.height);
				break;
			case "R":
				g.drawString(labels[0], x + d, y + d + .3f * bounds.height);
				attrib = new AttributedString(dominant);
				attrib.addAttribute(TextAttribute.FONT, font);
				attrib.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				g.drawString(attrib.getIterator(), x + d, y + d + .7f * bounds.height);
				break;
			default:
				throw new AssertionError("Unsupported dominant input: " + dominant);
			}
			break;
		case D_flip__flop:
		case T_flip__flop:
			g.drawString(labels[0], x + d, y + d + bounds.height / 3);
			// The clock label ">" starts at x with no inset, so it sits against the left edge.
			g.drawString(labels[1], x, y + d + bounds.height * 3 / 4);
			break;
		case Gated_D_latch:
		case JK_latch:
			g.drawString(labels[0], x + d, y + d + .3f * bounds.height);
			g.drawString(labels[1], x + d, y + d + .7f * bounds.height);
			break;
		case Gated_SR_latch:
			g.drawString(labels[0], x + d, y + d + bounds.height / 5);
			g.drawString(labels[1], x + d, y + d + bounds.height / 2);
			g.drawString(labels[2], x + d, y + d + bounds.height * 4 / 5);
			break;
		case SR_flip__flop:
		case JK_flip__flop:
			g.drawString(labels[0], x + d, y + d + bounds.height / 4);
			g.drawString(labels[1], x, y + d + bounds.height / 2);
			g.drawString(labels[2], x + d, y + d + bounds.height * 3 / 4);
			break;
		default:
			throw new AssertionError("Unsupported flip-flop type: " + type);
		}
		g.drawString("Q", x + bounds.width - d - textLayout.getVisibleAdvance(), y + d + bounds.height / 2);
		// Removes ".0" from the formatted initial output, so a value formatted as "1.0" appears as
		// "1" below the icon.
		final String label = Skin.format(output0).replace(".0", "");
		g.drawString(label, getCenterX(), y - d + bounds.height);
		g.dispose();
	}

	@Override
	void populateEditPanel(final JPanel panel) {
		final JComboBox<Type> typeCombo = new JComboBox<>(Type.values());
		typeCombo.setSelectedItem(type);
		final JComboBox<String> dominateCombo = new JComboBox<>(new String[] { "S", "R" });
		dominateCombo.setSelectedItem(dominant);
		dominateCombo.setEnabled(Type.SR_latch.equals(type));
		final JComboBox<Integer> initCombo = new JComboBox<>(new Integer[] { 0, 1 });
		initCombo.setSelectedItem(output0 > 0.5 ? 1 : 0);
		// A single handler reads all three combos and applies them together through set(), so the
		// block always matches the full current selection, whichever control changed.
		final FocusListener focusListener = new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent event) {
				final Type newType = typeCombo.getItemAt(typeCombo.getSelectedIndex());
				final String newDominate = dominateCombo.getItemAt(dominateCombo.getSelectedIndex());
				// The selected index equals the value here because the items are 0 and 1 in that
				// order.
				final int initValue = initCombo.getSelectedIndex();
				// The dominant input only matters for SR_latch, so the combo is enabled only for
				// that type.
				dominateCombo.setEnabled(Type.SR_latch.equals(newType));
				set(newType, newDominate, initValue);
			}
		};
		typeCombo.addActionListener((ActionEvent event) -> {
			focusListener.focusLost(null);
		});
		typeCombo.addFocusListener(focusListener);
		dominateCombo.addActionListener((ActionEvent event) -> {
			focusListener.focusLost(null);
		});
		dominateCombo.addFocusListener(focusListener);
		initCombo.addActionListener((ActionEvent event) -> {
			focusListener.focusLost(null);
		});
		initCombo.addFocusListener(focusListener);
		panel.setBorder(Skin.getBorder("Flip-Flop"));
		panel.setLayout(new GridBagLayout());
		panel.setOpaque(false);
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.BASELINE_LEADING;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 10, 0, 10);
		c.gridx = 0;
		c.gridy = 0;
		panel.add(new JLabel("type"), c);
		c.gridx++;
		panel.add(typeCombo, c);
		c.gridx = 0;
		c.gridy++;
		panel.add(new JLabel("dominant input"), c);
		c.gridx++;
		panel.add(dominateCombo, c);
		c.gridx = 0;
		c.gridy++;
		panel.add(new JLabel("initial output"), c);
		c.gridx++;
		panel.add(initCombo, c);
	}

	@Override
	Data process(final List<Data> input) {
		if ((input == null) || (type == null)) {
			return null;
		}
		final int n = input.size();
		// Throws unless there are exactly 2 or 3 inputs, as the type requires, so the fixed
		// indices 0 to 2 below stay in range.
		type.checkNumberOfArguments(n);
		final List<Signal> signals = new ArrayList<>();
		input.forEach((data) -> {
			signals.add(data.SIGNAL);
		});
		final long[] t;
		if (signals.isEmpty()) {
			t = new long[1];
		} else {
			t = Signal.getCommonTime(signals);
			if (t == null) {
				throw new IllegalArgumentException("Flip-flop block requires signal input.");
			}
		}
		String name = "";
		// Turns every input into booleans on the shared time grid using a 0.5 threshold; a scalar
		// input becomes a constant row of the same length.
		final boolean[][] logic = new boolean[n][t.length];
		for (int i = 0; i < n; i++) {
			final Data data = input.get(i);
			if (data.containsSignal()) {
				// The output is named after the first input that carries a signal, plus the type,
				// for example "clk (D flip-flop)".
				if (name.isEmpty()) {
					name = data.SIGNAL.getName() + " (" + type.toString() + ")";
				}
				for (int j = 0; j < t.length; j++) {
					logic[i][j] = (data.SIGNAL.getValue(t[j]) > .5d);
				}
			} else {
				final boolean value = (data.SCALAR > .5d);
				for (int j = 0; j < t.length; j++) {
					logic[i][j] = value;
				}
			}
		}
		// Uses the first clock or enable sample as the previous one, so the first sample never
		// counts as an edge.
		boolean prev = logic[1][0];
		Signal signal = new Signal(t, type.equate(dominant, output0, prev, logic), Signal.Quantity.OTHER,
				Signal.Unit.none,
				name);
		signal.setSampleHold(true);
		signal = DSP.reduce(signal, 0.1);
		return new Data(signal);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		set(Type.values()[in.readByte()], in.readUTF(), in.readInt());
	}

	private void set(final Type type, final String dominant, final int initialOutput) {
		if (type == null) {
			throw new IllegalArgumentException("Flip-flop type undefined.");
		}
		if (dominant == null) {
			throw new IllegalArgumentException("Flip-flop dominant input undefined.");
		}
		this.type = type;
		this.dominant = dominant;
		output0 = initialOutput;
		final int D;
		switch (type) {
		case JK_flip__flop:
		case SR_flip__flop:
			D = 50;
			break;
		case Gated_SR_latch:
			D = 60;
			break;
		default:
			D = 40;
			break;
		}
		// The square size depends on the type: 50 for the three-input flip-flops, 60 for
		// Gated_SR_latch and 40 for the rest.
		final Rectangle bounds = getBounds();
		bounds.width = D;
		bounds.height = D;
		setSize(bounds.getSize());
		final int n = type.getNumberOfArguments();
		final String[] labels = type.getPortLabels();
		final Set<Port> removals = new HashSet<>();
		// Ports beyond the new label count are removed, and if the block is in a diagram their
		// connections are removed first.
		for (int i = labels.length; i < PORTS.size(); i++) {
			final Port port = PORTS.get(i);
			final Connection conn = port.getConnection();
			if ((blockDiagram != null) && (conn != null)) {
				blockDiagram.removeConnection(conn);
			}
			removals.add(port);
		}
		for (final Port removal : removals) {
			PORTS.remove(removal);
		}
		// Spaces the inputs evenly down the left edge; with an icon height of 40 and two inputs,
		// dy is 20 and the ports sit at y = 10 and 30.
		final int dy = getIconHeight() / n, y0 = dy / 2;
		for (int i = 0; i < n; i++) {
			final Point location = new Point(0, y0 + dy * i);
			// Existing ports are renamed and moved rather than replaced, so connections on the
			// ports that remain are kept.
			if (i < PORTS.size()) {
				PORTS.get(i).setID(labels[i]).setLocation(location);
			} else {
				PORTS.add(new Port(labels[i], location));
			}
		}
		fireEdit();
	}

	@Override
	double[] step(final int index, final double[]... input) {
		type.checkNumberOfArguments(input.length);
		final boolean[] logic = new boolean[input.length];
		for (int i = 0; i < input.length; i++) {
			final double[] in = input[i];
			if (in == null) {
				return null;
			} else {
				logic[i] = (in[index] > 0.5);
			}
		}
		// Simulates one sample: Q comes from the previous output, or from output0 at index 0.
		final double prevQ = (index > 0 ? output[index - 1] : output0);
		// The previous clock is read from input index 1 at the prior sample so that edges are
		// detected across steps; at index 0 the current value is used, so no edge is seen.
		final boolean prevClock = (index > 0 ? input[1][index - 1] > .5d : logic[1]);
		output[index] = type.equate(dominant, prevQ, prevClock, logic);
		return output;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Stores the enum ordinal, so reordering the Type constants would change what earlier
		// serialized data reads back as.
		out.writeByte(type.ordinal());
		out.writeUTF(dominant);
		out.writeInt(output0 > .5d ? 1 : 0);
	}

	enum Type {

		/**
		 * Input 0 is the data input (S, D, J or T). Input 1 is the enable or clock, except for
		 * SR_latch and JK_latch, where it is R or K. Input 2, when present, is R or K.
		 */
		SR_latch, Gated_SR_latch, Gated_D_latch, JK_latch, SR_flip__flop, D_flip__flop, JK_flip__flop, T_flip__flop;

		private void checkNumberOfArguments(final int amount) {
			if (this.getNumberOfArguments() != amount) {
				throw new IllegalArgumentException("Number of arguments for " + this + " should be " + this.getNumberOfArguments());
			}
		}

		double equate(final String dominant, final double prevQ, final boolean prevClock, final boolean... logic) {
			// Wraps each boolean into a one-sample array so that the single-step form reuses the
			// signal form.
			final boolean[][] logics = new boolean[logic.length][1];
			for (int i = 0; i < logic.length; i++) {
				logics[i] = new boolean[] { logic[i] };
			}
			final double[] out = equate(dominant, prevQ, prevClock, logics);
			return out[0];
		}

		double[] equate(final String dominant, final double prevQ, final boolean prevClock, final boolean[]... logic) {
			final double[] out = new double[logic[0].length];
			double previous = prevQ;
			switch (this) {
			case Gated_SR_latch:
				for (int i = 0; i < out.length; i++) {
					// When enabled, S and R both high give NaN; NaN then serves as the previous
					// value until S or R alone sets or resets it.
					out[i] = (logic[1][i] ? (logic[0][i] & logic[2][i] ? Double.NaN : (logic[0][i] ? 1 : logic[2][i] ? 0 : previous)) : previous);
					previous = out[i];
				}
				break;
			case Gated_D_latch:
				for (int i = 0; i < out.length; i++) {
					out[i] = (logic[1][i] ? (logic[0][i] ? 1 : 0) : previous);
					previous = out[i];
				}
				break;
			case JK_flip__flop: {
				boolean prev = prevClock;
				for (int i = 0; i < out.length; i++) {
					// XOR with the previous clock fires on both rising and falling edges; J and K
					// both high toggles Q, and a NaN previous value toggles to 1.
					final boolean edge = logic[1][i] ^ prev;
					out[i] = (edge ? (logic[0][i] & logic[2][i] ? (previous > .5d ? 0 : 1)
																: logic[0][i] ? 1 : (logic[2][i] ? 0 : previous))
								: previous);
					prev = logic[1][i];
					previous = out[i];
				}
			}
			break;
			case JK_latch:
				for (int i = 0; i < out.length; i++) {
					// Level-sensitive with no clock, so while J and K are both high Q toggles on
					// every sample.
					out[i] = (logic[0][i] & logic[1][i] ? (previous > .5d ? 0 : 1) : logic[0][i] ? 1 : (logic[1][i] ? 0 : previous));
					previous = out[i];
				}
				break;
			case D_flip__flop: {
				boolean prev = prevClock;
				for (int i = 0; i < out.length; i++) {
					// Unlike the other clocked types, only a rising edge is detected: a clock of 0
					// then 1 latches D, and 1 then 0 keeps Q.
					final boolean rise = logic[1][i] & !prev;
					out[i] = (rise ? logic[0][i] ? 1 : 0 : previous);
					prev = logic[1][i];
					previous = out[i];
				}
			}
			break;
			case SR_flip__flop: {
				boolean prev = prevClock;
				for (int i = 0; i < out.length; i++) {
					final boolean edge = logic[1][i] ^ prev;
					out[i] = (edge ? (logic[0][i] & logic[2][i] ? Double.NaN : logic[0][i] ? 1 : (logic[2][i] ? 0 : previous))
									: previous);
					prev = logic[1][i];
					previous = out[i];
				}
			}
			break;
			case T_flip__flop: {
				boolean prev = prevClock;
				for (int i = 0; i < out.length; i++) {
					final boolean edge = logic[1][i] ^ prev;
					// Toggles only when an edge coincides with T high; for example, with Q = 0, T
					// high and the clock going 1 to 0, Q becomes 1.
					out[i] = (edge & logic[0][i]) ? (previous > .5d ? 0 : 1) : previous;
					prev = logic[1][i];
					previous = out[i];
				}
			}
			break;
			case SR_latch:
				final boolean[] S = logic[0];
				final boolean[] R = logic[1];
				// The dominant input decides the case where S and R are both high: with "S" Q
				// becomes 1, with "R" Q becomes 0.
				switch (dominant) {
				case "S":
					for (int i = 0; i < out.length; i++) {
						out[i] = (S[i] ? 1 : R[i] ? 0 : previous);
						previous = out[i];
					}
					break;
				case "R":
					for (int i = 0; i < out.length; i++) {
						out[i] = (R[i] ? 0 : S[i] ? 1 : previous);
						previous = out[i];
					}
					break;
				default:
					throw new AssertionError("Unsupported dominant input: " + dominant);
				}
				break;
			default:
				throw new AssertionError("Unsupported flip-flop type: " + this);
			}
			return out;
		}

		/**
		 * Gives 3 for the types that have separate S/J and R/K inputs next to a clock or enable,
		 * and 2 for all others.
		 */
		int getNumberOfArguments() {
			switch (this) {
			case Gated_SR_latch:
			case SR_flip__flop:
			case JK_flip__flop:
				return 3;
			default:
				return 2;
			}
		}

		String[] getPortLabels() {
			final String[] out = new String[getNumberOfArguments()];
			switch (this) {
			case Gated_D_latch:
				out[0] = "D";
				out[1] = "E";
				break;
			case Gated_SR_latch:
				out[0] = "S";
				out[1] = "E";
				out[2] = "R";
				break;
			case JK_latch:
				out[0] = " J";
				out[1] = "K";
				break;
			case SR_latch:
				out[0] = "S";
				out[1] = "R";
				break;
			case D_flip__flop:
				out[0] = "D";
				out[1] = ">";
				break;
			case SR_flip__flop:
				out[0] = "S";
				out[1] = ">";
				out[2] = "R";
				break;
			case JK_flip__flop:
				out[0] = " J";
				out[1] = ">";
				out[2] = "K";
				break;
			case T_flip__flop:
				out[0] = "T";
				out[1] = ">";
				break;
			default:
				throw new AssertionError("Unsupported flip-flop type: " + this);
			}
			return out;
		}

		@Override
		public String toString() {
			// "__" is replaced before "_" so that "SR_flip__flop" becomes "SR flip-flop"; in the
			// other order the double underscore would become two spaces.
			return name().replaceAll("__", "-").replace('_', ' ');
		}
	}
}

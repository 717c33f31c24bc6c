/*
 * Turns one constant-time-step input signal into a filtered signal using a filter chosen by type:
 * band-pass, low-pass, band-reject, high-pass or moving average. The settings are the order, two
 * cut-off frequencies given as fractions of the sample rate, the filter type and a windowing
 * function. The edit panel writes these fields directly from its listeners, and for the band types
 * it keeps the lower cut-off strictly below the upper one. `process` reads the settings each time
 * it runs to build a filter through `DSP`. The settings persist as XML attributes plus one child
 * element per cut-off frequency, and through externalization as an int, two ordinal bytes and the
 * frequencies.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.DSP;
import com.zenvitix.signal.DSP.FilterType;
import com.zenvitix.signal.DSP.Window;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FilterBlock extends Block {

	static final long serialVersionUID = 2212L;

	private int order;
	private double[] cutOffFreqs;
	private FilterType filterType;
	private Window windowingFun;

	/**
	 * Default constructor
	 */
	public FilterBlock() {
		this(60, FilterType.LOW_PASS, Window.Blackman);
	}

	FilterBlock(int order, FilterType type, Window windowingFunction) {
		super(new Rectangle(new Dimension(60, 60)));
		this.order = order;
		this.filterType = type;
		this.windowingFun = windowingFunction;
		// Two entries are assumed elsewhere: index 0 is the single cut-off for low-pass and
		// high-pass, indices 0 and 1 bound the band types, and `readExternal` reads as many
		// doubles as this array holds.
		cutOffFreqs = new double[] { 0.01, 0.02 };
		// The single input port sits at the middle of the block's left edge.
		PORTS.add(new Port("1", new Point(0, 30)));
	}

	FilterBlock(Element element) {
		this(Integer.parseInt(element.getAttributeNS(null, "order"), 10),
				FilterType.valueOf(element.getAttributeNS(null, "type")),
				Window.valueOf(element.getAttributeNS(null, "window")));
		ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
		setLocation(element);

		// `getElementsByTagNameNS` searches all descendants in document order, so the array gets
		// one entry per cut-off-frequency element found, in that order.
		NodeList freqs = element
				.getElementsByTagNameNS("http://www.signal-lib.example/ns/2009/HumEngLib",
						"cut-off-frequency");
		cutOffFreqs = new double[freqs.getLength()];
		for (int i = 0; i < freqs.getLength(); i++) {
			Element freqElement = (Element) freqs.item(i);
			cutOffFreqs[i] = Double.parseDouble(freqElement.getTextContent());
		}
	}

	@Override
	Block copy(int id) {
		FilterBlock out = new FilterBlock(order, filterType, windowingFun);
		// The array is cloned so that editing the copy's frequencies leaves this block's
		// frequencies unchanged.
		out.cutOffFreqs = cutOffFreqs.clone();
		out.ID = id;
		return out;
	}

	@Override
	void firePortEvent(Port port) {

	}

	@Override
	String getElementName() {
		return "filter-block";
	}

	@Override
	public String getToolTipText() {
		switch (status) {
			case FAILURE:
			case WARNING:
				return super.getToolTipText();
			default:
				return blockDiagram == null ? "Discrete Filtering"
						: String.format("%d point %s filter", order, filterType);
		}
	}

	@Override
	Element makeElement(Document document) {

		Element out = document.createElementNS("http://www.signal-lib.example/ns/2009/HumEngLib",
				getElementName());
		out.setAttributeNS(null, "id", Integer.toString(ID));
		out.setIdAttributeNS(null, "id", true);

		out.setAttributeNS(null, "order", Integer.toString(order));
		out.setAttributeNS(null, "type", filterType.name());
		out.setAttributeNS(null, "window", windowingFun.name());
		out.appendChild(makeBoundsElement(document));

		for (double cutOffFreq : cutOffFreqs) {
			Element freq = document.createElementNS("http://www.signal-lib.example/ns/2009/HumEngLib",
					"cut-off-frequency");
			freq.setTextContent(Double.toString(cutOffFreq));

			out.appendChild(freq);
		}
		return out;
	}

	@Override
	public void paintIcon(Component c, Graphics g0, int x, int y) {
		super.paintIcon(c, g0, x, y);

		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHints(Skin.RENDERING_HINTS);
		g.setColor(c.getForeground());

		g.setStroke(STROKES[1]);

		Shape shape = new CubicCurve2D.Float(0, 0, 15, -15, 15, 15, 30, 0);

		AffineTransform transform = g.getTransform();

		// Three copies of the same curve are stacked 12 pixels apart, because each `translate(0,
		// 12)` adds to the previous shift. A short slash is drawn across a curve depending on the
		// type: top and middle for LOW_PASS, middle and bottom for HIGH_PASS, top and bottom for
		// BAND_PASS, and middle only for BAND_REJECT.
		transform.translate(x + 15, y + 18);
		g.setTransform(transform);
		g.draw(shape);
		switch (filterType) {
			case BAND_PASS:
			case LOW_PASS:
				g.drawLine(12, 4, 18, -4);
				break;
			default:
				break;
		}

		transform.translate(0, 12);
		g.setTransform(transform);
		g.draw(shape);
		switch (filterType) {
			case LOW_PASS:
			case BAND_REJECT:
			case HIGH_PASS:
				g.drawLine(12, 4, 18, -4);
				break;
			default:
				break;
		}

		transform.translate(0, 12);
		g.setTransform(transform);
		g.draw(shape);
		switch (filterType) {
			case BAND_PASS:
			case HIGH_PASS:
				g.drawLine(12, 4, 18, -4);
				break;
			default:
				break;
		}

		g.dispose();
	}

	@Override
	void populateEditPanel(JPanel shape) {

		// Both spinners run from one step up to 0.5, which is half the sample rate and the highest
		// frequency a sampled signal can represent.
		double stepSize = 0.001;

		final JSpinner cutOffFreqSpinner0 = new JSpinner(
				new SpinnerNumberModel(cutOffFreqs[0], stepSize, 0.5, stepSize)) {
			@Override
			public String getToolTipText() {
				return "Fraction of the signal sample rate";
			}
		};
		final JSpinner cutOffFreqSpinner1 = new JSpinner(
				new SpinnerNumberModel(cutOffFreqs[1], stepSize, 0.5, stepSize)) {
			@Override
			public String getToolTipText() {
				return "Fraction of the signal sample rate";
			}
		};

		ChangeListener listener0 = e -> {
			double value0 = (Double) cutOffFreqSpinner0.getValue();
			switch (filterType) {
				case BAND_PASS:
				case BAND_REJECT:
					// For band types a lower cut-off that reaches the upper one is rejected by
					// putting the stored value back. For example, with {0.01, 0.02}, entering 0.02
					// reverts the spinner to 0.01, and that revert fires this listener again with
					// an accepted value.
					if (value0 < cutOffFreqs[1]) {
						cutOffFreqs[0] = value0;
					} else {
						cutOffFreqSpinner0.setValue(cutOffFreqs[0]);
					}
					break;
				case LOW_PASS:
				case HIGH_PASS:
					cutOffFreqs[0] = value0;
					break;
				default:
					break;
			}
			fireEdit();
		};

		cutOffFreqSpinner0.addChangeListener(listener0);
		// A non-null tooltip registers the spinner with Swing's tooltip manager, so the overridden
		// `getToolTipText` is actually shown.
		cutOffFreqSpinner0.setToolTipText("");
		cutOffFreqSpinner1
				.addChangeListener(e -> {
					double value1 = (Double) cutOffFreqSpinner1.getValue();
					// The upper cut-off must stay strictly above the lower one whatever the filter
					// type, otherwise the spinner is reset to the stored value.
					if (value1 > cutOffFreqs[0]) {
						cutOffFreqs[1] = value1;
					} else {
						cutOffFreqSpinner1.setValue(cutOffFreqs[1]);
					}
					fireEdit();
				});
		cutOffFreqSpinner1.setToolTipText("");

		final JSpinner orderSpinner = new JSpinner(new SpinnerNumberModel(order,
				2, 3600, 2));
		orderSpinner.addChangeListener(e -> {
			order = (Integer) orderSpinner.getValue();
			fireEdit();
		});

		final JComboBox<Window> windowCombo = new JComboBox<>(Window.values());
		windowCombo.addActionListener(e -> {
			windowingFun = (Window) windowCombo.getSelectedItem();
			fireEdit();
		});
		windowCombo.setSelectedItem(windowingFun);

		final JComboBox<FilterType> filterTypeComboBox = new JComboBox<>(
				FilterType.values());
		filterTypeComboBox
				.addActionListener(e -> {
					filterType = (FilterType) filterTypeComboBox
							.getSelectedItem();
					switch (filterType) {
						case BAND_PASS:
						case BAND_REJECT:
							// After switching to a band type, an inverted or equal pair is
							// repaired. For example, {0.02, 0.02} raises the upper to 0.021, while
							// an upper already at 0.5 instead lowers the lower to 0.499. The array
							// is assigned before `setValue`, so the spinner listeners then accept
							// the new values.
							if (cutOffFreqs[0] >= cutOffFreqs[1]) {
								if (cutOffFreqs[1] < 0.5)
									cutOffFreqSpinner1.setValue(cutOffFreqs[1] =
											cutOffFreqs[0] + stepSize);
								else
									cutOffFreqSpinner0.setValue(cutOffFreqs[0] =
											cutOffFreqs[1] - stepSize);
							}
							cutOffFreqSpinner0.setEnabled(true);
							cutOffFreqSpinner1.setEnabled(true);
							windowCombo.setEnabled(true);
							break;
						case LOW_PASS:
						case HIGH_PASS:
							cutOffFreqSpinner0.setEnabled(true);
							cutOffFreqSpinner1.setEnabled(false);
							windowCombo.setEnabled(true);
							break;
						case MOVING_AVERAGE:
							cutOffFreqSpinner0.setEnabled(false);
							cutOffFreqSpinner1.setEnabled(false);
							windowCombo.setEnabled(false);
							break;
						default:
							break;
					}
					fireEdit();
				});
		// `JComboBox.setSelectedItem` fires the action listener even for the current item, so this
		// call also sets the initial enabled state of the spinners and window combo for the stored
		// type.
		filterTypeComboBox.setSelectedItem(filterType);

		shape.setLayout(new java.awt.GridBagLayout());
		shape.setBorder(Skin.getBorder("Filtering"));
		shape.setOpaque(false);
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
		c.insets = new Insets(0, 10, 0, 10);
		c.gridx = 0;
		c.gridy = 0;

		shape.add(new JLabel("filter type"), c);
		c.gridx++;
		// The type combo spans two columns. The width goes back to one for the frequency row,
		// whose two spinners fill those columns, and is raised again for the window combo.
		c.gridwidth++;
		shape.add(filterTypeComboBox, c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth--;
		shape.add(new JLabel("cut-off frequencies"), c);
		c.gridx++;
		shape.add(cutOffFreqSpinner0, c);
		c.gridx++;
		shape.add(cutOffFreqSpinner1, c);

		c.gridx = 0;
		c.gridy++;
		shape.add(new JLabel("filter order"), c);
		c.gridx++;
		shape.add(orderSpinner, c);

		c.gridx = 0;
		c.gridy++;
		shape.add(new JLabel("windowing function"), c);
		c.gridx++;
		c.gridwidth++;
		shape.add(windowCombo, c);
	}

	@Override
	Data process(List<Data> input) {

		if (input == null || input.isEmpty())
			return null;

		Data data = input.get(0);
		if (!data.containsSignal()) {
			throw new IllegalArgumentException("Input should be a signal");
		}
		// The filters need evenly spaced samples, so signals with varying time steps are rejected
		// before any filter is built.
		if (!data.SIGNAL.hasConstantTimeStep()) {
			throw new IllegalArgumentException("Signal "
					+ data.SIGNAL.getName()
					+ " should have constant time-steps,"
					+ " please resample first");
		}

		com.zenvitix.signal.DSP.Filter filter;
		// Band types receive the whole frequency array, while low-pass and high-pass use only the
		// first entry. The moving average ignores both the frequencies and the window.
		switch (filterType) {
			case BAND_PASS:
				filter = DSP.getBandPassFilter(cutOffFreqs, order,
						windowingFun);
				break;
			case LOW_PASS:
				filter = DSP.getLowPassFilter(cutOffFreqs[0], order,
						windowingFun);
				break;
			case BAND_REJECT:
				filter = DSP.getBandRejectFilter(cutOffFreqs, order,
						windowingFun);
				break;
			case HIGH_PASS:
				filter = DSP.getHighPassFilter(cutOffFreqs[0], order,
						windowingFun);
				break;
			case MOVING_AVERAGE:
				filter = DSP.getMovingAverageFilter(order + 1);
				break;
			default:
				throw new AssertionError(
						"Unsupported filter type: " + filterType);
		}

		Signal out = filter.apply(data.SIGNAL);
		// The result keeps the input's name with " (filtered)" appended and has its tag cleared.
		out.setName(data.SIGNAL.getName() + " (filtered)");
		out.setTag("");
		return new Data(out);
	}

	@Override
	public void readExternal(ObjectInput in)
			throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Fields are read in the same order `writeExternal` writes them: order, type ordinal byte,
		// window ordinal byte, then the cut-off frequencies.
		order = in.readInt();
		filterType = FilterType.values()[in.readByte()];
		windowingFun = Window.values()[in.readByte()];

		for (int i = 0; i < cutOffFreqs.length; i++) {
			cutOffFreqs[i] = in.readDouble();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(order);
		out.writeByte(filterType.ordinal());
		out.writeByte(windowingFun.ordinal());
		for (double cutOffFreq : cutOffFreqs) {
			out.writeDouble(cutOffFreq);
		}
	}
}

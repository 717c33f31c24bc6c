/*
 * Smooths a single evenly sampled signal with a Kalman filter built on a constant-velocity model
 * whose state is position and velocity. process checks that the first input holds a signal with
 * constant time steps. It then builds the model matrices from that time step, runs
 * DSP.filterKalman on the values, and wraps the result in a new signal on the same time axis.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.DSP;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JPanel;

import org.apache.commons.math3.filter.DefaultMeasurementModel;
import org.apache.commons.math3.filter.DefaultProcessModel;
import org.apache.commons.math3.filter.MeasurementModel;
import org.apache.commons.math3.filter.ProcessModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class KalmanFilterBlock extends Block {

	static final long serialVersionUID = 2212;

	public KalmanFilterBlock() {
		super(new Rectangle(new Dimension(60, 60)));
	}

	KalmanFilterBlock(Element element) {
		this();

		ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);

		setLocation(element);
	}

	@Override
	Block copy(int id) {
		final KalmanFilterBlock out = new KalmanFilterBlock();

		out.ID = id;

		return out;
	}

	@Override
	void firePortEvent(Port port) {
	}

	@Override
	String getElementName() {
		return "kalman-filter-block";
	}

	@Override
	public String getToolTipText() {
		switch (status) {
		case FAILURE:
		case WARNING:
			return super.getToolTipText();
		default:
			return "Kalman Filtering";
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

		out.appendChild(makeBoundsElement(document));

		return out;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		super.paintIcon(component, graphics, x, y);// paints box

		final Graphics2D g = (Graphics2D) graphics.create();

		g.setRenderingHints(Skin.RENDERING_HINTS);

		g.setColor(component.getForeground());

		g.setStroke(STROKES[1]);

		g.dispose();
	}

	@Override
	void populateEditPanel(JPanel panel) {
	}

	@Override
	Data process(List<Data> input) {
		// No input gives a null result rather than an error.
		if (input == null || input.isEmpty()) { return null; }

		final Data data = input.get(0);

		// Only the first input is used, and it must hold a signal; otherwise
		// IllegalArgumentException is thrown.
		if (!data.containsSignal()) { throw new IllegalArgumentException("Input should be a signal"); }

		if (!data.SIGNAL.hasConstantTimeStep()) { throw new IllegalArgumentException(
				"Signal " + data.SIGNAL.getName() + " should have constant time-steps, please resample first"); }

		// dt drives A and B: position gains velocity times dt, and the control acts as an
		// acceleration. For dt 0.01, A is {{1, 0.01}, {0, 1}} and B is {{0.00005}, {0.01}}; Q is
		// all zeros, H reads only position and R sets unit measurement variance.
		final double dt = data.SIGNAL.getTimeStep();

		// A - state-transition model
		final double[][] A = new double[][] {
				{ 1d, dt },
				{ 0d, 1d } };

		// B - control model
		final double[][] B = new double[][] {
				{ Math.pow(dt, 2d) / 2d },
				{ dt } };

		// Q - process noise covariance matrix
		final double[][] Q = new double[][] {
				{ 0d, 0d },
				{ 0d, 0d } };

		// H - measurement matrix
		final double[][] H = new double[][] {
				{ 1d, 0d } };

		// R - measurement noise covariance matrix
		final double[][] R = new double[][] { { 1d } };

		// Without an initial error covariance the filter starts from Q, which is zero here.
		final ProcessModel procModel = new DefaultProcessModel(A, B, Q,
				new double[] { data.SIGNAL.getValues()[0], 0d }, new double[][] { { 1d, 0d }, { 0d, 1d } });

		// The process model above starts from the first sample with zero velocity and an identity
		// error covariance; the measurement model pairs H with R.
		final MeasurementModel measModel = new DefaultMeasurementModel(H, R);

		final double[] values = DSP.filterKalman(data.SIGNAL.getValues(), procModel, measModel);

		// The output reuses the input's time array, quantity and unit; only the name gains a
		// suffix marking the filtering.
		final Signal out = new Signal(data.SIGNAL.getTime(), values, data.SIGNAL.getQuantity(),
				data.SIGNAL.getUnit(), data.SIGNAL.getName() + " (Kalman-filtered)");

		return new Data(out);
	}

}

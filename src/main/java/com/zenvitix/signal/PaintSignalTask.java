/*
 * Renders one signal of an AxesSignal into a transparent image the size of the axes, as polylines
 * in FlatLine batches of at most lineLimit points plus optional point markers. It reads limits,
 * styles and highlight state from the shared axes, writes the highlight flag into the signal's
 * LineStyle and appends every drawn FlatLine to the axes' visShapes list for this index. The time
 * limits are converted to a sample range widened by one sample on each side, so the line runs on
 * to the box edges.
 */
package com.zenvitix.signal;

import com.zenvitix.gui.FlatLine;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Signal painter.
 *
 */
class PaintSignalTask implements Callable<BufferedImage> {

	private final GraphicsConfiguration CONFIG;
	private final AxesSignal AXES;
	private final int IDX;

	/**
	 * Construct the Painter task.
	 *
	 * @param config Graphics configuration.
	 * @param axes   Time history axes.
	 * @param signalIndex    Index.
	 */
	PaintSignalTask(final GraphicsConfiguration config,
					final AxesSignal axes,
					final int signalIndex) {
		CONFIG = config;
		AXES = axes;
		IDX = signalIndex;
	}

	@Override
	public BufferedImage call() throws Exception {

		BufferedImage out = CONFIG.createCompatibleImage(AXES.getWidth(),
				AXES.getHeight(), Transparency.BITMASK);

		final Font plainFont = new Font("Dialog", Font.PLAIN, AXES.fontSize);
		final Font boldFont = new Font("Dialog", Font.BOLD, AXES.fontSize);

		Graphics2D g = out.createGraphics();
		GraphicsConfiguration gConf = g.getDeviceConfiguration();
		g.setFont(plainFont);
		g.setRenderingHints(Skin.RENDERING_HINTS);
		FontMetrics plainMetrics = g.getFontMetrics();

		final Signal signal = AXES.SIGNALS.get(IDX);
		int idx[] = {
				Arrays.binarySearch(signal.TIME, (long) AXES.timeLims[0]),
				Arrays.binarySearch(signal.TIME, (long) AXES.timeLims[1])
		};
		// A missing start time makes binarySearch return -(insertion point) - 1, so -idx - 2 is
		// the last sample before the start. For TIME {0, 10, 20} and a start of 15 the search
		// gives -3, giving index 1 (time 10).
		idx[0] = (idx[0] < 0) ? Math.max(0, -idx[0] - 2) : idx[0];
		// The end bound is exclusive: a found index is moved one past, and a missing one keeps the
		// first sample after the end. For an end of 15 the search gives -3, so the loop runs up to
		// index 2 (time 20), capped at NUMBER_OF_VALUES.
		idx[1] = (idx[1] < 0) ? Math.min(signal.NUMBER_OF_VALUES,
				-idx[1]) : idx[1] + 1;

		// Percentage scaling fits the finite values inside the visible time range; otherwise the
		// shared value limits are used.
		double[] lims = AXES.percScale ? signal.getSubRangeFiniteValueLimits(
				new long[]{(long) AXES.timeLims[0], (long) AXES.timeLims[1]}) : AXES.V_LIMS;

		double span = lims[1] - lims[0];

		final LineStyle LINE_STYLE = AXES.LINE_STYLES.get(IDX);
		LINE_STYLE.highlight = AXES.highlights[IDX];

		Color colour = LINE_STYLE.colour;
		g.setColor(colour);
		g.setStroke(LINE_STYLE);

		final int HASH = AxesSignal.hashCode(signal);
		// Manual limits for this signal replace the ones above, and unless the signal is
		// highlighted its colour is drawn partly transparent. Their min and max labels are stacked
		// by level one text line apart right of the box, and only while the top label stays in the
		// upper half; the clip is cleared to draw outside the box, then restored.
		if (AXES.MANUAL_LIMS.containsKey(HASH)) {

			final int LEVEL = AXES.MANUAL_LIMS_LEVELS.get(HASH);

			colour = AXES.highlights[IDX] ? colour : new Color(
					colour.getRed(), colour.getGreen(), colour.getBlue(), 136);
			g.setColor(colour);

			lims = AXES.MANUAL_LIMS.get(HASH);
			span = lims[1] - lims[0];

			final float DY = plainMetrics.getAscent()
					+ plainMetrics.getDescent()
					+ plainMetrics.getLeading();
			final float X_MAN = AXES.box.x + AXES.box.width + 10;
			final float Y_MAN = AXES.box.y + AXES.fontSize / 3 + DY * LEVEL;

			if (Y_MAN < AXES.box.getCenterY()) {
				g.setClip(null);
				g.setFont(AXES.highlights[IDX] ? boldFont : plainFont);
				g.drawString(Skin.format(lims[0]), X_MAN, (float) AXES.box.getMaxY() + AXES.fontSize / 3 - DY * LEVEL);
				g.drawString(Skin.format(lims[1]), X_MAN, Y_MAN);
				g.setClip(AXES.box);
			}
		}

		final boolean showMarker = AXES.showMarkers || LineStyle.Marker.DOT.equals(
				AXES.LINE_STYLES.get(IDX).marker);
		// Highlighted signals get a 5x5 marker image, others 3x3; a null marker style draws the
		// same dot as NONE.
		final int offset = AXES.highlights[IDX] ? 2 : 1;
		BufferedImage markerImage = null;

		if (showMarker) {
			markerImage = gConf.createCompatibleImage(2 * offset + 1,
					2 * offset + 1, Transparency.BITMASK);
			Graphics2D gMark = markerImage.createGraphics();
			gMark.setRenderingHints(Skin.RENDERING_HINTS);
			gMark.setBackground(Skin.transparent);
			gMark.setColor(colour);
			switch (AXES.LINE_STYLES.get(IDX).marker == null ? LineStyle.Marker.NONE : AXES.LINE_STYLES.get(IDX).marker) {
				case NONE:
				case DOT:
					gMark.fillOval(0, 0, 2 * offset + 1, 2 * offset + 1);
					break;
				case SQUARE:
					gMark.fillRect(0, 0, 2 * offset + 1, 2 * offset + 1);
					break;
				default:
					break;
			}
		}

		int n = 0;
		boolean isFinite = false;
		final boolean[] start = new boolean[AxesSignal.lineLimit];
		final float px_dt = AXES.box.width / (float) AXES.timeSpan;
		final float[] x = new float[AxesSignal.lineLimit];
		final float[] y = new float[AxesSignal.lineLimit];
		final float[] marker0 = {-1f, -1f};
		final float[] point = new float[2];

		for (int i = idx[0]; i < idx[1]; i++) {

			// A point after a non-finite one starts a new subpath, so gaps in the data break the
			// line.
			start[n] = !isFinite;
			boolean newInBox;

			if (signal.TIME[i] < AXES.timeLims[0]) {

				// Samples outside the time limits are pinned to the box edge, using the value at
				// the limit, and never get a marker.
				point[0] = AXES.box.x;
				point[1] = AXES.box.y + AXES.box.height * (float) (1d - (
						Axes.Y_FACTOR * signal.getValue((long) AXES.timeLims[0]) - lims[0]) / span);
				newInBox = false;

			} else if (signal.TIME[i] > AXES.timeLims[1]) {

				point[0] = AXES.box.x + AXES.box.width;
				point[1] = AXES.box.y + AXES.box.height * (float) (1d - (
						Axes.Y_FACTOR * signal.getValue((long) AXES.timeLims[1]) - lims[0]) / span);
				newInBox = false;

			} else {

				point[0] = AXES.box.x + (float) (signal.TIME[i]
						- AXES.timeLims[0]) * px_dt;
				// Maps lims[1] to the top of the box and lims[0] to the bottom: with lims 0..10 a
				// scaled value of 2.5 gives 1 - 0.25, three quarters of the way down.
				point[1] = AXES.box.y + AXES.box.height * (float) (1d - (
						Axes.Y_FACTOR * signal.VALUES[i] - lims[0]) / span);
				newInBox = showMarker;
			}

			// Multiplying by zero gives NaN for NaN or infinite coordinates, so only finite points
			// are kept.
			isFinite = point[1] * 0d == 0d;

			if (isFinite && AXES.showLines) {
				
				// Sample-hold signals get an extra point at the new x with the previous y, drawing
				// a step before the new value.
				if (signal.isSampleHold() && n > 0) {
					x[n] = point[0];
					y[n] = y[n++ - 1];
					// A full buffer is drawn here so the sample point still gets a slot.
					if (n == AxesSignal.lineLimit) {
						final FlatLine HOLD_LINE = new FlatLine(x, y, start, n);
						g.draw(HOLD_LINE);
						n = 0;
						// The last point of the flushed batch is carried over as the first of the
						// next, so consecutive batches join.
						x[n] = x[AxesSignal.lineLimit - 1];
						y[n++] = y[AxesSignal.lineLimit - 1];
						start[n] = false;
						AXES.visShapes[IDX].add(HOLD_LINE);
					}
				}

				if (n < AxesSignal.lineLimit) {
					x[n] = point[0];
					y[n++] = point[1];
				}

				if (n == AxesSignal.lineLimit) {

					final FlatLine FLAT_LINE = new FlatLine(x, y, start, n);
					g.draw(FLAT_LINE);
					n = 0;
					x[n] = x[AxesSignal.lineLimit - 1];
					y[n++] = y[AxesSignal.lineLimit - 1];
					AXES.visShapes[IDX].add(FLAT_LINE);

				} else if (n > 3 && !start[n - 3] && !start[n - 2] && !start[n - 1]
						&& Math.abs((y[n - 3] - y[n - 4]) / (x[n - 3] - x[n - 4]) * (x[n - 2] - x[n - 3]) + y[n - 3] - y[n - 2]) < AXES.renderThreshold
						&& Math.abs((y[n - 3] - y[n - 4]) / (x[n - 3] - x[n - 4]) * (x[n - 1] - x[n - 3]) + y[n - 3] - y[n - 1]) < AXES.renderThreshold) {
					// Drop the collinear middle point and move the new point into its place.
					n -= 2;
					x[n] = point[0];
					y[n++] = point[1];
				}

				n %= AxesSignal.lineLimit;
			}

			// A marker is drawn only when the point has moved more than renderThreshold right of
			// or vertically from the last marker, which thins dense markers.
			if (newInBox && isFinite && (point[0] - marker0[0] > AXES.renderThreshold || Math.abs(point[1] - marker0[1]) > AXES.renderThreshold)) {
				g.drawImage(markerImage, (int) point[0] - offset,
						(int) point[1] - offset, null);
				marker0[0] = point[0];
				marker0[1] = point[1];
			}
		}

		// Points left in the buffer are drawn if they form at least one segment.
		if (n > 1) {
			final FlatLine FLAT_LINE = new FlatLine(x, y, start, n);
			g.draw(FLAT_LINE);
			AXES.visShapes[IDX].add(FLAT_LINE);
		}

		return out;
	}
}

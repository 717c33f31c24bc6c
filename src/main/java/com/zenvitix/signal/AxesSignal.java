package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.FlatLine8;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RescaleOp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;

/**
 * Axes for a multi-{@link Signal} x-y graph which has a time {@code x-axis}
 * and a value {@code y-axis}. Apart from the {@link Signal}s the user may add
 * {@link Ruler}s to mark specific times during the signal trace.
 *
 */
public class AxesSignal extends Axes
						implements FocusListener,
								   MouseListener,
								   MouseMotionListener {

	private static final Logger
		logger = Logger.getLogger(AxesSignal.class.getName());
	
	/* Use an additional thread for painting the signal(s). */
	static boolean parallelPainting = false;

	/**
	 * This is the number of points buffered per drawn FlatLine8 shape.
	 */
	static int lineLimit = 0xFF;

	/** The minimum time span in milliseconds. **/
	static final int MINIMUM_TIME_SPAN = 10;

	/** One minute. **/
	static final int MILLISECONDS_THRESHOLD = 60_000;

	/** Calendar fields from coarse to fine. **/
	private static final int[] FIELDS = {
		Calendar.YEAR,
		Calendar.MONTH,
		Calendar.DAY_OF_YEAR,
		Calendar.HOUR_OF_DAY,
		Calendar.MINUTE,
		Calendar.SECOND,
		Calendar.MILLISECOND,
	};

	/**
	 * To have a fixed time zone (for absolute time), rendering
	 * identical everywhere.
	 */
	private static final Calendar CAL = Skin.getCalendarUTC();

	private static final ExecutorService EXECUTOR =
		Executors.newCachedThreadPool();

	/**
	 * Colour channels are kept and alpha is scaled to 0.1, so the image is drawn at a tenth of its
	 * opacity. Four factors require a source with an alpha band.
	 */
	private static final BufferedImageOp OP = new RescaleOp(
		new float[]{1, 1, 1, 0.1f},
		new float[4],
		null);

	private static BufferedImage backgroundImage;

	static {
		setBackgroundImage(TrendGUI.LOGO_IMAGE);
	}

	/**
	 * This selects calendar-based time labels over relative ones; resetTimeLimits sets it.
	 */
	boolean absTime = true;

	private volatile boolean interrupt = false;

	private volatile boolean manualValueLims = false;

	private long[] timeSteps;

	/** Which {@link Signal}s are shown. **/
	boolean[] visible = new boolean[0];

	boolean[] highlights = new boolean[0];

	/**
	 * This is 1.5 × fontSize; the ruler track is twice this height.
	 */
	int dateSize;

	/**
	 * Pixel distance below which consecutive points are merged and markers
	 * are skipped, to save rendering time.
	 */
	float renderThreshold = 0.5f;
	/** Axis spans and value tick interval. **/
	double 	timeSpan,		// Time axis span.
			vSpan,			// Value axis span.
			vTick = Skin.VALUE_RESOLUTION[Skin.VALUE_RESOLUTION.length - 1];

	/** Current signal source time span limits. **/
	double[] timeLims = {174461700000.0, 174465300000.0};

	/** Value axis limits. **/
	final double[] V_LIMS = new double[]{0, 1};

	/** Stored limits for each signal (visible or not). **/
	private double[][] signalLims, signalFiniteLims;

	/** For date labeling on the time axis. **/
	private Calendar	rulerCal = Skin.getCalendarUTC(),
						// Calendar limits requested (zoomed in time range).
						calLims[] = {Skin.getCalendarUTC(),
									 Skin.getCalendarUTC()};

	/** Ruler area. **/
	private Rectangle rulerBounds = new Rectangle();

	/** Ruler area. **/
	private Path2D rulerTrack = new Path2D.Double();

	/** All plotted signals (both currently and not currently visible). **/
	final List<Signal> SIGNALS;

	/** {@link LineStyle}s for the plotted signals. **/
	final List<LineStyle> LINE_STYLES;

	/**
	 * This is non-null from a press on a ruler until release. While set, drags move that ruler
	 * instead of the time range.
	 */
	private Ruler lastDraggedRuler = null;

	/** The {@link Ruler}s as entered by the user. **/
	private final List<Ruler> RULERS;
	private final Set<RulerListener> rulerListeners;

	/**
	 * This is keyed by hashCode(Signal) rather than by index, so manual limits follow a signal
	 * across setData calls.
	 */
	final Map<Integer, double[]> MANUAL_LIMS;

	Map<Integer, Integer> MANUAL_LIMS_LEVELS = new HashMap<>();

	/** Borders for the unfocused and the focused state. **/
	private final Border[] BORDERS;

	/**
	 * Constructor.
	 * 
	 * @param dimension the size of this {@link AxesSignal}.
	 */
	public AxesSignal(Dimension dimension) {
		super(dimension);
		logger.config("EDT: " + SwingUtilities.isEventDispatchThread());

		signalLims
			= signalFiniteLims
			= null;
		// The lists must exist before setFont below. setFont calls setDimension, which runs
		// calcValueLimits over SIGNALS.
		SIGNALS = new ArrayList<>();
		LINE_STYLES = new ArrayList<>();
		RULERS = new ArrayList<>();
		MANUAL_LIMS = new HashMap<>();
		// This sets MARGIN, minRes and dateSize. The borders built below also use the resulting
		// fontSize.
		setFont(Skin.getFont());

		rulerListeners = new HashSet<>();

		BORDERS = new Border[2];
		BORDERS[0] = BorderFactory.createEmptyBorder(
			fontSize,
			fontSize,
			fontSize,
			fontSize);
		// The width of the spaces is decreased by 1 to keep the border and
		// space size similar.
		BORDERS[1] = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Skin.HIGHLIGHT, 1),
			BorderFactory.createEmptyBorder(
				fontSize - 1,
				fontSize - 1,
				fontSize - 1,
				fontSize - 1));

		setBorder(BORDERS[0]);
		// Focus is needed because the arrow-key bindings go into the WHEN_FOCUSED input map
		// returned by getInputMap().
		setFocusable(true);
		addFocusListener(this);
		super.addMouseListener(this);
		super.addMouseMotionListener(this);

		// Each key press moves each limit by 1 % of the span. For example, on a one-hour span of
		// 3,600,000 ms, each press moves a limit 36,000 ms. Down widens the span by 2 % in total,
		// up narrows it by 2 %, and left and right pan.
		final double FACTOR = 0.01;
		ActionMap actionMap = getActionMap();
		actionMap.put(
			"down",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.config(e.paramString());
					timeLims[0] -= FACTOR * timeSpan;
					timeLims[1] += FACTOR * timeSpan;
					calcValueLimits();
					for (Listener listener : LISTENERS) {
						listener.fireStatusUpdateEvent("down");
					}
				}});
		actionMap.put(
			"left",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.config(e.paramString());
					timeLims[0] -= FACTOR * timeSpan;
					timeLims[1] -= FACTOR * timeSpan;
					calcValueLimits();
					for (Listener listener : LISTENERS) {
						listener.fireStatusUpdateEvent("left");
					}
				}});
		actionMap.put(
			"right",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.config(e.paramString());
					timeLims[0] += FACTOR * timeSpan;
					timeLims[1] += FACTOR * timeSpan;
					calcValueLimits();
					for (Listener listener : LISTENERS) {
						listener.fireStatusUpdateEvent("right");
					}
				}});
		actionMap.put(
			"up",
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.config(e.paramString());
					timeLims[0] += FACTOR * timeSpan;
					timeLims[1] -= FACTOR * timeSpan;
					calcValueLimits();
					for (Listener listener : LISTENERS) {
						listener.fireStatusUpdateEvent("up");
					}
				}});
		InputMap inputMap = getInputMap();
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
			"down");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
			"left");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
			"right");
		inputMap.put(
			KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
			"up");
	}

	/**
	 * Adds a new {@link Ruler}.
	 * 
	 * @param  t: if an empty array, uses the time averaged between
	 *         {@link #timeLims}. Only uses the first element, in case a longer
	 *         array is passed.
	 * @return a new ruler at the default or passed location.
	 */
	public synchronized Ruler addRuler(long... t) {
		logger.fine("Adding ruler.");

		// This picks the lowest free number n for the ID "ruler n".
		int i = 0;
		boolean exists;
		String id;
		do {
			exists = false;
			id = new Formatter().format("ruler %d", ++i).toString();

			for (Ruler r : RULERS) {
				exists |= r.ID.equals(id);
			}
		}
		while (exists);

		// By default the ruler goes to the middle of the time limits; for example, limits
		// 1000..3000 give 2000. Only t[0] is used.
		long time = t.length > 0 ? t[0] : (long)((timeLims[0] + timeLims[1])/2);
		Ruler out = new Ruler(id, time);

		// With n rulers one of the numbers 1..n+1 is always free, so i-1 never exceeds
		// RULERS.size(). Inserting at i-1 keeps the list in ID order if it already was.
		RULERS.add(i-1, out);

		repaint();
		for (RulerListener l : rulerListeners) {
			l.actionPerformed(new RulerEvent(this, RulerEvent.RULER_ADDED, out));
		}
		return out;
	}

	public synchronized void addRulerListener(RulerListener l) {
		rulerListeners.add(l);
	}

	@Override
	void calcLimits() {}

	/**
	 * Recalculates limits of all visible traces (extreme coordinates in data
	 * coordinates). Necessary in order to update panning and zooming.
	 */
	public void calcValueLimits() {
		logger.fine("Calculating value limits.");
		// Callers only shift timeLims; timeSpan and the label calendars are derived here. The
		// casts drop fractions of a millisecond.
		timeSpan = timeLims[1] - timeLims[0];

		calLims[0].setTimeInMillis((long)timeLims[0]);
		calLims[1].setTimeInMillis((long)timeLims[1]);

		double[] valueLims = null;

		// These arrays are sized by visible.length but filled per signal. setData keeps the two
		// lengths equal.
		signalLims = new double[visible.length][2];
		signalFiniteLims = new double[visible.length][2];
		for (int i = 0; i < SIGNALS.size(); i++) {
			Signal signal = SIGNALS.get(i);
			// Calculate new limits over the requested time range.
			signalLims[i] = signal.getSubRangeValueLimits(
				new long[]{(long)timeLims[0], (long)timeLims[1]});
			signalFiniteLims[i] = signal.getSubRangeFiniteValueLimits(
				new long[]{(long)timeLims[0], (long)timeLims[1]});

			// Only visible signals whose finite limits are both finite count towards the common
			// value range.
			if (visible[i]
					&& !(Double.isInfinite(signalFiniteLims[i][0])
						|| Double.isNaN(signalFiniteLims[i][0])
						|| Double.isInfinite(signalFiniteLims[i][1])
						|| Double.isNaN(signalFiniteLims[i][1]))) {
				// The clone keeps the min/max below from writing into signalFiniteLims.
				if (valueLims == null) {
					valueLims = signalFiniteLims[i].clone();
				}
				else {
					valueLims[0] = Math.min(signalFiniteLims[i][0],
											valueLims[0]);
					valueLims[1] = Math.max(signalFiniteLims[i][1],
											valueLims[1]);
				}
			}
		}

		// Manual limits keep V_LIMS unchanged. signalLims and signalFiniteLims are still refreshed
		// above, before this check.
		if (manualValueLims) {
			repaint();
			return;
		}
		// No visible signal with finite limits falls back to 0..1. The order matters: manual
		// limits win, then the empty case, then the percentage scale.
		if (valueLims == null) {
			setLimits(new double[]{0, 1}, Double.NaN);
			repaint();
			return;
		}
		if (percScale) {
			setLimits(new double[]{0, 100}, Double.NaN);
			repaint();
			return;
		}

		double valueSpan = valueLims[1] - valueLims[0];
		// A flat signal has a zero span, so a fixed margin of 1 is used instead. For example, all
		// values 5 give limits 4..6.
		double valueMargin = valueSpan == 0 ? 1 : valueSpan * MARGIN_Y;

		// Adds a margin to the top and bottom of the signal.
		setLimits(new double[]{
					valueLims[0] - valueMargin,
					Math.min(
						Skin.VALUE_RESOLUTION[Skin.VALUE_RESOLUTION.length-1],
						valueLims[1] + valueMargin)},
			  Double.NaN);

		// The limits are widened outward to whole vTick multiples, so the end ticks fall on the
		// limits. For example, -0.3..7.2 with vTick 2 becomes -2..8 with vSpan 10. vTick was just
		// chosen by setLimits from the unsnapped span.
		V_LIMS[0] = Math.floor(V_LIMS[0] / vTick) * vTick;
		double tmp = V_LIMS[1] / vTick;// Ticks must be contained.
		tmp = Math.ceil(tmp) * vTick;
		vSpan = tmp - V_LIMS[0];
		V_LIMS[1] = V_LIMS[0] + vSpan;
		repaint();
	}

	@Override
	public void clear() {
		logger.logp(Level.FINE,
            AxesSignal.class.getName(), 
            new Object(){}.getClass().getEnclosingMethod().getName(),
            "Clearing.");
		setData(Collections.EMPTY_LIST);
	}

	synchronized void deleteRuler(String id) {
		logger.fine("Deleting ruler " + id);
		Iterator<Ruler> it = RULERS.iterator();
		while (it.hasNext()) {
			Ruler ruler = it.next();

			if (ruler.ID.equals(id)) {
				it.remove();
				repaint();
				for (RulerListener l : rulerListeners) {
					l.actionPerformed(new RulerEvent(
						this, RulerEvent.RULER_REMOVED, ruler));
				}
				// The loop stops after the first match; addRuler never creates duplicate IDs.
				break;
			}
		}
	}

	synchronized void deleteRulers() {
		logger.logp(
			Level.FINE,
			AxesSignal.class.getName(), 
			new Object(){}.getClass().getEnclosingMethod().getName(),
			"Deleting all rulers.");
		// The copy lets listeners receive each removed ruler after the list is cleared. Per
		// listener, rulers arrive in set order.
		Set<Ruler> rulers = new HashSet<>(RULERS);
		RULERS.clear();
		for (RulerListener l : rulerListeners) {
			for (Ruler ruler : rulers) {
				l.actionPerformed(
					new RulerEvent(this, RulerEvent.RULER_REMOVED, ruler));
			}
		}
		repaint();
	}

	@Override
	public AxesSignal duplicate() {
		logger.fine("Duplicating axes.");
		AxesSignal out = new AxesSignal(getSize());

		out.setData(SIGNALS, visible);
		out.setLineStyles(LINE_STYLES);
		out.setHighlight(highlights);
		out.setLimits(getTimeLimits());
		out.setPercentageScale(percScale);
		out.setShowAnnotations(showAnns);
		out.setShowLines(showLines);
		out.setShowMarkers(showMarkers);
		out.MANUAL_LIMS.putAll(MANUAL_LIMS);

		// The copies get new IDs from addRuler, numbered from 1 in list order.
		for (Ruler ruler : RULERS) {
			out.addRuler(ruler.time);
		}
		out.repaint();

		return out;
	}

	@Override
	public void focusGained(FocusEvent e) {
		logger.fine(e.paramString());
		setBorder(BORDERS[1]);
	}

	@Override
	public void focusLost(FocusEvent e) {
		logger.fine(e.paramString());
		setBorder(BORDERS[0]);
	}

	/**
	 * @return the indices of all highlighted signal rows.
	 */
	int[] getHighlights() {
		int n = 0;
		int[] out = new int[highlights.length];
		for (int i = 0; i < highlights.length; i++) {
			if (highlights[i]) {
				out[n++] = i;
			}
		}
		// For example, {false, true, true} gives {1, 2}.
		return Arrays.copyOf(out, n);
	}

	public List<LineStyle> getLineStyles() {
		return LINE_STYLES;
	}

	/**
	 * @return the rulers. The returned list must <b>not</b> be used to add or
	 * remove rulers, because this should always pass through the parent object.
	 * Otherwise, the current object does not register the changes if they are
	 * propagated only to another (the <i>parent</i>) object.
	 */
	public List<Ruler> getRulers() {
		return RULERS;
	}

	/**
	 * @return the value limits of all {@link Signal}s over the current time
	 * range.
	 */
	public double[][] getSignalLimits() {
		double[][] out = new double[signalLims.length][];
		for (int i = 0; i < signalLims.length; i++) {
			out[i] = signalLims[i].clone();
		}
		return out;
	}

	/**
	 * @param  timeLimits: the time interval for which the limits should be
	 *         collected. The returned limits will represents the highest and
	 *         lowest values occurring between those times.
	 * @return the value limits of all {@link Signal}s between the passed time
	 * limits.
	 */
	double[][] getSignalLimits(long[] timeLimits) {
		int i = 0;
		double[][] out = new double[SIGNALS.size()][2];
		for (Signal signal : SIGNALS) {
			out[i++] = signal.getSubRangeValueLimits(timeLimits);
		}
		return out;
	}

	/**
	 * @return the time limits as adjusted by the user. After loading a data set
	 * a call to this method should return the whole of the time range.
	 */
	public long[] getTimeLimits() {
		// The fractions are truncated, and a new array is returned on each call.
		return new long[]{(long)timeLims[0], (long)timeLims[1]};
	}

	/**
	 * @return the tool tip for the event location, listing the tag and name of
	 * nearby traces, descriptions of nearby annotations and ruler hints, one
	 * per line; {@code null} if {@link #showToolTips} is {@code false} or
	 * nothing is near.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		if (!showToolTips) {
			return null;
		}
		Point point = event.getPoint();

		// The LinkedHashSet keeps first-seen order and drops duplicate lines, so two traces with
		// the same tag and name appear once.
		Set<String> set = new LinkedHashSet<>();
		// First try the traces.
		for (int i = 0; i < visShapes.length; i++) {
			shapeLoop:
			for (Shape s : visShapes[i]) {
				PathIterator it = s.getPathIterator(null);
				float[] p = new float[6], pOld;
				final float D = 4;

				while (!it.isDone()) {
					// pOld holds the previous segment end before currentSegment overwrites p. Only
					// SEG_LINETO segments are distance-tested, within 4 px.
					pOld = p.clone();
					
					switch (it.currentSegment(p)) {
						case PathIterator.SEG_LINETO:
							// Distance to the line segment (from pOld to p).
							if (Line2D.ptSegDistSq(
									 pOld[0], pOld[1],
									 p[0],    p[1],
									 point.x, point.y)
									< D*D) {
								Signal signal = SIGNALS.get(i);
								// An empty tag gives just the name; an empty name gives just the
								// tag; otherwise the result is "tag: name".
								set.add(signal.getTag().isEmpty()
										? signal.getName()
										: signal.getName().isEmpty()
										  ? signal.getTag()
										  : signal.getTag() + ": "
												+ signal.getName());
								break shapeLoop;
							}
							break;
					}
					it.next();
				}
			}
		}

		// Try all annotations.
		for (Shape s : visAnnMap.keySet()) {
			// Filled shapes are hit by containment, and lines within 4 px (a squared distance of
			// 16).
			if (s.contains(point)
					|| (s instanceof Line2D
						&& ((Line2D)s).ptSegDistSq(point) < 16)) {
				String des = visAnnMap.get(s).getDescription();

				if (!des.isEmpty()) {
					set.add(des);
				}
			}
		}

		// Try all rulers.
		for (Ruler ruler : RULERS) {
			if (ruler.shape != null && ruler.shape.contains(point)) {
				set.add("Double-click to edit " + ruler);
			}
		}
		// Returning null shows no tool tip.
		if (set.isEmpty()) {
			return null;
		}

		StringBuilder out = new StringBuilder("<html>");
		ArrayList<String> list = new ArrayList<>(set);
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				out.append("<br />");
			}
			out.append(list.get(i));
		}
		out.append("</html>");
		repaint();
		return out.toString();
	}

	double[] getValueAxisLimits() {
		return V_LIMS.clone();
	}

	boolean[] getVisibility() {
		return visible.clone();
	}

	boolean hasManualLims(int i) {
		logger.fine("Asked for manual limits: " + i);
		return MANUAL_LIMS.containsKey(hashCode(SIGNALS.get(i)));
	}

	/**
	 * Equal tag and name pairs give equal keys, so such signals share one MANUAL_LIMS entry.
	 */
	static int hashCode(Signal signal) {
		return Arrays.hashCode(new String[]{signal.getTag(), signal.getName()});
	}

	public BufferedImage makeImage(
			FileIO.Type fileType,
			Dimension dim,
			float... fontSize) {
		logger.fine("Making image.");

		int type;
		Color bgd;

		// BMP and JPEG have no alpha, so they get an opaque white background. GIF, PNG and TIFF
		// get a transparent one.
		switch (fileType) {
			case BMP:
			case JPEG:
				type = BufferedImage.TYPE_INT_RGB;
				bgd = Color.WHITE;
				break;
			case GIF:
			case PNG:
			case TIFF:
				type = BufferedImage.TYPE_INT_ARGB;
				bgd = Skin.transparent;
				break;
			default:
				throw new AssertionError("Unsupported file type: " + fileType);
		}

		// A duplicate is painted, so this component's size and font stay untouched.
		AxesSignal duplicate = duplicate();
		if (fontSize.length > 0) {
			duplicate.setFont(duplicate.getFont().deriveFont(fontSize[0]));
		}
		duplicate.setDoubleBuffered(false);
		// This runs after the font change, so the box uses the margins of the new font size.
		duplicate.setDimension(dim);

		BufferedImage out = new BufferedImage(dim.width, dim.height, type);
		Graphics2D g = out.createGraphics();
		g.setBackground(bgd);
		g.setColor(bgd);
		g.fillRect(0, 0, dim.width, dim.height);

		duplicate.paintComponent(g);

		g.dispose();

		return out;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		logger.fine(event.paramString());
		// Only the primary button is handled, and only when signals exist.
		if (SIGNALS.isEmpty() || MouseEvent.BUTTON1 != event.getButton()) {
			return;
		}

		Point point = event.getPoint();

		if (event.getClickCount() > 1) {
			for (Ruler ruler : RULERS) {
				if (ruler.shape != null && ruler.shape.contains(point)) {
					ruler.showEditDialog(
						this, event.getLocationOnScreen());
					return;
				}
			}

			// A double click away from any ruler knob resets the time range.
			resetTimeLimits();
			return;
		}

		if (box.contains(point)) {
			for (int i = 0; i < visShapes.length; i++) {
				shapeLoop:
				for (Shape s : visShapes[i]) {
					PathIterator it = s.getPathIterator(null);
					float[] pOld, p = new float[6];
					final float D = 4;

					while (!it.isDone()) {
						pOld = p.clone();

						switch (it.currentSegment(p)) {
							case PathIterator.SEG_LINETO:
								// Distance to the line segment.
								if (Line2D.ptSegDistSq(pOld[0], pOld[1],
													   p[0],    p[1],
													   point.x, point.y)
										< D*D) {
									highlights[i] = true;
									break shapeLoop;
								}
								break;
						}
						it.next();
					}
				}
			}
		}
		else if (!rulerTrack.contains(point)) {
			// Clicks inside the box only add highlights. A click outside both the box and the
			// ruler track clears them all.
			for (int i = 0; i < highlights.length; i++) {
				highlights[i] = false;
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		logger.finer(event.paramString());
		if (SIGNALS.isEmpty()) {
			return;
		}
		Point point = event.getPoint();

		// A drag that began on a ruler moves that ruler with RULER_CHANGING events instead of
		// panning. mouseReleased sends the final RULER_CHANGED.
		if (lastDraggedRuler != null) {
			lastDraggedRuler.update(
				this, RulerEvent.RULER_CHANGING, point.x);
			point0 = point;
		}
		else {
			// Horizontal displacement pans and vertical displacement zooms
			// the time range.
			double 	pan = (point0.getX() - point.getX()) / box.getWidth(),
					zoom = (point.getY() - point0.getY())
						   / box.getHeight() / 2;
			// Panning.
			timeLims[0] += timeSpan * (pan + zoom);
			// pan is the leftward drag as a fraction of the box width, and zoom is half the
			// downward drag as a fraction of the box height. For example, dragging 50 px left on a
			// 500 px box moves both limits by 0.1 of the span. Dragging 100 px down on a 400 px
			// box narrows the span by 25 %. point0 is reset after every event, so the deltas are
			// incremental.
			timeLims[1] += timeSpan * (pan - zoom);
			// Do not allow too small time spans.
			if (timeLims[1] - timeLims[0] < MINIMUM_TIME_SPAN) {
				// The span is re-centred at the minimum. For example, 100..104 becomes 97..107.
				timeLims[0] = (timeLims[0] + timeLims[1] - MINIMUM_TIME_SPAN)
							  / 2;
				timeLims[1] = timeLims[0] + MINIMUM_TIME_SPAN;
			}
			timeSpan = timeLims[1] - timeLims[0];

			calcValueLimits();
			point0 = point;
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		logger.fine(e.paramString());
	}

	@Override
	public void mouseExited(MouseEvent e) {
		logger.fine(e.paramString());
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		logger.finest(event.paramString());
		if (SIGNALS.isEmpty() 
				|| Cursor.WAIT_CURSOR == getCursor().getType()) {
			return;
		}

		Point point = event.getPoint();

		for (Ruler ruler : RULERS) {
			if (ruler.shape != null && ruler.shape.contains(point)) {
				setCursor(point.x < ruler.shape.getBounds().getCenterX()
							? Skin.W_RESIZE_CURSOR
							: Skin.E_RESIZE_CURSOR);
				return;
			}
		}

		// In case only one ruler is visible, show the mouse cursor near that
		// ruler.
		if (RULERS.size() == 1
			&& rulerTrack.contains(point)
			&& RULERS.get(0).shape != null) {
				// With a single ruler the whole track acts as its handle. The direction shown is
				// relative to the left edge of the knob.
				setCursor(point.x < RULERS.get(0).shape.getBounds().x
						? Skin.W_RESIZE_CURSOR
						: Skin.E_RESIZE_CURSOR);
			return;
		}

		setCursor(Skin.MOVE_CURSOR);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		logger.fine(event.paramString());

		// The focus request comes before the early return, so even a double click shows the focus
		// border and enables the arrow keys.
		requestFocusInWindow();
		if (SIGNALS.isEmpty() || event.getClickCount() > 1) {
			return;
		}
		point0 = event.getPoint();
		// Some platforms, Linux among them, report the popup trigger on press.
		showPopupMenu(event);

		switch (event.getButton()) {
			case MouseEvent.BUTTON1:
				// When only one ruler is being shown, no need to check whether
				// the user clicked on it.
				if (rulerTrack.contains(point0) && 1 == RULERS.size()) {
					lastDraggedRuler = RULERS.get(0);
					lastDraggedRuler.update(
						this,
						RulerEvent.RULER_CHANGED,
						point0.x);
					return;
				}
				for (Ruler ruler : RULERS) {
					// Clicked on one of the rulers.
					if (ruler.shape != null
							&& ruler.shape.contains(point0)) {
						lastDraggedRuler = ruler;
						return;
					}
				}
				break;
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		logger.fine(event.paramString());
		if (lastDraggedRuler != null) {
			Point point = event.getPoint();

			lastDraggedRuler.update(this,
									RulerEvent.RULER_CHANGED,
									point.x);
			point0 = point;
			lastDraggedRuler = null;
		}
		// This runs after the ruler update because some platforms report the popup trigger on
		// release.
		showPopupMenu(event);
	}

	private void paintAnnotations(Graphics2D g) {
		logger.finer("Painting annotations.");
		// The map is cleared even when annotations are hidden, so tool tips and hit tests find no
		// stale shapes.
		visAnnMap.clear();

		if (!showAnns) {
			return;
		}

		/** Pixels per millisecond. **/
		double px_dt = box.width / timeSpan;
		// px_dt is pixels per millisecond; for example, 600 px over 60000 ms gives 0.01.
		int[] boxMax = {box.x + box.width, box.y + box.height};
		Font 	plainFont = new Font(Font.DIALOG, Font.PLAIN, fontSize),
				boldFont = new Font(Font.DIALOG, Font.BOLD, fontSize);

		g.setFont(boldFont);
		FontMetrics boldMetrics = g.getFontMetrics();
		g.setFont(plainFont);
		FontMetrics plainMetrics = g.getFontMetrics();

		for (int i = 0; i < SIGNALS.size(); i++) {
			Signal signal = SIGNALS.get(i);

			if (!visible[i] || signal.ANNOTATIONS.isEmpty()) {
				continue;
			}

			boolean sampleHold = signal.isSampleHold();
			// To scale the annotation peak to match the current signal.
			double[] valueLims = percScale
				? signal.getSubRangeFiniteValueLimits(
					new long[]{(long)timeLims[0], (long)timeLims[1]})
				: V_LIMS;
			double span = valueLims[1] - valueLims[0];
			int hash = hashCode(signal);
			if (MANUAL_LIMS.containsKey(hash)) {
				valueLims = MANUAL_LIMS.get(hash);
				span = valueLims[1] - valueLims[0];
			}

			for (Annotation a : signal.ANNOTATIONS) {
				// The annotation is clipped to the visible time range. A negative timeDiff means
				// it lies entirely outside that range.
				long time0 = Math.max((long)timeLims[0], a.getTime()[0]),
					 time1 = Math.min((long)timeLims[1],
									  a.getTime()[a.getTime().length - 1]);
				long timeDiff = time1 - time0;
				// Annotation not visible.
				if (timeDiff < 0) {
						continue;
				}

				long timeMiddle = (time0 + time1) / 2;
				long[] timeRange = {time0, time1};
				// Widen annotations too short to be seen.
				if (timeDiff * px_dt < fontSize) {
					// An annotation narrower than fontSize pixels is widened around its middle to
					// fontSize / 2 pixels. For example, with fontSize 12 and 0.01 px/ms it extends
					// 300 ms on each side.
					long render1 = (long)(fontSize / (4 * px_dt)),
						 render0 = timeMiddle - render1;
					render1 += timeMiddle;
					timeRange = new long[]{render0, render1};
				}

				g.setColor(a.getColour() == null
						   ? LINE_STYLES.get(i).colour
						   : a.getColour());
				g.setStroke(STROKES[1]);
				g.setClip(box);

				switch (a.getType()) {
					case POINT:
					case CURTAIN:
						break;
					case BAND:
						g.setStroke(STROKES[5]);
						break;
					case LINK: {
						g.setStroke(STROKES[5]);
						// Determine value (y) coordinates at annotation time
						// locations.
						double[] y = new double[]{
							signal.getValue(
								a.getTime()[0], RESAMPLING_METHODS),
							signal.getValue(
								a.getTime()[1], RESAMPLING_METHODS)};
						Line2D line = new Line2D.Double(
							box.x + (a.getTime()[0] - timeLims[0]) * px_dt,
							box.y + box.height * (
								1
								- (Y_FACTOR * y[0] - valueLims[0]) / span
							),
							box.x + (a.getTime()[1] - timeLims[0]) * px_dt,
							box.y + box.height * (
								1
								- (Y_FACTOR * y[1] - valueLims[0]) / span
							));
						g.draw(line);
						visAnnMap.put(line, a);
						continue;
					}
					case TEXT: {
						// The text box may extend beyond the axes.
						g.setClip(null);
						// The text bubble is anchored at the last annotation time, at the signal
						// value there.
						long anchorTime = a.getTime()[a.getTime().length - 1];
						float dy = 1.5f * fontSize,
							  offsetY = -fontSize;
						double y = signal.getValue(
							anchorTime, DSP.Extrapolate.NEAREST);
						int x = round((anchorTime - timeLims[0]) * px_dt
										   + box.x),
							y2 = box.y + round(
								box.height * (
									1
									- (Y_FACTOR * y - valueLims[0]) / span));

						double strWidth = (plainMetrics
							.getStringBounds(a.getDescription(), g)
							.getWidth());

						Path2D path = new Path2D.Float(
							Path2D.WIND_EVEN_ODD, 6);
						path.moveTo(x, y2);

						path.quadTo(x, y2 - dy + offsetY,
									x + dy, y2 - dy + offsetY);
						path.lineTo(
							x + strWidth + fontSize,
							y2 - dy + offsetY);

						path.curveTo(
							x + strWidth + dy, y2 - dy + offsetY,
							x + strWidth + dy, y2 + offsetY,
							x + strWidth + fontSize, y2 + offsetY);
						path.lineTo(
							x + fontSize, y2 + offsetY);

						path.quadTo(x, y2 + offsetY, x, y2);

						// strBounds is the bubble area above the point. It is tested against every
						// annotation shape drawn so far, including those of earlier signals.
						Rectangle2D strBounds = new Rectangle2D.Double(
							x, y2 - dy + offsetY, strWidth + dy, dy);
						boolean overlap = false;
						// Check for overlap with the annotations drawn so far.
						for (Shape s : visAnnMap.keySet()) {
							overlap = s.intersects(strBounds);
							if (overlap) {
								break;
							}
						}
						// If the upper position overlaps, the bubble moves below the point when
						// that spot is free. If both positions overlap, it stays above.
						if (overlap) {
							strBounds = new Rectangle2D.Double(
								x, y2 + fontSize, strWidth + dy, dy);
							overlap = false;
							for (Shape s : visAnnMap.keySet()) {
								overlap = s.intersects(strBounds);
								if (overlap) {break;}
							}
							if (!overlap) {
								offsetY = fontSize + dy;
								path = new Path2D.Float(
									Path2D.WIND_EVEN_ODD, 6);
								path.moveTo(x, y2);
								path.quadTo(x, y2 - dy + offsetY,
											x + dy, y2 - dy + offsetY);
								path.lineTo(
									x + strWidth + fontSize,
									y2 - dy + offsetY);
								path.curveTo(
									x + strWidth + dy, y2 - dy + offsetY,
									x + strWidth + dy, y2 + offsetY,
									x + strWidth + fontSize,
									y2 + offsetY);
								path.lineTo(
									x + fontSize,
									y2 + offsetY);
								path.quadTo(x, y2 + offsetY, x, y2);
							}
						}
						g.setColor(SignalMeta.getTextBackground());
						g.fill(path);
						g.setColor(a.getColour() == null
								   ? getForeground()
								   : a.getColour());
						g.draw(path);
						g.setFont(plainFont);
						g.drawString(a.getDescription(),
									 x + fontSize,
									 y2 + offsetY - 0.4f * fontSize);
						visAnnMap.put(path, a);
						continue;
					}
					default:
						continue;
				}

				/**
				 * The signal or a subset thereof, with added points before and
				 * after the given time, for a fully bordered annotation peak.
				 */
				Signal subSignal;
				long[] t;
				double[] v;

				// A POINT annotation is drawn flat at the value found at its start time. Other
				// types follow the signal between the widened times.
				switch (a.getType()) {
					case POINT:
						double yi = signal.getValue(
							timeRange[0], DSP.Extrapolate.NEAREST);
						t = timeRange;
						v = new double[]{yi, yi};
						break;
					default:
						try {
							subSignal = signal.getSubRange(
								timeRange, DSP.Extrapolate.NEAREST);
						}
						catch (IllegalArgumentException e) {
							// Annotation outside the time range shown.
							continue;
						}
						t = subSignal.TIME;
						v = subSignal.VALUES;
				}

				int x = 0;
				// Starting at -1, -1 means the first point never counts as a repeat of the
				// previous one.
				int[] p = new int[]{-1, -1};
				Path2D path = new Path2D.Float(
					Path2D.WIND_EVEN_ODD,
					t.length * (sampleHold ? 2 : 1));

				for (int j = 0; j < t.length; j++) {
					x = round((t[j] - timeLims[0]) * px_dt + box.x);
					int y = box.y + (Double.isFinite(v[j])
							? round(box.height * (
								1
								- (Y_FACTOR * v[j] - valueLims[0]) / span))
							: 0);

					if (x == p[0] && y == p[1]) {
						// Avoid unneeded painting on very short annotations.
						continue;
					}
					// For a non-BAND annotation, case 0 falls through on purpose. The path starts
					// at the bottom of the box and then rises to the first value.
					switch (j) {
						case 0:
							switch (a.getType()) {
								case BAND:
									path.moveTo(x, y);
									continue;
								default:
									// At annotation time start.
									path.moveTo(x, boxMax[1]);
							}
						default:
							if (sampleHold) {
								// Horizontal then vertical line: staircase
								// from previous data point.
								path.lineTo(x, p[1]);    // y of previous point (horizontal line).
							}
							// Vertical line to data point.
							path.lineTo(x, y);

							p[0] = x;
							p[1] = y;
					}
				}
				visAnnMap.put(path, a);
				int y;
				switch (a.getType()) {
					case BAND:
						// Draw the curve corresponding to the time-series data.
						g.draw(path);
						g.setStroke(STROKES[1]);
						// BAND labels sit just below the band at the middle time. Filled types get
						// their label at the bottom of the box.
						double yLabel = signal.getValue(timeMiddle);
						y = box.y + round(
							box.height * (
								1 - (Y_FACTOR * yLabel - valueLims[0]) / span)
							+ fontSize/2.0 + 2);
						break;
					default:
						// At annotation time end.
						path.lineTo(x, boxMax[1]);
						// As needed for a full outer rectangle.
						path.closePath();

						// Fill the rectangle area between data values and bottom of
						// axes.
						g.fill(path);
						y = boxMax[1];
				}
				x = box.x
					+ round((timeMiddle - timeLims[0]) * px_dt);

				if (a.getLabel().isEmpty()) {
					continue;
				}
				double strWidth = (boldMetrics.getStringBounds(a.getLabel(), g)
				           .getWidth());
				double rectWidth = strWidth + 4;
				int rectStartX = round(
					box.x
					+ (timeMiddle - timeLims[0]) * px_dt
					- rectWidth/2 - 1);

				g.setColor(Color.WHITE);
				g.fillRect(rectStartX,
						   y - fontSize - 4,
						   round(rectWidth),
						   fontSize + 3);
				// new Color(rgb) is opaque, so the label border has no alpha even when the
				// annotation colour is translucent.
				g.setColor(a.getColour() == null
						   ? LINE_STYLES.get(i).colour
						   : new Color(a.getColour().getRGB()));
				g.drawRect(rectStartX, 
						   y - fontSize - 4, 
						   round(rectWidth), 
						   fontSize + 3);

				g.setFont(boldFont);
				g.drawString(a.getLabel(),
							 x - (float)strWidth/2,
							 y - 3);
			}
		}
		g.setClip(null);
	}

	// Children are not painted.
	@Override
	protected void paintChildren(Graphics g) {}

	@Override
	public void paintComponent(Graphics graphics) {
		// Paint as many labels as needed. So a minimum size is needed.
		if (box.width < 10 || box.height < 10) {
			logger.fine("Not painting on a canvas this small.");
			return;
		}
		logger.fine(
			String.format(
				"Painting component, interrupt: %b, size: %s.",
				interrupt,
				getSize()));

		interrupt = false;
		Graphics2D g = (Graphics2D)graphics;
		g.setRenderingHints(Skin.RENDERING_HINTS);

		// Signals are painted only when at least one is visible.
		int numberVisible = 0;
		for (boolean v : visible) {
			numberVisible += v ? 1 : 0;
		}
		// With nothing to show, only the background image is drawn, centred at its faded opacity.
		if (SIGNALS == null || SIGNALS.isEmpty() || numberVisible == 0) {
			g.drawImage(
				backgroundImage,
				(getWidth() - backgroundImage.getWidth()) / 2,
				(getHeight() - backgroundImage.getHeight()) / 2,
				null);
			return;
		}
		// mouseMoved ignores events while this wait cursor is set. It is cleared at the end of
		// painting.
		setCursor(Skin.WAIT_CURSOR);
		Font plainFont = new Font(Font.DIALOG, Font.PLAIN, fontSize);
		g.setFont(plainFont);
		FontMetrics plainMetrics = g.getFontMetrics();

		logger.finer("Painting axes background.");
		int i = 0;
		int[] boxMax = {box.x + box.width, box.y + box.height};
		// Lowest value to draw the date labels.
		int[] dateY = new int[] {
			boxMax[1] + 2 * fontSize + 6,
			boxMax[1] + 3 * fontSize + 6,
		};
		g.setStroke(STROKES[1]);

		// When printing, neither the plot background nor the ruler track is filled or outlined;
		// only the box outline is drawn.
		if (isPaintingForPrint()) {
			g.setColor(Skin.gridGray);
			g.draw(box);
		}
		else {
			g.setColor(getBackground());
			g.fill(box);
			g.fill(rulerTrack);
			g.setColor(Skin.gridGray);
			g.draw(box);
			g.draw(rulerTrack);
		}
		g.setColor(getForeground());
		String str;
		double strWidth;

		if (absTime) {
			// Spans over one minute show hours, minutes and seconds; shorter spans also show
			// milliseconds.
			String timeFormat = timeSpan > MILLISECONDS_THRESHOLD
				? "%tT"
				: "%tT.%<tL";
			str = new Formatter().format(
				timeFormat,
				calLims[0]).toString();
			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.drawString(
				str,
				round(box.x - strWidth/2),
				dateY[0]);

			str = new Formatter().format("%te %<tb %<tY", calLims[0]).toString();
			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.drawString(
				str,
				round(box.x - strWidth/2),
				dateY[1]);

			str = new Formatter().format(
				timeFormat,
				calLims[1]).toString();
			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.drawString(
				str,
				round(boxMax[0] - strWidth/2),
				dateY[0]);

			str = new Formatter().format("%te %<tb %<tY", calLims[1]).toString();
			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.drawString(
				str,
				round(boxMax[0] - strWidth/2),
				dateY[1]);
		}
		else {
			str = Skin.getRelativeTime(calLims[0].getTimeInMillis());
			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.drawString(
				str,
				round(box.x - strWidth / 2),
				dateY[0] + fontSize / 2);
			str = Skin.getRelativeTime(calLims[1].getTimeInMillis());
			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.drawString(
				str,
				round(boxMax[0] - strWidth / 2),
				dateY[0] + fontSize / 2);
		}

		strWidth = plainMetrics.getStringBounds(yLabel, g).getWidth();
		final AffineTransform TRANSFORM = g.getTransform();

		g.rotate(-Math.PI / 2);
		// The value label is drawn vertically along the left side.
		g.drawString(yLabel,
				(int)(-box.getCenterY() - strWidth / 2),
				fontSize);
		g.setTransform(TRANSFORM);

		// Iterate over all possible resolutions, select the most
		// appropriate.
		TimeResolution timeRes = TimeResolution._100_years;
		// This is the smallest time step that keeps ticks about minRes pixels apart. For example,
		// a 60000 ms span over 600 px with minRes 60 gives 6000 ms. The first TimeResolution in
		// declaration order whose MILLIS exceeds this is used; if none does, _100_years remains.
		final double TIME_MIN_RESOLUTION = timeSpan / (box.width / minRes);
		for (TimeResolution thisTimeRes : TimeResolution.values()) {
			if (thisTimeRes.MILLIS > TIME_MIN_RESOLUTION) {
				timeRes = thisTimeRes;
				break;
			}
		}
		final double DT = timeRes.AMOUNT;
		final double TIME_TICK_RESOLUTION = timeRes.MILLIS;

		// CAL is static, so all instances share it for aligning the first time tick.
		CAL.clear();
		for (int field : FIELDS) {
			if (field == timeRes.FIELD_INDEX) {
				// Fields coarser than the chosen one are copied from the lower limit. The chosen
				// field is moved to the next multiple of AMOUNT, always strictly later. For
				// example, with AMOUNT 15, minute 37 becomes 45 and minute 30 also becomes 45.
				// Finer fields stay zero after clear().
				CAL.set(field, (int)((int)(calLims[0].get(field) / DT + 1)*DT)); // Round.
				break;
			}
			else {
				CAL.set(field, calLims[0].get(field));
			}
		}

		// Lower time limit for drawing the time label.
		final double X_LIM_LOW = (CAL.getTimeInMillis() - timeLims[0])
								 / timeSpan
								 * box.width + box.x;
		// This is the pixel distance between consecutive time ticks.
		final double DX = TIME_TICK_RESOLUTION
						  / timeSpan
						  * box.width;

		final int TICK_COUNT = (int)Math.ceil(box.width / DX);
		
		g.setColor(Skin.gridGray);

		g.drawLine(box.x,
				   boxMax[1],
				   box.x,
				   boxMax[1] + Skin.tickLength);
		g.drawLine(boxMax[0],
				   boxMax[1],
				   boxMax[0],
				   boxMax[1] + Skin.tickLength);

		boolean legendDrawn = false;
		for (i = 0; i < TICK_COUNT; i++) {
			double xTick = X_LIM_LOW + DX * i;
			if (xTick > box.getMaxX()) {
				break;
			}
			// The resolution legend is drawn only once, under the first tick to the right of box.x
			// + MARGIN.right.
			if (!legendDrawn && xTick > box.x + MARGIN.right) {
				g.setColor(getForeground());
				str = timeRes.toString();
				strWidth = plainMetrics.getStringBounds(str, g).getWidth();
				g.drawString(
					str,
					round(xTick + (DX - strWidth) / 2),
					dateY[0]);
				g.setColor(Skin.gridGray);
				g.drawRect(
					round(xTick),
					(dateY[0] + dateY[1]) / 2,
					(int)DX,
					4);

				final double DDX = DX / timeRes.AMOUNT;
				// j steps by two, so every other sub-interval of the scale bar is filled. For
				// example, AMOUNT 15 gives eight filled blocks.
				for (int j = 0; j < timeRes.AMOUNT; j++, j++) {
					g.fillRect(
						round(xTick + DDX * j),
						(dateY[0] + dateY[1]) / 2,
						round(DDX),
						4);
				}

				legendDrawn = true;
			}
		}
		// For example, value limits -2..8 with vTick 2 give 6 ticks. vSpan is a multiple of vTick
		// after calcValueLimits snaps it, unless manual limits are active.
		final int TICK_COUNT_Y = round(vSpan / vTick) + 1;
		for (i = 0; i < TICK_COUNT_Y; i++) {
			final double Y_TICK_VALUE = V_LIMS[0] + vTick * i;
			final int Y_TICK = round((1 - (Y_TICK_VALUE - V_LIMS[0])
										 / vSpan)
						  * box.height) + box.y;

			g.drawLine(
				box.x - Skin.tickLength,
				Y_TICK,
				box.x,
				Y_TICK);
			str = Skin.format(Y_TICK_VALUE) + (percScale ? "%" : "");

			strWidth = plainMetrics.getStringBounds(str, g).getWidth();
			g.setColor(getForeground());
			g.drawString(
				str,
				(box.x - 10) - (float)strWidth,
				Y_TICK + 4);
			g.setColor(Skin.gridGray);
		}

		// Draw grid lines on value axis (y-axis) without overwriting the
		// minimum/maximum value tick labels.
		if (grid.Y) {
			logger.finer("Painting value axis grid lines.");
			g.setStroke(STROKES[0]);
			for (i = 1; i < TICK_COUNT_Y - 1; i++) {
				final double Y_TICK_VALUE = V_LIMS[0] + vTick * i;
				final int Y_TICK = round((1 - (Y_TICK_VALUE - V_LIMS[0])
											  / vSpan)
							  * box.height) + box.y;
				g.drawLine(
					box.x,
					Y_TICK,
					boxMax[0],
					Y_TICK);
			}
		}
		// Draw grid line on time axis (x-axis).
		if (grid.X) {
			logger.finer("Painting time axis grid lines.");

			g.setColor(getBackground()); // Clears a band beneath each grid line.
			g.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			for (i = 0; i < TICK_COUNT; i++) {
				double xTick = X_LIM_LOW + DX * i;
				if (xTick > box.getMaxX()) {
					break;
				}
				g.drawLine(
					round(xTick),
					box.y + 1, // Avoids marking the top.
					round(xTick),
					boxMax[1]);
			}
			
			// Draw the thin dashed grid lines on top.
			g.setColor(Skin.gridGray);
			// Each dash is one value-grid cell minus 2 px, followed by a 2 px gap. For example, a
			// 400 px box with 6 ticks gives 78 px dashes, so the gaps fall roughly on the
			// horizontal grid lines.
			g.setStroke(new BasicStroke(
				0.2f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL,
				0,
				new float[]{box.height / (TICK_COUNT_Y - 1f) - 2, 2},
				0f));
			for (i = 0; i < TICK_COUNT; i++) {
				double xTick = X_LIM_LOW + DX * i;
				if (xTick > box.getMaxX()) {
					break;
				}
				g.drawLine(
					round(xTick),
					box.y + 1, // Avoids marking the top.
					round(xTick),
					boxMax[1]);
			}
		}
		// Draw the signals after the grid.
		paintSignals(g);

		paintAnnotations(g);

		logger.finer("Painting rulers.");
		g.setFont(plainFont);
		// Rulers are drawn in reverse list order, so the ones earlier in RULERS end up on top. A
		// ruler outside the time range is skipped and keeps its previous shape.
		for (i = RULERS.size()-1; i >= 0; i--) {
			Ruler ruler = RULERS.get(i);
			if (ruler.time < timeLims[0]
					|| ruler.time > timeLims[1]) {
				continue;
			}

			// Pixel x-location of ruler.
			int x = box.x
					+ round(
						(ruler.time - timeLims[0])
						/ timeSpan
						* box.width);
			// Draws the ruler line.
			Composite composite = g.getComposite();

			g.setColor(Skin.gridGray);
			// XOR keeps the ruler line visible over any trace colour. Restoring the saved
			// composite afterwards ends XOR mode for the knob.
			g.setXORMode(Color.BLACK);
			g.setStroke(STROKES[3]);
			g.drawLine(x, boxMax[1], x, box.y);
			
			g.setComposite(composite);
			// Draws the ruler knob shape.
			g.setStroke(STROKES[1]);
			Path2D path = new Path2D.Float();
			path.moveTo(
				x + 3 * fontSize,
				rulerBounds.y + rulerBounds.height + 1);

			path.curveTo(x + 4 * fontSize,
						 rulerBounds.y + rulerBounds.height + 1,
						 x + 4 * fontSize,
						 rulerBounds.y,
						 x + 3 * fontSize,
						 rulerBounds.y);

			path.quadTo(x + fontSize,
						boxMax[1],
						x,
						boxMax[1]);

			path.quadTo(x - fontSize,
						boxMax[1],
						x - 3 * fontSize,
						rulerBounds.y);
			path.curveTo(x - 4 * fontSize,
						 rulerBounds.y,
						 x - 4 * fontSize,
						 rulerBounds.y + rulerBounds.height + 1,
						 x - 3 * fontSize,
						 rulerBounds.y + rulerBounds.height + 1);
			path.closePath();

			// Mouse handlers and tool tips use this shape for hit tests. It is null until the
			// ruler is first painted inside the time range.
			ruler.shape = path;

			// Draws the outline in case there is more than one ruler.
			if (!isPaintingForPrint() && RULERS.size() > 1) {
				g.draw(ruler.shape);
			}
			g.setColor(getBackground());
			g.fill(ruler.shape);

			g.setColor(Skin.gridGray);
			g.draw(ruler.shape);

			// Draw  ruler ID (like "ruler 1").
			str = ruler.ID;

			strWidth = plainMetrics.getStringBounds(str, g).getWidth();

			g.setColor(getForeground());
			g.drawString(
				str,
				(int)(x - strWidth / 2),
				dateY[0] - fontSize);
			// Date and time at ruler location.
			if (absTime) {
				rulerCal.setTimeInMillis(ruler.time);
				String timeFormat = timeSpan > MILLISECONDS_THRESHOLD
					? "%tT"
					: "%tT.%<tL";
				str = new Formatter().format(timeFormat, rulerCal).toString();

				strWidth = plainMetrics.getStringBounds(str, g).getWidth();

				g.drawString(
					str,
					(int)(x - strWidth / 2),
					dateY[0]);

				str = new Formatter().format("%te %<tb %<tY", rulerCal).toString();

				strWidth = plainMetrics.getStringBounds(str, g).getWidth();

				g.drawString(
					str,
					(int)(x - strWidth / 2),
					dateY[1]);
			}
			else {
				str = Skin.getRelativeTime(ruler.time);

				strWidth = plainMetrics.getStringBounds(str, g).getWidth();

				g.drawString(
					str,
					(int)(x - strWidth / 2),
					dateY[0] + fontSize / 2);
			}
		}
		setCursor(null);
	}

	private void paintSignals(Graphics2D g) {
		logger.finer("Painting signals.");
		/** One can have more manual limits to determine how to vertically
		 * place the two limit labels.
		 */
		int manualOffset = 0;
		g.setClip(box);
		MANUAL_LIMS_LEVELS.clear();
		GraphicsConfiguration gConf = g.getDeviceConfiguration();

		if (parallelPainting) {
				List<Future<BufferedImage>> futures = new ArrayList<>();

			// Each visible signal is painted into its own image by a task. The images are drawn in
			// submission order, so the layering matches signal order. f.get() blocks until each
			// image is ready.
			for (int i = 0; i < SIGNALS.size(); i++) {
				visShapes[i].clear();

				// Signal visible.
				if (visible[i]) {
					int hash = hashCode(SIGNALS.get(i));
					if (MANUAL_LIMS.containsKey(hash)) {
						MANUAL_LIMS_LEVELS.put(hash, manualOffset++);
					}
					futures.add(
						EXECUTOR.submit(
							new PaintSignalTask(gConf, this, i)));
				}
			}
				futures.forEach(
					(Future<BufferedImage> f) -> {
						try {
							g.drawImage(f.get(), 0, 0, null);
						}
						catch (InterruptedException | ExecutionException e) {
							logger.log(
								Level.SEVERE,
								"Failure drawing image.",
								e);
						}
					});
		}
		else {
			long startTime = System.nanoTime();
			/** Pixels per millisecond. **/
			double px_dt = box.width / timeSpan;

			int[] index;
			final boolean[] START = new boolean[lineLimit];
			final double[] X = new double[lineLimit], Y = new double[lineLimit];
			FontMetrics plainMetrics = g.getFontMetrics();
			Font 	plainFont = new Font(Font.DIALOG, Font.PLAIN, fontSize),
					boldFont = new Font(Font.DIALOG, Font.BOLD, fontSize);

			for (int i = 0; i < SIGNALS.size(); i++) {
				visShapes[i].clear();
				// Signal visible.
				if (visible[i]) {
					// This checks the painting time since start before each visible signal.
					// Signals after a timeout are not drawn in this pass.
					if (System.nanoTime() - startTime > paintingTimeout) {
						logger.info("Painting interrupted because rendering"
									+ " was taking forever.");
						break;
					}
					Signal signal = SIGNALS.get(i);

					// Indices of the samples around the time limits.
					index = new int[]{
						Arrays.binarySearch(signal.TIME, (long)timeLims[0]),
						Arrays.binarySearch(signal.TIME, (long)timeLims[1])};

					//-2 because one should be drawn left of the first time limit
					index[0] = index[0] < 0 ? Math.max(0, -index[0] - 2) : index[0];
					// binarySearch returns -(insertion point) - 1 when the time is absent. With
					// TIME {0, 10, 20, 30} and limits 15..25, the lower index -3 becomes 1 (time
					// 10, one sample left of the range). The upper index -4 becomes 4, an
					// exclusive end that includes time 30, one sample right of the range. An exact
					// match gets +1 for the same exclusive end.
					index[1] = index[1] < 0
							   ? Math.min(signal.NUMBER_OF_VALUES, -index[1])
							   : index[1] + 1;

					// Under the percentage scale each signal is scaled to its own finite limits
					// over the shown time range.
					double[] valueLims = percScale
						? signal.getSubRangeFiniteValueLimits(
							new long[]{(long)timeLims[0], (long)timeLims[1]})
						: V_LIMS;
					double span = valueLims[1] - valueLims[0];

					// A missing style is created on demand, so LINE_STYLES always covers index i.
					for (int j = LINE_STYLES.size(); j <= i; j++) {
						LINE_STYLES.add(j, LineStyle.getLineStyle(j));
					}

					LineStyle lineStyle = LINE_STYLES.get(i);
					// The highlight flag must be on the style before the style is set as the
					// stroke.
					lineStyle.highlight = highlights[i];
					// Override the signal sample-hold property if one was
					// specified.
					if (lineStyle.getSampleHold() != null) {
						// The override is applied to a new Signal instance; the entry in SIGNALS
						// is left as it is.
						signal = new Signal(signal)
							.setSampleHold(lineStyle.getSampleHold());
					}
					Color colour = lineStyle.colour;
						
					g.setColor(colour);
					g.setStroke(lineStyle);

					int hash = hashCode(signal);

					// Draw manual limit text (if any).
					if (MANUAL_LIMS.containsKey(hash)) {
						// Signals with manual limits are drawn at alpha 0x88, roughly half
						// opacity, unless highlighted.
						colour = highlights[i]
								 ? colour
								 : new Color(
									 colour.getRGB() & 0x00FFFFFF | 0x88000000,
										 true);
						g.setColor(colour);

						valueLims = MANUAL_LIMS.get(hash);
						span = valueLims[1] - valueLims[0];

						// Pixels between two line heights (like line feed).
						float 	lineSpacing = plainMetrics.getAscent()
												  + plainMetrics.getDescent()
												  + plainMetrics.getLeading(),
								xManual = box.x + box.width + 10;
						// Each signal with manual limits takes the next text line: the top label
						// goes down from the top and the bottom label goes up from the bottom.
						// manualOffset grows even when the labels do not fit.
						float yManual = (box.y
										 + fontSize / 3
										 + lineSpacing * manualOffset);

						// Only draw the limit labels while they fit in the
						// upper half.
						if (yManual < box.getCenterY()) {
							g.setClip(null);
							g.setFont(highlights[i] ? boldFont : plainFont);
							g.drawString(
								Skin.format(valueLims[0]),
								xManual,
								(float)box.getMaxY()
								+ fontSize/3
								- lineSpacing * manualOffset);
							g.drawString(
								Skin.format(valueLims[1]),
								xManual,
								yManual);
							g.setClip(box);
						}
						manualOffset++;
					}

					boolean drawMarker = showMarkers
										 || LineStyle.Marker.DOT.equals(
													LINE_STYLES.get(i).marker);
					// Markers are 3 px squares, or 5 px when highlighted.
					int markerDelta = highlights[i] ? 2 : 1;
					BufferedImage markerImage = null;

					if (drawMarker) {
						markerImage = gConf.createCompatibleImage(
							2*markerDelta + 1,
							2*markerDelta + 1,
							Transparency.BITMASK);

						Graphics2D gMark = markerImage.createGraphics();
						gMark.setRenderingHints(Skin.RENDERING_HINTS);
						gMark.setColor(colour);
						switch (LINE_STYLES.get(i).marker == null ? LineStyle.Marker.NONE : LINE_STYLES.get(i).marker) {
							case NONE:
							case DOT:
								gMark.fillOval(0, 0, 2 * markerDelta + 1, 2
									* markerDelta + 1);
								break;
							case SQUARE:
								gMark.fillRect(0, 0, 2 * markerDelta + 1, 2
									* markerDelta + 1);
						}
					}

					// Previous x-y coordinates of marker, to prevent drawing
					// on exactly the same location.
					int k = 0;
					boolean finite = false; // Previous shape end if infinity.
					double[] p0 = new double[]{-1, -1}, p = new double[2];

					for (int j = index[0]; j < index[1]; j++) {
						// This flags a point that follows a non-finite one, so FlatLine8 does not
						// join across the gap.
						START[k] = !finite;

						// Samples just outside the time limits are replaced by the value at the
						// limit itself, placed on the box edge. No marker is drawn for them.
						if (signal.TIME[j] < timeLims[0]) {
							p[0] = box.x;
							p[1] = box.y + box.height * (
									1
									- (Y_FACTOR * signal.getValue(
											(long)timeLims[0])
									      - valueLims[0])
									/ span);
							drawMarker = false;
						}
						else if (signal.TIME[j] > timeLims[1]) {
							p[0] = box.x + box.width;
							p[1] = box.y + box.height * (
								1
								- (Y_FACTOR * signal.getValue(
										(long)timeLims[1])
									  - valueLims[0])
								/ span);
							drawMarker = false;
						}
						else {
							p[0] = box.x + (signal.TIME[j] - timeLims[0])
								   * px_dt;
							p[1] = box.y + box.height * (
								1 - (Y_FACTOR * signal.VALUES[j]
									 - valueLims[0]) / span);
							drawMarker = showMarkers
										 || LineStyle.Marker.DOT.equals(
									LINE_STYLES.get(i).marker);
						}
						// This is false for NaN and for both infinities, because infinity times 0
						// is NaN. Such points break the line instead of being drawn.
						finite = p[1] * 0 == 0;

						if (showLines) {
							// Sample-hold adds a point at the new x with the previous y, turning
							// the line into a staircase.
							if (signal.isSampleHold() && k > 0) {
								X[k] = p[0];
								Y[k] = Y[k - 1];
								k++;
								// A full buffer is drawn here so the sample point still gets a slot.
								if (k == lineLimit) {
									FlatLine8 flatLine = new FlatLine8(X, Y, START, k);
									g.draw(flatLine);
									visShapes[i].add(flatLine);
									X[0] = X[lineLimit - 1];
									Y[0] = Y[lineLimit - 1];
									k = 1;
								}
							}
							if (finite && k < lineLimit) {
								// The buffer is full, so the shape is drawn and its last point is
								// copied to index 0. k then becomes lineLimit + 1, and the k %=
								// lineLimit below turns it into 1. The next shape therefore starts
								// at the last drawn point, leaving no gap; for example, k goes
								// from 255 to 256 to 1.
								X[k] = p[0];
								Y[k++] = p[1];
							}

							/**
							 * Continue the shape while the point is finite and
							 * is the last one or has a distinct time; draw it
							 * when it is full.
							 */
							if (finite && (j >= signal.NUMBER_OF_VALUES - 1
										   || signal.TIME[j]
												  != signal.TIME[j + 1])) {
								if (k == lineLimit) {
									FlatLine8 flatLine = new FlatLine8(X, Y, START, k);
									g.draw(flatLine);
									visShapes[i].add(flatLine);

									X[0] = X[lineLimit - 1];
									Y[0] = Y[lineLimit - 1];
									k++;
								}
								// Skipped for sample-hold lines.
								else if (!signal.isSampleHold()
										 && finite
										 && k > 3
										 && !START[k - 3]
										 && !START[k - 2]
										 && !START[k - 1]
										 && Math.abs((Y[k - 3]-Y[k - 4])
													 / (X[k-3]-X[k-4])
													 * (X[k-2]-X[k-3])
													 + (Y[k-3]-Y[k-2]))
											< renderThreshold
										 && Math.abs((Y[k - 3]-Y[k - 4])
													 / (X[k-3]-X[k-4])
													 * (X[k-1]-X[k-3])
													 + (Y[k-3]-Y[k-1]))
											< renderThreshold) {
									// The last points lie on the previous
									// line within the threshold: replace them
									// with the current point.
									k--;
									// The condition above checks points k-3, k-2 and k-1 against
									// the line through k-4 and k-3. It merges only when each
									// vertical deviation is below renderThreshold pixels and none
									// of these points starts a segment. A zero x difference gives
									// a non-finite slope, which fails the comparison, so those
									// points are kept. The net effect is that the point before the
									// current one is dropped and the current point takes its slot;
									// for example, k goes from 10 to 9.
									k--;
									X[k] = p[0];
									Y[k++] = p[1];
								}
							}
							// Gap or repeated time: finish the shape.
							else {
								FlatLine8 flatLine = new FlatLine8(X, Y, START, k);
								g.draw(flatLine);
								visShapes[i].add(flatLine);
								k = 0;
							}
							// Start a new shape with the last point (in case
							// there is one).
							k %= lineLimit;
						}
						// Fill the point if it fulfills the criteria for a
						// marker.
						if (drawMarker
								&& finite
								&& (p[0] - p0[0] > renderThreshold
									|| Math.abs(p[1]-p0[1])
									   > renderThreshold)) {
							g.drawImage(
								markerImage,
								(int)p[0]-markerDelta,
								(int)p[1]-markerDelta,
								null);
							p0[0] = p[0];
							p0[1] = p[1];
						}
					}
					if (k > 1) {// Draw last lines.
						FlatLine8 flatLine = new FlatLine8(X, Y, START, k);
						g.draw(flatLine);
						visShapes[i].add(flatLine);
					}
				}
			}
		}
		// Avoid annotation drawings at the bottom carrying over to time axis
		// values and legend.
		g.setClip(null);
	}

	public synchronized void removeRulerListener(RulerListener l) {
		rulerListeners.remove(l);
	}

	/**
	 * Evokes a recalculation of the most extreme coordinates in data
	 * coordinates of all visible line traces. Unlike {@link #calcValueLimits()}
	 * the time limits of the axes are recalculated here.
	 */
	public void resetTimeLimits() {
		logger.logp(
			Level.FINER,
			AxesSignal.class.getName(), 
			new Object(){}.getClass().getEnclosingMethod().getName(),
			"Resetting time limits.");

		boolean anyVisible = false;
		for (boolean vis : visible) {
			anyVisible = vis;
			if (vis) {
				break;
			}
		}
		int i = 0;
		double[] newTimeLimits = null;
		for (Signal s : SIGNALS) {
			// Limits determined from visible traces if any, or all traces if
			// not.
			if (!anyVisible || visible[i++]) {
				if (newTimeLimits == null) {
					newTimeLimits = new double[2];
					newTimeLimits[0] = s.TIME_LIMITS[0];
					newTimeLimits[1] = s.TIME_LIMITS[1];
					if (newTimeLimits[0] >= newTimeLimits[1]) {
					}
				}
				else {
					long[] xLim = s.getTimeLimits();
					newTimeLimits[0] = Math.min(xLim[0], newTimeLimits[0]);
					newTimeLimits[1] = Math.max(xLim[1], newTimeLimits[1]);
					if (xLim[0] >= xLim[1]) {
					}
				}
			}
		}
		if (newTimeLimits != null) {
			// Time labels show clock time only when the lower limit exceeds the threshold;
			// otherwise they show relative time.
			absTime = newTimeLimits[0] > SignalMeta.getAbsoluteTimeThreshold();
			timeLims = newTimeLimits;
			timeSpan = timeLims[1] - timeLims[0];
		}

		calcValueLimits();
	}

	public static void setBackgroundImage(BufferedImage image) {
		// The fade is applied once here; painting draws the stored result.
		backgroundImage = OP.filter(image, null);
	}

	/**
	 * @param  signals the new {@link Signal}s.
	 * @param  visibility whether {@link Signal}s are visible. In case it is not
	 *         given or null, all are visible. In case its length is not equal
	 *         to that of the passed {@code signals}, all are set to the value
	 *         of its first element.
	 */
	public void setData(Collection<Signal> signals,
						boolean... visibility) {
		logger.logp(
			Level.FINE,
			AxesSignal.class.getName(),
			new Object(){}.getClass().getEnclosingMethod().getName(),
			"Setting data: " + signals.size());

		if (visibility == null || visibility.length == 0) {
			visibility = new boolean[0];
		}

		// Removing the rulers here also notifies ruler listeners, before the signals are replaced.
		deleteRulers();

		SIGNALS.clear();
		SIGNALS.addAll(signals);

		int n = SIGNALS.size();

		highlights = new boolean[n];

		visShapes = new HashSet[n];
		for (int i = 0; i < n; i++) {
			visShapes[i] = new HashSet<>();
		}

		// A null or empty visibility array becomes an empty array. Because its length then differs
		// from n, all signals become visible.
		if (visibility.length == n) {
			visible = visibility.clone();
		}
		else {
			visible = new boolean[n];
			Arrays.fill(visible, visibility.length > 0 ? visibility[0] : true);
		}

		// LINE_STYLES only grows here, so existing styles keep their index.
		if (LINE_STYLES.size() < n) {
			for (int i = LINE_STYLES.size(); i < n; i++) {
				LINE_STYLES.add(i, LineStyle.getLineStyle(i));
			}
		}

		timeSteps = new long[n];
		int i = 0;
		for (Signal s : SIGNALS) {
			timeSteps[i++] = s.getTimeStep();
		}

		// The label must be computed before resetTimeLimits, whose calcValueLimits call repaints.
		updateValueLabel();
		resetTimeLimits();
	}

	@Override
	public final void setDimension(Dimension dimension) {
		logger.fine("Setting dimension: " + dimension);

		Insets border = getInsets();
		// Make sure the box sizes are positive, even for degenerate panels.
		int width =	Math.max(1, 
							 dimension.width	- border.left
												- MARGIN.left
												- MARGIN.right
												- border.right);
		int height = Math.max(1, 
							  dimension.height	- border.top
												- MARGIN.top
												- MARGIN.bottom
												- border.bottom);
		box.setBounds(border.left + MARGIN.left,
					  border.top  + MARGIN.top,
					  width,
					  height);

		double[] x = {
			box.x - MARGIN.right,
			box.x - MARGIN.right + fontSize,
			box.x + box.width    + MARGIN.right - fontSize,
			box.x + box.width    + MARGIN.right
		};
		double[] y = {
			dimension.height - border.bottom - 2 * dateSize,
			dimension.height - border.bottom
		};

		// The ruler track is a rounded bar 2 * dateSize tall at the bottom of the component,
		// extending MARGIN.right beyond both sides of the box. For example, font size 12 gives a
		// height of 36 px.
		rulerTrack.reset();
		rulerTrack.moveTo(x[1], y[0]);

		rulerTrack.curveTo(x[0], y[0], x[0], y[1], x[1], y[1]);
		rulerTrack.lineTo(x[2], y[1]);
		rulerTrack.curveTo(x[3], y[1], x[3], y[0], x[2], y[0]);
		rulerTrack.closePath();
		rulerBounds = rulerTrack.getBounds();

		calcValueLimits();
	}

	@Override
	public final void setFont(Font font) {
		logger.fine("Setting font: " + font);

		fontSize = font.getSize();
		// For example, font size 12 gives minRes 60, dateSize 18 and margins 6, 96, 48 and 60.
		minRes = 5 * fontSize;// Non-overlapping value-label resolution.
		dateSize = fontSize * 3 / 2;
		MARGIN.set((int)Math.ceil(fontSize / 2.0),
				   8 * fontSize,
				   4 * fontSize,
				   5 * fontSize);
		super.setFont(font);

		// setDimension must run after the margins change, because it recomputes the box from them.
		setDimension(getSize());
	}

	void setHighlight(boolean[] highlighting) {
		logger.fine("Setting highlights.");
		highlights = highlighting.clone();
		repaint();
	}

	/**
	 * @param  limits: {@code [starting timestamp, ending timestamp]}.
	 * @throws IllegalArgumentException in case the length is not 2.
	 */
	public void setLimits(long[] limits) {
		logger.fine("Setting time limits.");
		if (limits.length != 2) {
			throw new IllegalArgumentException(
				"Time limits should be a two-element array.");
		}
		timeLims[0] = limits[0];
		timeLims[1] = limits[1];

		if (timeLims[1] - timeLims[0] < MINIMUM_TIME_SPAN) {
			// The span is re-centred at MINIMUM_TIME_SPAN. For example, 100..104 becomes 97..107,
			// and reversed limits 200..100 become 145..155.
			timeLims[0] += (timeLims[1] - timeLims[0] - MINIMUM_TIME_SPAN) / 2;
			timeLims[1] = timeLims[0] + MINIMUM_TIME_SPAN;
		}

		timeSpan = timeLims[1] - timeLims[0];
		calcValueLimits();
	}

	/*
	 * The actual limits and tick ID division are set here.
	 */
	void setLimits(double[] limits, double interval) {
		logger.finer(
			String.format("Setting value limits: %.1f, %.1f, interval: %.1f",
			limits[0],
			limits[1],
			interval));

		// Non-finite limits are ignored completely, leaving V_LIMS, vSpan and vTick as they were.
		if (Double.isFinite(limits[0]) && Double.isFinite(limits[1])) {
			V_LIMS[0] = limits[0];
			V_LIMS[1] = limits[1];

			vSpan = V_LIMS[1] - V_LIMS[0];

			if (!Double.isFinite(interval)) {
				/** Required tick resolution. **/
				double yReqRes = vSpan * minRes / box.height;

				for (double valueRes : Skin.VALUE_RESOLUTION) {
					if (valueRes > yReqRes) {
						vTick = valueRes;
						return;
					}
				}
			}
			else {
				vTick = interval;
			}
		}
	}

	void setLimits(double[] limits, int i) {
		logger.finer("Setting value limits for " + i);
		setLimits(limits, SIGNALS.get(i));
	}

	void setLimits(double[] limits, Signal signal) {
		logger.finer("Setting value limits for " + signal.NAME);
		int hash = hashCode(signal);
		if (limits == null) {
			MANUAL_LIMS.remove(hash);
		}
		else {
			// The array is stored by reference, and only a repaint follows; V_LIMS is not
			// recomputed.
			MANUAL_LIMS.put(hash, limits);
		}
		repaint();
	}

	public void setLineStyles(List<LineStyle> lineStyles) {
		LINE_STYLES.clear();
		LINE_STYLES.addAll(lineStyles);
	}

	void setManualValueLimits(boolean manual) {
		logger.fine("Setting manual value limits: " + manual);
		manualValueLims = manual;
	}

	/**
	 * @param  percentage: in {@code true} all traces are drawn as percentage of
	 *         their min/max range over all values.
	 */
	@Override
	public void setPercentageScale(boolean percentage) {
		logger.fine("Setting percentage scale: " + percentage);
		// An unchanged setting skips recomputation.
		if (percScale == percentage) {
			return;
		}
		percScale = percentage;
		calcValueLimits();
	}

	void setVisibility(boolean[] visibility) {
		logger.logp(
			Level.FINER,
			AxesSignal.class.getName(),
			new Object(){}.getClass().getEnclosingMethod().getName(),
			"Setting visibility.");
		// Check if size equals current visibility.length.
		if (visibility.length != visible.length) {
			throw new IllegalArgumentException(
				"visibility should have " + visible.length
				+ " elements, not: " + visibility.length);
		}
		if (Arrays.equals(visibility, visible)) {
			return;
		}
		visible = visibility.clone();
		updateValueLabel();
		calcValueLimits();
	}

	void showPopupMenu(MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}
		Point point = event.getPoint();

		for (Ruler ruler : RULERS) {
			if (ruler.shape != null && ruler.shape.contains(point)) {
				String titleRuler = Skin.getTitleCase(ruler.toString());
				JPopupMenu menu = new JPopupMenu(titleRuler);
				JMenuItem menuItem = new javax.swing.JMenuItem(
					"<html><b>Edit " + titleRuler + "</b></html>");
				menuItem.addActionListener(e -> {
					ruler.showEditDialog(
						this,
						event.getLocationOnScreen());
				});
				menu.add(menuItem);
				menuItem = new JMenuItem("Delete " + titleRuler);
				menuItem.addActionListener(e -> {
					deleteRuler(ruler.ID);
				});
				menu.add(menuItem);
				menu.show(this, point.x, point.y);
				return;
			}
		}
		// Menu priority: a ruler knob first, then the ruler track, then the plain axes menu.
		if (rulerTrack.contains(point)) {
			JPopupMenu menu = new JPopupMenu("Rulers");
			JMenuItem menuItem = new javax.swing.JMenuItem("Add Ruler");
			menuItem.addActionListener(e -> {
				// The new ruler is moved to the clicked x right after being created at the middle
				// of the range.
				Ruler ruler = addRuler();
				ruler.update(
					AxesSignal.this, RulerEvent.RULER_CHANGED, point.x);
			});
			menu.add(menuItem);
			JMenu subMenu = new JMenu("Delete Ruler");
			subMenu.setEnabled(!RULERS.isEmpty());
			menu.add(subMenu);
			for (Ruler ruler : RULERS) {
				menuItem = new JMenuItem(ruler.ID);
				menuItem.addActionListener(
					e -> deleteRuler(((JMenuItem)e.getSource()).getText()));
				subMenu.add(menuItem);
			}
			menuItem = new JMenuItem("Delete All Rulers");
			menuItem.addActionListener(
				e -> deleteRulers());
			menu.add(menuItem);

			menu.show(this, point.x, point.y);
			return;
		}
		JPopupMenu menu = new JPopupMenu("Axes");
		JMenuItem menuItem = new JMenuItem("<html><b>Reset Axes</b></html>");
		menuItem.addActionListener((ActionEvent e) -> {
			resetTimeLimits();
			for (MouseMotionListener listener : getMouseMotionListeners()) {
				listener.mouseDragged(event);
			}
		});
		menu.add(menuItem);
		menu.show(this, point.x, point.y);
	}

	/**
	 * Calculates a new value label from the visible signals. Does not repaint
	 * the axes because {@link #calcValueLimits()} is assumed to follow.
	 */
	void updateValueLabel() {
		logger.fine("Updating value axis label.");
		boolean first = true;
		yLabel = "";
		int i = -1;
		for (Signal signal : SIGNALS) {
			// The label is kept only if every visible signal has the same label; otherwise, or
			// with none visible, it is empty.
			if (!visible[++i]) {continue;}

			if (first) {
				yLabel = signal.getLabel();
				first = false;
			}
			else if (!yLabel.equals(signal.getLabel())) {
				yLabel = "";
				return;
			}
		}
	}

	public static class Ruler implements Comparable<Ruler> {

		/** Time mark in milliseconds. **/
		long time;
		final String ID;

		Shape shape;
	
		public Ruler(String id, long time) {
			logger.fine("Creating a ruler.");
			ID = id;
			this.time = time;
			shape = null;
		}

		@Override
		public int compareTo(Ruler o) {
			// Rulers order by time, and equal times order by ID.
			if (time == o.time) {
				return ID.compareTo(o.ID);
			}
			return Long.compare(time, o.time);
		}

		public long getTime() {
			return time;
		}

		void showEditDialog(
				AxesSignal axes,
				Point point) {
			String title = "Edit " + Skin.getTitleCase(toString());
			JSpinner spinner = Skin.getDateSpinner(
				SignalMeta.getTimeFormatPattern(axes.absTime));

			final SpinnerDateModel MODEL = (SpinnerDateModel)spinner.getModel();
			MODEL.setValue(new Date(getTime()));

			// Both spinner changes and leaving the spinner send RULER_CHANGED.
			spinner.addChangeListener(
				(ChangeEvent e) ->
					update(axes,
						   RulerEvent.RULER_CHANGED,
						   MODEL.getDate().getTime()));

			spinner.addFocusListener(
				new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						update(axes,
								RulerEvent.RULER_CHANGED,
								MODEL.getDate().getTime());
					}
				});

			JPanel panel = new JPanel();
			panel.add(spinner);

			panel.setBackground(Skin.GRADIENT_GRAY);
			panel.setBorder(Skin.getBorder(title));
			panel.setOpaque(true);
			panel.setToolTipText("Hit Esc to close");

			final JDialog DIALOG = new JDialog(
				(Window)axes.getTopLevelAncestor(), title);

			DIALOG.add(panel);
			Skin.addEscapeDispose(DIALOG);
			DIALOG.addComponentListener(
				new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						Dimension size1 = DIALOG.getPreferredSize();
						DIALOG.setShape(new RoundRectangle2D.Double(
							0,
							0,
							size1.getWidth(),
							size1.getHeight(),
							40,
							40));
					}
				});
			// The editor closes as soon as it loses focus.
			DIALOG.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowLostFocus(WindowEvent e) {
					e.getWindow().dispose();
				}
			});

			DIALOG.setAlwaysOnTop(true);
			DIALOG.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			DIALOG.setIconImages(Skin.iconImages());
			DIALOG.setLocation(point);
			// This must precede pack(), which makes the dialog displayable; undecoration cannot
			// change after that, and it is also required for setShape.
			DIALOG.setUndecorated(true);
			DIALOG.pack();

			DIALOG.setVisible(true);
		}

		@Override
		public String toString() {
			return ID;
		}

		/**
		 * Call {@link #update(AxesSignal, int, long)} with {@link #time}
		 * corresponding to the passed coordinate.
		 * 
		 * @param  axes the axes to update with any new location of the ruler.
		 * @param  id {@link RulerEvent} identifier.
		 * @param  x the new pixel x-location. It is converted to the
		 *         corresponding timestamp before updating the ruler location.
		 * @return the new ruler time.
		 */
		private long update(AxesSignal axes, int id, int x) {
			logger.fine("Mouse pressed update.");
			// Convert the pixel location to the corresponding time.
			update(
				axes,
				id,
				Math.round(axes.timeLims[0]
						   + axes.timeSpan
							 * (x - axes.box.x)
							 / axes.box.width));
			return time;
		}

		void update(AxesSignal axes, int id, long value) {
			logger.logp(
                Level.FINER,
                Ruler.class.getName(),
                new Object(){}.getClass().getEnclosingMethod().getName(),
                "Updating: " + toString());

			time = value;
			axes.repaint();

			for (RulerListener l : axes.rulerListeners) {
				l.actionPerformed(new RulerEvent(axes, id, this));
			}
		}
	}

	public interface RulerListener {
		void actionPerformed(RulerEvent ev);
	}

	public static class RulerEvent extends ActionEvent {
		/**
		 * Each ID is a distinct bit.
		 */
		public static final int
			RULER_ADDED = 1,
			RULER_CHANGING = 1<<1,
			RULER_CHANGED = 1<<2,
			RULER_REMOVED = 1<<3;

		private final Ruler ruler;

		RulerEvent(AxesSignal source, int id, Ruler ruler) {
			super(source,
				  id,
				  "",
				  System.currentTimeMillis(),
				  0);
			this.ruler = ruler;
		}

		@Override
		public String getActionCommand() {
			switch (getID()) {
				case RULER_ADDED:
					return "RULER_ADDED";
				case RULER_CHANGING:
					return "RULER_CHANGING";
				case RULER_CHANGED:
					return "RULER_CHANGED";
				case RULER_REMOVED:
					return "RULER_REMOVED";
				default:
					// Unknown IDs fall back to the empty command passed to the constructor.
					return super.getActionCommand();
			}
		}

		public Ruler getRuler() {
			return ruler;
		}

		@Override
		public String toString() {
			return getClass().getName()
				   + "[" + ruler + " " + getActionCommand() + "]";
		}
	}
}

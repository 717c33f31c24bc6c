/*
 * Provides static signal-processing routines that take a Signal and build a new Signal from its
 * time stamps, values, quantity, unit, name, tag and annotations. Most routines first strip NaN
 * values through discardNaN, or check for a constant time step, then compute new value arrays and
 * copy the metadata, sample-hold flag and annotations onto the result. FIR filters are
 * windowed-sinc kernels from makeWindow and windowedSinc, combined through Filter and applied by
 * convolution. Spectra split an evenly spaced value array into centred segments, window and
 * transform each with FFT, and turn them into one-sided power densities in decibels for plotting
 * with getSpectrogram and getLegendImage. transform parses a Laplace-domain transfer-function
 * string with the static patterns and runs it as a first-order difference equation.
 */
package com.zenvitix.signal;

import com.zenvitix.Main;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Matrix;
import com.zenvitix.math.Num;
import com.zenvitix.math.Vector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JProgressBar;

import org.apache.commons.math3.filter.KalmanFilter;
import org.apache.commons.math3.filter.MeasurementModel;
import org.apache.commons.math3.filter.ProcessModel;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DSP, Digital Signal Processing class for signals, offers several methods,
 * such as filter, transform etc. Although care was taken to obtain reliable results,
 * use with caution.
 *
 * @see Signal
 *
 */
public abstract class DSP {
	
	/**
	 * A unit conversion pair that also paints itself as a list icon, and can be read from or
	 * written to XML elements. Two instances compare equal when their hash codes over FROM and TO
	 * match.
	 */
	public static class Conversion implements Icon {
		
		/**
		 * Source and target units, both non-null and never equal, as the public constructor
		 * enforces.
		 */
		final Signal.Unit FROM;
		final Signal.Unit TO;
		/**
		 * Separator drawn between the two unit labels in paintIcon and used to centre the text.
		 */
		public static final String ARROW = " \u2192 ";
		public static final String ELEMENT_NAME = "conversion";

		/**
		 * Rejects null units and a conversion from a unit to itself, so every instance converts
		 * between two distinct units.
		 */
		public Conversion(Signal.Unit from, Signal.Unit to) {
			if ((from == null) || (to == null)) {
				throw new IllegalArgumentException("null argument.");
			}
			if (from.equals(to)) {
				throw new IllegalArgumentException("Trivial conversion from " + from.LABEL + " to " + to.LABEL);
			}
			this.FROM = from;
			this.TO = to;
		}
		
		/**
		 * Reads the unit names from the unnamespaced "from" and "to" attributes; an absent or
		 * unknown name makes Enum.valueOf throw IllegalArgumentException.
		 */
		Conversion(Element element) {
			this(Signal.Unit.valueOf(element.getAttributeNS(null, "from")),
				 Signal.Unit.valueOf(element.getAttributeNS(null, "to")));
		}
		
		/**
		 * The node must be an Element, otherwise the cast throws ClassCastException.
		 */
		Conversion(Node node) {
			this((Element) node);
		}
		
		/**
		 * Equality is decided by comparing hashCode values, which are built from FROM and TO in
		 * hashCode below.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj != null && getClass() == obj.getClass() && hashCode() == ((Conversion) obj).hashCode();
		}
		
		/**
		 * Collects every conversion element beneath the given element, at any depth, in document
		 * order, and skips duplicates because contains relies on equals. A null element yields an
		 * empty model.
		 */
		public static DefaultListModel<Conversion> getConversions(final Element element) {
			final DefaultListModel<Conversion> out = new DefaultListModel<>();
			if (element != null) {
				final NodeList convs = element.getElementsByTagNameNS("http://ns.example/2009/EngLib", ELEMENT_NAME);
				for (int i = 0; i < convs.getLength(); i++) {
					final Conversion conversion = new Conversion(convs.item(i));
					if (!out.contains(conversion)) {
						out.addElement(conversion);
					}
				}
			}
			return out;
		}
				
		/**
		 * Fixed icon size of 140 by 20 pixels; paintIcon uses the width to centre the text and
		 * draws its baseline at 17.
		 */
		@Override
		public int getIconHeight() {return 20;}

		@Override
		public int getIconWidth() {return 140;}
		
		/**
		 * Combines both units with the usual 67-multiplier scheme; equals depends on this value
		 * alone.
		 */
		@Override
		public int hashCode() {
			int out = 7;
			out = 67 * out + Objects.hashCode(this.FROM);
			out = 67 * out + Objects.hashCode(this.TO);
			return out;
		}
		
		/**
		 * Writes the enum constant names, not their labels, so the Element constructor can turn
		 * them back with valueOf.
		 */
		public Element makeElement(Document document) {
			final Element out = document.createElementNS("http://ns.example/2009/EngLib", ELEMENT_NAME);
			out.setAttributeNS(null, "from", FROM.name());
			out.setAttributeNS(null, "to", TO.name());
			return out;
		}

		/**
		 * The text is placed so the arrow sits in the horizontal centre of the icon: x is half of
		 * (width minus arrow width) minus the width of the FROM label.
		 */
		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// Works on a copy of the graphics context so the rendering hints, colour and font set
			// here do not leak to the caller; the copy is released by dispose.
			final Graphics2D g = (Graphics2D) graphics.create();
			g.setRenderingHints(Skin.RENDERING_HINTS);

			g.setColor(component.getForeground());
			g.setFont(new Font("SansSerif", Font.PLAIN, 12));
			FontMetrics metrics = g.getFontMetrics();

			g.drawString(FROM.LABEL + ARROW + TO.LABEL, 
					(getIconWidth() - metrics.stringWidth(ARROW)) / 2f - metrics.stringWidth(FROM.LABEL), 
					17f);
			g.dispose();
		}
	}	
	
	/**
	 * Filter type contains digital filter specifications.
	 *
	 */
	public static class Filter {
		
		/**
		 * Filter coefficients, always of odd length so there is a single central tap that apply
		 * aligns with each output sample.
		 */
		final double[] KERNEL;

		/**
		 * A null or even-length kernel is rejected; even lengths come about when windowedSinc is
		 * called with an odd order or getMovingAverageFilter with an even N.
		 */
		public Filter(final double[] kernel) {
			if (kernel == null) {
				throw new IllegalArgumentException("kernel can't be null.");
			}
			if (kernel.length % 2 == 0) {
				throw new IllegalArgumentException("Number of kernel elements should be odd.");
			}
			// Cloned so later changes to the caller's array cannot alter this filter.
			this.KERNEL = kernel.clone();
		}		

		/**
		 * Filters the input signal according to the filters specifications.
		 * Input signal should have a constant time-step.
		 * 
		 * @param signal input signal to filter
		 * @return filtered signal
		 */
		public Signal apply(final Signal signal) {
			if (!signal.hasConstantTimeStep()) {
				throw new IllegalArgumentException("Filtering requires a signal with a constant time-step.");
			}
			final int N = signal.NUMBER_OF_VALUES;
			final int M_1 = this.KERNEL.length - 1;

			// The ends are padded with copies of the first and last values, which keeps the edges
			// from being pulled towards zero by the convolution.
			final double[] endValues = new double[]{signal.VALUES[0], signal.VALUES[N - 1]};			
			// Padded length is N plus M_1; with M_1/2 copies on each side, for example a 5-tap
			// kernel adds 2 copies before and 2 after.
			final double[] values = new double[N + M_1];
			Arrays.fill(values, 0, M_1 / 2, endValues[0]);
			System.arraycopy(signal.getValues(), 0, values, M_1 / 2, N);
			// Fills the last M_1/2 slots, which lie just after the copied original values.
			Arrays.fill(values, values.length - M_1 / 2, values.length, endValues[1]);

			// The full convolution has N + 2*M_1 values; output index k + M_1 is centred on
			// original sample k, so slicing M_1 to M_1 + N gives one filtered value per input
			// sample on the original time stamps.
			final Signal out = new Signal(signal.getTime(),
										  Arrays.copyOfRange(DSP.convolve(values, KERNEL), M_1, M_1 + N),
										  signal.getQuantity(), signal.getUnit(),
										  signal.getName(), signal.getTag());
			for (Annotation annotation : signal.ANNOTATIONS) {
				out.addAnnotation(annotation);
			}
			return out;
		}
		
		/**
		 * Convolves this filter with another filter, yielding a new band-pass
		 * filter with a transfer function equal to the multiplication of the
		 * original two filters.
		 * 
		 * @param filter other filter
		 * @return band-pass filter
		 */
		public Filter getBandPass(final Filter filter) {
			if (filter == null) {
				throw new IllegalArgumentException("filter can't be null.");
			}
			// Convolving two kernels of lengths L1 and L2 gives L1 + L2 - 1 taps, which stays odd
			// when both inputs are odd, for example two 101-tap kernels give 201 taps.
			return new Filter(DSP.convolve(this.KERNEL, filter.KERNEL));
		}
		
		/**
		 * Yields a new band-reject filter that can be obtained by adding this
		 * and other filter. Both filters should have a kernel with an equal
		 * number of elements.
		 * 
		 * @param filter other filter
		 * @return band-reject filter
		 */
		public Filter getBandReject(final Filter filter) {
			if (filter == null) {
				throw new IllegalArgumentException("filter can't be null.");
			}
			if (filter.KERNEL.length != this.KERNEL.length) {
				throw new IllegalArgumentException("filter is not compatible with this filter.");
			}
			// Adds the kernels element by element; equal lengths keep both central taps aligned at
			// the same index.
			final double[] out = this.KERNEL.clone();
			for (int i = 0; i < out.length; i++) {
				out[i] += filter.KERNEL[i];
			}
			return new Filter(out);
		}
		
		/**
		 * Finds the spectral inverse of this filter by negating each element
		 * and adding one to the central element, yielding a high-pass filter
		 * from a low-pass filter and <i>vice versa</i>.
		 * 
		 * @return spectrally inverted filter
		 */
		public Filter getSpectralInverse() {
			final double[] out = new double[this.KERNEL.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = -this.KERNEL[i];
				// The central index is length / 2, for example index 2 of a 5-tap kernel, the only
				// tap that receives the added one.
				out[i] += i == (out.length / 2) ? 1d : 0d;
			}
			return new Filter(out);
		}
	}
				
				
	/**
	 * The DSP's FilterType enumeration keeps track of the different kinds of
	 * FIR filters implemented.
	 * 
	 */
	public enum FilterType {
		
		LOW_PASS, HIGH_PASS, BAND_PASS, BAND_REJECT, MOVING_AVERAGE;

		@Override
		public String toString() {
			// Lower-case name with underscores turned into hyphens, so LOW_PASS shows as low-pass.
			return name().toLowerCase().replaceAll("_", "-");
		}		
	}
	
	
	/**
	 * Extrapolation choices passed to resample and Signal.getValue among the ResamplingMethod
	 * arguments; toString turns CUBIC_SPLINE into cubic spline.
	 */
	public enum Extrapolate implements ResamplingMethod {
		NOT, NEAREST, LINEAR, CUBIC_SPLINE;
				
		@Override
		public String toString() {
			return name().toLowerCase().replaceAll("_", " ");
		}
	}
	
	
	/**
	 * Interpolation choices for resample; when several are given the last one in the argument list
	 * is used, LINEAR when none is.
	 */
	public enum Interpolate implements ResamplingMethod {
		NEAREST, LINEAR, COSINE, CUBIC_SPLINE;
				
		@Override
		public String toString() {
			return name().toLowerCase().replaceAll("_", " ");
		}
	}
		
	
	/**
	 * Marker type that lets Interpolate and Extrapolate values be mixed in one varargs list for
	 * resample.
	 */
	public static interface ResamplingMethod {}
	
	
	/**
	 * Window functions computed by makeWindow, used for spectral segments and for windowed-sinc
	 * filter kernels.
	 */
	public enum Window {
		Hamming,
		Hann,
		Cosine,
		Gauss,
		BartlettHann,
		Blackman,
		Nuttall,
		BlackmanHarris,
		BlackmanNuttall,
		Welch;
	}

	
	/**
	 * Default for reduce: a straight segment may span at most this many samples before a point is
	 * forced into the output.
	 */
	public static final int DEFAULT_RESET_LIMIT = 900;
	/**
	 * Maps each character in the set used for exponents in transfer-function strings to its
	 * integer value.
	 */
	private static final Map<String, Integer> POWER_MAP;
	/**
	 * Public, non-final regular expressions for transfer-function strings, built once in the
	 * static block; transform uses only GAIN_PATTERN, EXP_DECAY_PATTERN and POLES_ZEROS_PATTERN.
	 */
	public static Pattern GAIN_PATTERN;
	public static Pattern stepRampEtcPattern;
	public static Pattern EXP_DECAY_PATTERN;
	public static Pattern POLES_ZEROS_PATTERN;
	public static Pattern asympExpPattern;
	public static Pattern powerShiftPattern;
	public static Pattern doubleShiftPattern;
	public static Pattern doubleExpPattern;
	public static Pattern sinPattern;
	public static Pattern cosPattern;
	
	static {
		// Must be filled before the patterns are built, because powerPattern is assembled from its
		// keys.
		POWER_MAP = new HashMap<>();
		POWER_MAP.put("\u2070", 0);
		POWER_MAP.put("\u00b9", 1);
		POWER_MAP.put("\u00b2", 2);
		POWER_MAP.put("\u00b3", 3);
		POWER_MAP.put("\u2074", 4);
		POWER_MAP.put("\u2075", 5);
		POWER_MAP.put("\u2076", 6);
		POWER_MAP.put("\u2077", 7);
		POWER_MAP.put("\u2078", 8);
		POWER_MAP.put("\u2079", 9);
		POWER_MAP.put("", 1); // defaults to one!
		
		// regular expression building blocks for transfer functions
		final String absNumber = "(\\d*\\.?\\d*)";
		final String number = "(-?\\d*\\.?\\d*)";
		// Builds a character class of all exponent characters, repeated zero or more times and
		// captured as one group; key order from the HashMap does not matter inside a character
		// class.
		String powerPattern = "([";
		for (String power : POWER_MAP.keySet()) {
			powerPattern += power;
		}
		powerPattern += "]*)";
		// Matches a bare gain, an optionally signed decimal such as -2.5.
		GAIN_PATTERN = Pattern.compile(number);
		// Matches K/s or K/(s followed by exponent characters), with optional parentheses.
		stepRampEtcPattern = Pattern.compile(number + "/\\(?s" + powerPattern + "\\)?");
		// Matches K/(as+b), where a is unsigned and the plus is optional so b may carry its own
		// minus sign.
		EXP_DECAY_PATTERN = Pattern.compile(number + "/\\(" + absNumber + "s\\+?" + number + "\\)");
		// Matches (as+b)/(cs+d) without parentheses around the numerator, the form transform
		// evaluates, for example 2s+1/(5s+1).
		POLES_ZEROS_PATTERN = Pattern.compile(number + "s\\+?" + number + "/\\(" + number + "s\\+?" + number + "\\)");
		// Matches K/(s(s+a)).
		asympExpPattern = Pattern.compile(number + "/\\(s\\(s\\+?" + number + "\\)\\)");
		// Matches K/((s+a) followed by exponent characters).
		powerShiftPattern = Pattern.compile(number + "/\\(\\(s\\+?" + number + "\\)" + powerPattern + "\\)");
		// Matches Ks/((s+a) with a fixed exponent).
		doubleShiftPattern = Pattern.compile(number + "s/\\(\\(s\\+?" + number + "\\)\u00b2\\)");
		// Matches K/((s+a)(s+b)).
		doubleExpPattern = Pattern.compile(number + "/\\(\\(s\\+?" + number + "\\)\\(s\\+?" + number + "\\)\\)");
		// Matches K/(s followed by a fixed exponent and +a); cosPattern below is the same form
		// with s after K.
		sinPattern = Pattern.compile(number + "/\\(s\u00b2\\+?" + number + "\\)");
		cosPattern = Pattern.compile(number + "s/\\(s\u00b2\\+?" + number + "\\)");
	}
		
	/**
	 * Applies (multiplies) the values with the specified window to narrow-down
	 * the effect of spectral components.
	 * 
	 * @param values input signal values
	 * @param window window type
	 * @return windowed values
	 */
	public static double[] applyWindow(final double[] values, final Window window) {
		// Multiplies each value by the window coefficient at the same index, with the window sized
		// to the whole array.
		final double[] out = new double[values.length];
		final double[] win = makeWindow(window, values.length);
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i] * win[i];
		}
		return out;		
	}
	
	/**
	 * Simulates backlash, where the width of the dead-band makes the output 
	 * trail the input, which is handy to simulate mechanical clearance between
	 * e.g. gear teeth. The first value is set to the initialOutput parameter,
	 * which is thereafter followed by the output on the principle of: the
	 * output signal maintains its value until the input moves by an amount
	 * equal to the deadbandWidth, wherein the value is not "held" anymore, but
	 * follows the input.
	 * 
	 * @param signal input signal
	 * @param initialOutput first output value
	 * @param deadbandWidth dead-band width
	 * @return trailing signal
	 */
	public static Signal backlash(Signal signal, final double initialOutput,
								  final double deadbandWidth) {
		// NaN values are dropped first, so the output may have fewer samples and different time
		// stamps than the input.
		signal = DSP.discardNaN(signal);
		final double[] values = new double[signal.NUMBER_OF_VALUES];
		values[0] = initialOutput;
		double gap;
		for (int i = 1; i < signal.NUMBER_OF_VALUES; i++) {
			// The gap is measured against the previous output, not the previous input. Example
			// with width 1, initial output 0 and inputs 0, 0.5, 2, 1.8: gaps 0.5, 2 and 0.8 give
			// outputs 0, 0, 1, 1.
			gap = signal.VALUES[i] - values[i - 1];
			values[i] = values[i - 1] + ((gap > deadbandWidth) ? (gap - deadbandWidth) :
				                         ((gap < -deadbandWidth) ? (gap + deadbandWidth) : 0));
		}
		final Signal out = new Signal(signal.TIME, values, signal.getQuantity(), 
									  signal.getUnit(), signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	/**
	 * Convolves two arrays, using FFT convolution for arrays of equal length.
	 * 
	 * @param x signal
	 * @param h template
	 * @return convolution values
	 */
	public static double[] convolve(final double[] x, final double[] h) {
		// Full linear convolution length, for example 5 and 3 values give 7.
		final int m = x.length + h.length - 1;
		if (x.length == h.length) {
			// Both arrays are zero-padded into real rows of a two-row complex layout, with the
			// second row holding the imaginary parts, and the FFT result is cut back to m values.
			final int n = Integer.highestOneBit(x.length) << 1;
			final double[][] F = new double[2][n];
			final double[][] H = new double[2][n];
			System.arraycopy(x, 0, F[0], 0, x.length);
			System.arraycopy(h, 0, H[0], 0, h.length);
			return Arrays.copyOf(FFT.convolve(F, H)[0], m);
		} else {
			// Direct summation of h[j] * x[i - j] over every valid overlap, costing about m times
			// h.length multiplications.
			final double[] out = new double[m];
			int k;
			for (int i = 0; i < out.length; i++) {
				for (int j = 0; j < h.length; j++) {
					k = i - j;
					if (0 <= k && k < x.length) {
						out[i] += h[j] * x[k];
					}
				}
			}
			return out;
		}
	}
	
	/**
	 * Convolves two signals. The particular length of a convolution is given by
	 * the sum of the lengths of the array minus one, which is due to the convolution
	 * window having maximal length for the initial and latter samples. Due to the 
	 * time-shift nature of the convolution, the startTime should be given to
	 * obtain physically correct results.
	 * 
	 * @param normalisation normalisation scheme
	 * @param startTime start time of the input signal in milliseconds
	 * @param signals signal(s) to be convolved (parameters can be interchanged)
	 * @return signal containing convolution values
	 */
	public static Signal convolve(final Num.Normalisation normalisation, final long startTime, 
								  final Signal... signals) {
		// All problems are gathered first so the exception message names every one of them.
		final List<String> errors = new ArrayList<>();
		for (Signal signal : signals) {
			if (!signal.hasConstantTimeStep()) {
				errors.add("signal " + signal.NAME + " (" + signal.TAG + ") should have a constant time step");
			}
			if (signal.hasNaN()) {
				errors.add("signal " + signal.NAME + " (" + signal.TAG + ") contains one or more NaN values");
			}				
		}
		final double[][] values = new double[2][];
		// Values are cloned because Num.normalise works on the arrays it is given.
		switch (signals.length) {
			case 2:
				values[0] = signals[0].VALUES.clone();
				values[1] = signals[1].VALUES.clone();
				if (signals[0].getTimeStep() != signals[1].getTimeStep()) {
					errors.add("signals should have equal time steps");
				}
				break;
			default:
				errors.add(0, "exactly two signals are required");
		}

		// Joins the errors with commas behind the leading message; the signal-count error, when
		// present, is inserted first.
		if (!errors.isEmpty()) {
			String error = "Can't perform Convolution: " + errors.get(0);
			for (int i = 1; i < errors.size(); i++) {
				error += ", " + errors.get(i);
			}
			error += ".";
			throw new IllegalArgumentException(error);
		}

		Num.normalise(normalisation, values[0]);
		Num.normalise(normalisation, values[1]);

		// Only the start time and the next time stamp are passed to the Signal constructor, one
		// time step apart.
		final long[] time = new long[]{startTime, startTime + signals[0].getTimeStep()};
		final double[] out = convolve(values[0], values[1]);
		
		// Every scheme except NONE also divides each output value by the output length.
		switch (normalisation) {
			case NONE:
				break;
			default:
				for (int i = 0; i < out.length; i++) {
					out[i] /= out.length;
				}
		}

		return new Signal(time, out, Signal.Quantity.OTHER, Signal.Unit.none, "Convolution");
	}
	
	/**
	 * Cross-correlates the two signals or autocorrelates one signal.
	 * The normalisation is necessary to yield correct results for practically
	 * correlated input having different amplitude values.
	 * Note that the values must have the same time-step!
	 * 
	 * @param normalisation normalisation scheme
	 * @param startTime start time of the input signal in milliseconds
	 * @param signals two signals to be cross-correlated
	 * @return signal containing cross-correlation values
	 */
	public static Signal crossCorrelate(final Num.Normalisation normalisation, final long startTime,
										final Signal... signals) {
		final List<String> errors = new ArrayList<>();
		for (Signal signal : signals) {
			if (!signal.hasConstantTimeStep()) {
				errors.add("signal " + signal.NAME + " (" + signal.TAG + ") should have a constant time step");
			}
			if (signal.hasNaN()) {
				errors.add("signal " + signal.NAME + " (" + signal.TAG + ") contains one or more NaN values");
			}				
		}
		String corr;
		// A single signal is correlated with itself, because the second argument below is
		// signals[signals.length - 1].
		switch (signals.length) {
			case 1:
				corr = "Autocorrelation";
				break;
			case 2:	
				corr = "Cross-correlation";
				if (signals[0].getTimeStep() != signals[1].getTimeStep()) {
					errors.add("signals should have equal time steps");
				}
				break;
			default:
				corr = "auto- or cross-correlation";
				errors.add(0, "either one or two signals are required");
		}

		if (!errors.isEmpty()) {
			String error = "Can't perform " + corr + ": " + errors.get(0);
			for (int i = 1; i < errors.size(); i++) {
				error += ", " + errors.get(i);
			}
			error += ".";
			throw new IllegalArgumentException(error);
		}
	
		long[] time = new long[]{startTime, startTime + signals[0].getTimeStep()};
		// The correlation itself, including normalisation, is done by Num.crossCorrelate.
		double[] values = Num.crossCorrelate(normalisation, signals[0].VALUES, 
											 signals[signals.length - 1].VALUES);
		String normTag = "";
		// ZERO_NORMALISED deliberately falls through to NORMALISED, so the tag becomes ZNCC,
		// NORMALISED gives NCC and NONE gives CC.
		switch (normalisation) {
			case NONE:
				break;
			case ZERO_NORMALISED:
				normTag = "Z";
			case NORMALISED:
				normTag += "N";
				break;
			default:
				throw new AssertionError("Unsupported normalisation scheme: " + normalisation);
		}

		return new Signal(time, values, Signal.Quantity.OTHER, Signal.Unit.none, corr, normTag + "CC");
	}
	
	/**
	 * Samples the application's current colour map at 256 evenly spaced positions from 0 to 1 and
	 * returns one RGB triple per entry, ready for WritableRaster.setPixel.
	 */
	static int[][] getColourMap() {
		final int[][] out = new int[256][3];
		final Skin.ColorMap colourMap = Main.getColourMap();
		final double[] values = new double[out.length];
		for (int i = 0; i < out.length; i++) {
			// i / 255, so entry 0 maps to 0 and entry 255 maps to exactly 1.
			values[i] = i / (out.length - 1d);
		}
		Color[] colours = Skin.getColor(colourMap, values);
		for (int i = 0; i < out.length; i++) {
			out[i][0] = colours[i].getRed();
			out[i][1] = colours[i].getGreen();
			out[i][2] = colours[i].getBlue();
		}
		return out;
	}
	
	/**
	 * Draws the colour map as a bar along the longer side of the image, with ceil(longer side /
	 * entries) pixels per entry. Example: 300 by 20 pixels with 256 entries gives 2-pixel bins,
	 * and pixels past the right edge are clamped onto the last column.
	 */
	static BufferedImage getLegendImage(final int[][] colorMap, final Dimension size) {
		final double binWidth = StrictMath.ceil((double) StrictMath.max(size.width, size.height) / colorMap.length);
		final BufferedImage out = new BufferedImage(size.width, size.height, 
			BufferedImage.TYPE_INT_RGB);
		final WritableRaster raster = out.getRaster();
		
		// Horizontal bars run from low to high colour index left to right.
		if (size.width > size.height) { // horizontal (f = x)
			for (int i = 0; i < colorMap.length; i++) {
				for (int j = 0; j < size.height; j++) {
					for (int k = 0; k < binWidth; k++) {
						raster.setPixel(StrictMath.min(size.width - 1, (int) (i * binWidth + k)), j, colorMap[i]);
					}
				}
			}
		} else { // vertical (f = y)
			// Vertical bars grow upwards from the bottom row, with rows above the top clamped onto
			// row 0.
			for (int i = 0; i < size.width; i++) {
				for (int j = 0; j < colorMap.length; j++) {
					for (int k = 0; k < binWidth; k++) {
						raster.setPixel(i, StrictMath.max(0, size.height - (int) (j * binWidth + k) - 1), colorMap[j]);
					}
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Splits evenly spaced values into as many whole segments of numberOfSamples as fit and
	 * returns one decibel power spectrum per segment, for getSpectrogram.
	 */
	static double[][] getSpectra(final double[] values, final long timeStep,
								 final int numberOfSamples, final Window window) {
		// One-sided spectrum length, for example 256 samples give 129 bins from DC to the Nyquist
		// frequency.
		final int specLength = numberOfSamples / 2 + 1;
		final int specCount = values.length / numberOfSamples;
		// Centres the segments so the leftover samples are shared by both ends; for 1000 values
		// and 256 samples there are 3 segments, 232 spare values and a shift of 116.
		final int shift = (values.length % numberOfSamples) / 2;
		// Sampling frequency in hertz, since the time step is in milliseconds, for example 10 ms
		// gives 100 Hz.
		final double f = 1000d / timeStep;
		final double[] win = makeWindow(window, numberOfSamples);
		final double[][] out = new double[specCount][specLength];
		final double[][] part = new double[2][numberOfSamples];
				
		for (int i = 0; i < specCount; i++) {
			for (int j = 0; j < numberOfSamples; j++) {
				part[0][j] = values[j + numberOfSamples * i + shift] * win[j];
				part[1][j] = 0d;
			}
			FFT.transform(part);
			for (int j = 0; j < specLength; j++) {
				// Power spectral density: squared magnitude divided by sampling frequency and
				// segment length.
				out[i][j] = (part[0][j] * part[0][j] + part[1][j] * part[1][j]) / f / numberOfSamples;
			}
			// Every bin except DC and Nyquist is doubled to fold the negative frequencies into the
			// one-sided spectrum.
			for (int j = 1; j < specLength - 1; j++) {
				out[i][j] *= 2;
			}
			for (int j = 0; j < specLength; j++) {
				// Converts to decibels; a zero bin becomes negative infinity, which getSpectrogram
				// leaves out of its colour limits.
				out[i][j] = 10 * StrictMath.log10(out[i][j]);
			}
		}
		return out;
	}

	/**
	 * Renders a matrix of spectra as an image with one column per spectrum and one row per
	 * frequency bin, with low frequencies at the bottom.
	 */
	static BufferedImage getSpectrogram(final double[][] values, final int[][] colorMap) {
		final int width = values.length;
		final int height = values[0].length;
		final BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		// find value limits
		final double[] lims = new double[]{0d, 0d};
		// The limits start at zero, so the colour range always includes 0 dB even when all finite
		// values are on one side of it.
		for (double[] v : values) {
			for (double w : v) {
				if (Double.isFinite(w)) {
					lims[0] = StrictMath.min(lims[0], w);
					lims[1] = StrictMath.max(lims[1], w);
				}
			}
		}
		// Maps the finite value range linearly onto colour indices 0 to colorMap.length - 1.
		final double scale = (colorMap.length - 1) / (lims[1] - lims[0]);
		int rgb;
		final WritableRaster raster = out.getRaster();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				// non-finite values are clamped to the ends of the colour map
				rgb = StrictMath.max(0, StrictMath.min(colorMap.length - 1, (int) (scale * (values[i][j] - lims[0]))));
				// Row j is drawn at height - j - 1 to place bin 0 on the bottom row.
				raster.setPixel(i, height - j - 1, colorMap[rgb]);
			}
		}

		return out;
	}
	
	/**
	 * Averages the decibel-free power spectra of all centred segments of the resampled signal and
	 * returns two rows: frequencies in hertz and averaged densities in decibels.
	 */
	static double[][] getSpectrum(final Signal signal, final long timeStep,
								  final int numberOfSamples, final Window window,
								  final JProgressBar ... progressBars) {
		final int specLength = numberOfSamples / 2 + 1;
		final double[][] out = new double[2][specLength];
		final double f = 1000d / timeStep;
		// Frequency spacing f / numberOfSamples for an even count, for example 100 Hz and 256
		// samples give 0.390625 Hz, so the last bin lands at 50 Hz.
		final double df = 0.5 * f / (numberOfSamples / 2);
		for (int i = 0; i < specLength; i++) {
			out[0][i] = df * i;
		}
		// The signal is first brought to the requested time step, using resample's default linear
		// interpolation.
		final Signal resampled = DSP.resample(signal, timeStep);
		final int specCount = resampled.NUMBER_OF_VALUES / numberOfSamples;
		final int shift = (resampled.NUMBER_OF_VALUES % numberOfSamples) / 2;		
		final double[] win = makeWindow(window, numberOfSamples);
		final double[] psd = new double[specLength];
		// Each progress bar runs from 0 to the number of segments and is set to the current
		// segment index in the loop.
		for (JProgressBar progressBar : progressBars) {
			progressBar.setMinimum(0);			
			progressBar.setMaximum(specCount);
		}
		final double[][] part = new double[2][numberOfSamples];

		for (int i = 0; i < specCount; i++) {
			for (JProgressBar progressBar : progressBars) {
				progressBar.setValue(i);
			}
			for (int j = 0; j < numberOfSamples; j++) {
				part[0][j] = resampled.VALUES[j + numberOfSamples * i + shift] * win[j];
				part[1][j] = 0d;
			}
			FFT.transform(part);
			for (int j = 0; j < specLength; j++) {
				psd[j] = (part[0][j] * part[0][j] + part[1][j] * part[1][j]) / f / numberOfSamples;
			}
			for (int j = 1; j < specLength - 1; j++) {
				psd[j] *= 2;
			}
			for (int j = 0; j < specLength; j++) {				
				// Densities are averaged in linear units across segments before the single decibel
				// conversion after the loop.
				out[1][j] += psd[j] / specCount;
			}
		}
		for (int j = 0; j < specLength; j++) {
			out[1][j] = 10 * StrictMath.log10(out[1][j]);
		}		  
		return out;
	}
	
	/**
	 * Proportional integral derivative function that can be used to control
	 * the simulation, acting on the error between setpoint and process signal.
	 * 
	 * @param setpoint setpoint or input signal
	 * @param process process signal (output signal that can be varied)
	 * @param Kp proportional gain
	 * @param Ki integral gain
	 * @param Kd derivative gain
	 * @param tracking tracking signal (not used)
	 * @param Kt tracking gain (not used)
	 * @return output signal
	 */
	public static Signal controlPID(final Signal setpoint, final Signal process, 
									final double Kp, final double Ki, final double Kd,
									final Signal tracking, final double Kt) {
		// Each term is built from the error setpoint minus process and added onto the previous
		// terms; a gain that is NaN or zero skips its term.
		Signal out = null;
		final Signal err = setpoint.math(Signal.Operator.SUBTRACT, process);
		// The proportional term is err times Kp.
		if (!Double.isNaN(Kp) && Kp != 0) {
			out = err.math(Signal.Operator.MULTIPLY, Kp);
		}
		if (!Double.isNaN(Kd) && Kd != 0) {
			out = err.math(Signal.Operator.MULTIPLY, Kd).math(Signal.Operator.DERIVATIVE).math(Signal.Operator.ADD, out);
		}
		if (!Double.isNaN(Ki) && Ki != 0) {
			out = err.math(Signal.Operator.MULTIPLY, Ki).math(Signal.Operator.INTEGRATE).math(Signal.Operator.ADD, out);
		}
		// When every gain was skipped, the output is a zero-valued signal on the error's time
		// stamps.
		if (out == null) {
			out = new Signal(err.TIME, new double[err.NUMBER_OF_VALUES],	Signal.Quantity.OTHER, Signal.Unit.none, "");
		}
		// The result takes the error signal's name with " (PID)" appended and an empty tag.
		out.setName(err.getName() + " (PID)");
		out.setTag("");
		return out;
	}

	/**
	 * Returns a copy of the signal without the samples at the given indices; an empty index array
	 * returns the same instance rather than a copy.
	 */
	public static Signal copyWithout(final Signal signal, final int[] indices) {
		if (indices.length == 0) {
			return signal;
		}
		// The later steps rely on the unique indices being in ascending order, since only the last
		// one is bounds-checked and the copy walks them from the start.
		final int[] idc = Num.unique(indices);
		if (idc[idc.length - 1] >= signal.NUMBER_OF_VALUES) {
			throw new IllegalArgumentException("Indices can't reach beyond this signal's number of values");
		}
		int n = signal.NUMBER_OF_VALUES - idc.length;
		// At least two samples must survive, so removing 5 of 6 samples throws.
		if (n < 2) {
			throw new IllegalArgumentException("A signal should keep at least two values");
		}
		// Tracks the next source position, next destination position, length of the current block
		// and the previously removed index.
		final int[] idx = new int[] {0, 0, 0, -1}; // src-pos, dest-pos, length, old-index
		final long[] time = new long[n];
		final double[] values = new double[n];
		for (int i : idc) {
			// The block to keep lies between the previous removed index and this one. Example:
			// removing 1 and 3 from 6 samples copies blocks of length 1 from 0, 1 from 2, and then
			// the tail of length 2 from 4, keeping indices 0, 2, 4 and 5.
			idx[2] = i - idx[3] - 1;
			if (idx[2] > 0) {
				System.arraycopy(signal.TIME, idx[0], time, idx[1], idx[2]);
				System.arraycopy(signal.VALUES, idx[0], values, idx[1], idx[2]);
			}
			// The source skips the removed sample, while the destination advances only by what was
			// copied.
			idx[0] += idx[2] + 1;
			idx[1] += idx[2];
			idx[3] = i;
		}
		// Copies whatever follows the last removed index.
		idx[2] = signal.NUMBER_OF_VALUES - idx[3] - 1;
		if (idx[2] > 0) {
			System.arraycopy(signal.TIME, idx[0], time, idx[1], idx[2]);
			System.arraycopy(signal.VALUES, idx[0], values, idx[1], idx[2]);
		}
		final Signal out = new Signal(time, values, signal.QUANTITY, signal.UNIT, signal.NAME, signal.TAG);
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	/**
	 * Removes the given values from the signal, given an arbitrary amount of
	 * value arguments to discard, which may include NaN and infinity values.
	 * 
	 * @param signal input signal
	 * @param values values to discard
	 * @return clean signal
	 */
	public static Signal discard(final Signal signal, final double ... values) {
		final int[] idx = new int[signal.NUMBER_OF_VALUES];
		int n = 0;
		boolean isNaN = false;
		boolean isPosInf = false;
		boolean isNegInf = false;
		// The set compares with Double.equals, so 0.0 and -0.0 count as different values to
		// discard.
		final Set<Double> valueSet = new HashSet<>(values.length);
		for (double value : values) {
			isNaN |= Double.isNaN(value);
			isNegInf |= Double.isInfinite(value) & value < 0;
			isPosInf |= Double.isInfinite(value) & value > 0;
			valueSet.add(value);
		}
		for (int i = 0; i < signal.NUMBER_OF_VALUES; i++) {
			if ((isNaN && Double.isNaN(signal.VALUES[i]))
			    || (isNegInf && Double.isInfinite(signal.VALUES[i]) && signal.VALUES[i] < 0)
			    || (isPosInf && Double.isInfinite(signal.VALUES[i]) && signal.VALUES[i] > 0)
			    || valueSet.contains(signal.VALUES[i])) {
				// Collects the indices of matching samples in ascending order, which copyWithout
				// needs.
				idx[n++] = i;
			}
		}		
		// Throws through copyWithout when fewer than two samples would remain.
		return copyWithout(signal, Arrays.copyOf(idx, n));
	}
	
	/**
	 * Drops each sample whose value differs by less than the threshold, 1e-12 by default, from the
	 * last kept value, and keeps the first sample.
	 */
	public static Signal discardEqual(final Signal signal, final double ... threshold) {
		final double eps = threshold.length > 0 ? threshold[0] : 1e-12;
		final int n = signal.getNumberOfValues();
		int j = 1;
		final long[] time = signal.getTime();
		final double[] values = signal.getValues();
		for (int i = 1; i < n; i++) {
			// The comparison is against the last kept value, so a slow drift of small steps is
			// dropped until the total change reaches the threshold.
			if (StrictMath.abs(values[i] - values[j - 1]) < eps) {
				continue;
			}
			time[j] = time[i];
			values[j++] = values[i];
		}
		// When anything was dropped, the final sample is appended to keep the end time. Example:
		// 1, 1, 1, 2, 2 becomes 1, 2, 2.
		if (j < n) {
			time[j] = time[n - 1];
			values[j++] = values[n - 1];
		}
		
		final Signal out = new Signal(Arrays.copyOf(time, j), Arrays.copyOf(values, j), 
			signal.getQuantity(), signal.getUnit(), signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	/**
	 * Removes all NaN values from a signal, together with the annotations
	 * labelled NaN.
	 * 
	 * @param signal input signal
	 * @return signal without NaN signal values, or null if fewer than two values remain
	 */
	public static Signal discardNaN(final Signal signal) {
		int k = 0;
		final long[] time = signal.getTime();
		final double[] values = signal.getValues();
		// Compacts the non-NaN samples to the front of the arrays in their original order.
		for (int i = 0; i < values.length; i++) {
			if (!Double.isNaN(values[i])) {
				time[k] = time[i];
				values[k++] = values[i];
			}
		}
		// Fewer than two remaining values give null; no NaN at all returns the same instance
		// rather than a copy.
		if (k < 2) {
			return null;
		} else if (k == signal.getNumberOfValues()) {
			return signal;
		}
		final Signal out = new Signal(Arrays.copyOf(time, k), Arrays.copyOf(values, k), 
			signal.getQuantity(), signal.getUnit(), signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			if (!"NaN".equals(annotation.getLabel())) {
				out.addAnnotation(annotation);
			}
		}
		return out;
	}

	/**
	 * Keeps the first and last samples and every sample that is a strict local maximum or minimum
	 * between the last kept value and the next raw value. Example: 0, 2, 1, 3 keeps all four
	 * values.
	 */
	public static Signal extremes(final Signal signal) {
		int j = 1;
		final long[] t = signal.getTime();
		final double[] v = signal.getValues();
		for (int i = 1; i < signal.NUMBER_OF_VALUES - 1; i++) {
			// Comparing with v[j - 1], the last kept value, instead of v[i - 1] means the turning
			// points are judged against the compacted sequence.
			if (v[j - 1] < v[i] && v[i] > v[i + 1]
			    || v[j - 1] > v[i] && v[i] < v[i + 1]) {
				t[j] = t[i];
				v[j++] = v[i];
			}
		}
		// The last sample is always appended, so the time span of the input is kept.
		t[j] = t[signal.NUMBER_OF_VALUES - 1];
		v[j++] = v[signal.NUMBER_OF_VALUES - 1];
		final Signal out =  new Signal(Arrays.copyOf(t, j), Arrays.copyOf(v, j), 
			signal.getQuantity(), signal.getUnit(), signal.getName() + " extremes", signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	/**
	 * Runs one predict and one correct step per value and returns the first component of the state
	 * estimate after each correction.
	 */
	public static double[] filterKalman(final double[] values, final ProcessModel procModel, 
										final MeasurementModel measModel) {
		final double[] out = new double[values.length];
		final KalmanFilter filter = new KalmanFilter(procModel, measModel);
		for (int i = 0; i < values.length; i++) {
			filter.predict();
			// Each value is passed as a one-element measurement, so the measurement model has to
			// describe a single measured quantity.
			filter.correct(new ArrayRealVector(new double[]{values[i]}, false));
			out[i] = filter.getStateEstimation()[0];
		}
		return out;
	}
	
	/**
	 * Creates a band-pass FIR filter using low- and high-pass filtering.
	 * Any window type can be used, Blackman being the default.
	 * 
	 * @param cutoffFrequencies normalised cut-off frequencies
	 * @param order filter order (number of filter elements minus one)
	 * @param window FIR window function
	 * @return filter
	 */
	public static Filter getBandPassFilter(final double[] cutoffFrequencies, final int order,
			final Window ... window) {
		if (cutoffFrequencies == null) {
			throw new IllegalArgumentException("cutoffFrequencies can't be null.");
		}
		if (cutoffFrequencies.length != 2) {
			throw new IllegalArgumentException("cutoffFrequencies should be a two element array.");
		}
		if (cutoffFrequencies[0] >= cutoffFrequencies[1]) {
			throw new IllegalArgumentException("cutoffFrequencies should be increasing.");
		}
		// A high-pass filter at the lower cutoff convolved with a low-pass filter at the upper
		// cutoff passes only the band between them. Both kernels have order + 1 taps, so the
		// result has 2 * order + 1 taps and convolve takes its FFT path.
		return getHighPassFilter(cutoffFrequencies[0], order, window).getBandPass(getLowPassFilter(cutoffFrequencies[1], order, window));
	}
	
	/**
	 * Creates a band-reject FIR filter using low- and high-pass filtering.
	 * Any window type can be used, Blackman being the default.
	 * 
	 * @param cutoffFrequencies normalised cut-off frequencies
	 * @param order filter order (number of filter elements minus one)
	 * @param window FIR window function
	 * @return filter
	 */
	public static Filter getBandRejectFilter(final double[] cutoffFrequencies, final int order,
			final Window ... window) {
		if (cutoffFrequencies == null) {
			throw new IllegalArgumentException("cutoffFrequencies can't be null.");
		}
		if (cutoffFrequencies.length != 2) {
			throw new IllegalArgumentException("cutoffFrequencies should be a two element array.");
		}
		if (cutoffFrequencies[0] >= cutoffFrequencies[1]) {
			throw new IllegalArgumentException("cutoffFrequencies should be increasing.");
		}
		// The sum of a low-pass filter at the lower cutoff and a high-pass filter at the upper
		// cutoff passes everything outside the band; both kernels have order + 1 taps and the
		// result keeps that length.
		return getLowPassFilter(cutoffFrequencies[0], order, window).getBandReject(getHighPassFilter(cutoffFrequencies[1], order, window));
	}
	
	/**
	 * Creates a high-pass FIR filter using low-pass filtering. Any window type
	 * can be used, Blackman being the default.
	 * 
	 * @param cutoffFreq normalised cut-off frequency
	 * @param order filter order (number of filter elements minus one)
	 * @param window FIR window function
	 * @return filter
	 */
	public static Filter getHighPassFilter(final double cutoffFreq, final int order, 
			final Window ... window) {
		// Spectral inversion of the low-pass kernel, so the order must be even for the same reason
		// as in getLowPassFilter.
		return getLowPassFilter(cutoffFreq, order, window).getSpectralInverse();
	}

	/**
	 * Creates a low-pass FIR filter using a windowed sinc. Any window type
	 * can be used, Blackman being the default.
	 * 
	 * @param cutoffFreq normalised cut-off frequency
	 * @param order filter order (number of filter elements minus one)
	 * @param window FIR window function
	 * @return filter
	 */
	public static Filter getLowPassFilter(final double cutoffFreq, final int order, 
			final Window ... window) {
		return new Filter(windowedSinc(cutoffFreq, order, window));
	}

	/**
	 * Creates a moving-average FIR filter with an equal weight for all samples
	 * of the N last values.
	 * 
	 * @param N number of filter taps (should be odd)
	 * @return moving-average filter
	 */
	public static Filter getMovingAverageFilter(final int N) {
		// Each tap is 1 / N, for example five taps of 0.2; an even N is rejected by the Filter
		// constructor.
		final double[] out = new double[N];
		Arrays.fill(out, 1d / N);
		return new Filter(out);
	}
	
	/**
	 * Finds the TMR (Triple Modular Redundancy) signal which is obtained by
	 * averaging the two nearest signals from a collection of three signals that
	 * have equal time values.
	 * 
	 * @param signals three equal-time signals
	 * @return TMR signal
	 */
	public static Signal getTMR(final Collection<Signal> signals) {
		if (signals.size() != 3) {
			throw new IllegalArgumentException("Input signal collection should contain three signals.");
		}
		if (!Signal.hasEqualTime(signals)) {
			throw new IllegalArgumentException("Input signal collection should contain equal time.");
		}		
		final Signal[] sgnls = new Signal[3];
		// The signals' positions come from the collection's iteration order.
		signals.toArray(sgnls);
		final double[] values = new double[sgnls[0].NUMBER_OF_VALUES];
		double dif01, dif02, dif12;
		for (int i = 0; i < sgnls[0].NUMBER_OF_VALUES; i++) {
			dif01 = StrictMath.abs(sgnls[0].VALUES[i] - sgnls[1].VALUES[i]);
			dif02 = StrictMath.abs(sgnls[0].VALUES[i] - sgnls[2].VALUES[i]);
			dif12 = StrictMath.abs(sgnls[1].VALUES[i] - sgnls[2].VALUES[i]);
			// Averages the pair with the smallest absolute difference at each sample. Example:
			// 1.0, 1.1 and 5.0 give differences 0.1, 4.0 and 3.9, so the result is 1.05.
			if (dif01 < dif02) {
				if (dif01 < dif12) { // 0, 1 correct
					values[i] = (sgnls[0].VALUES[i] + sgnls[1].VALUES[i]) / 2;
				} else { // 1, 2 correct
					values[i] = (sgnls[1].VALUES[i] + sgnls[2].VALUES[i]) / 2;
				}
			} else if (dif02 < dif12) { // 0, 2 correct
				values[i] = (sgnls[0].VALUES[i] + sgnls[2].VALUES[i]) / 2;
			} else { // 1, 2 correct
				values[i] = (sgnls[1].VALUES[i] + sgnls[2].VALUES[i]) / 2;
			}
		}		

		final Signal out = new Signal(sgnls[0].TIME, values, sgnls[0].getQuantity(),
										  sgnls[0].getUnit(), "TMR");
		// The result is sample-hold only when all three inputs are.
		boolean isSampleHold = true;
		for (Signal signal : signals) {
			isSampleHold &= signal.isSampleHold();
		}
		out.setSampleHold(isSampleHold);
		return out;
	}
	
	/**
	 * The rate limiter is a representation of a lagged circuit that nullifies too high
	 * changes. The upper limit lag value is usually the absolute of the lower limit value.
	 * 
	 * @param signal input signal
	 * @param limits array containing lower, upper rate limits in units per second
	 * @return limited signal
	 */
	public static Signal limitRate(Signal signal, final double ... limits) {
		double[] lims = limits.clone();
		// A single limit L becomes the symmetric pair -|L| and |L|; an empty array throws.
		if (limits.length == 1) {
			lims = new double[]{-StrictMath.abs(limits[0]), StrictMath.abs(limits[0])};
		} else if (limits.length < 2) {
			throw new IllegalArgumentException("lower and upper rate limits required");
		}
		// Limits are given per second but time stamps are in milliseconds, so both are turned into
		// units per millisecond.
		lims[0] /= 1000d;
		lims[1] /= 1000d;
		signal = discardNaN(signal);
		final double[] values = signal.getValues();
		long dt;
		for (int i = 1; i < signal.NUMBER_OF_VALUES; i++) {
			dt = signal.TIME[i] - signal.TIME[i - 1];
			// Each value is clamped between previous value plus lower limit times dt and previous
			// value plus upper limit times dt, using the already-limited previous value. Example:
			// a limit of 2 per second and dt of 100 ms allow a step of at most 0.2.
			values[i] = StrictMath.max(
									   lims[0] * dt + values[i - 1], // min-value
									   StrictMath.min(
													  lims[1] * dt + values[i - 1],  // max-value
													  values[i]
													  )
									   );
		}
		final Signal out = new Signal(signal.getTime(), values, signal.getQuantity(), signal.getUnit(),
									  signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	/**
	 * Builds a cosine-sum window: the sum over k of (-1)^k times coefficient k times cos(2 pi k n
	 * / (N - 1)).
	 */
	private static double[] makeSeriesWindow(final double[] coefficients,
											 final int N) {
		final double[] out = new double[N];
		for (int n = 0; n < N; n++) {
			for (int k = 0; k < coefficients.length; k++) {
				out[n] += StrictMath.pow(-1, k) * coefficients[k]
					* StrictMath.cos(2 * k * StrictMath.PI * n / (N - 1));
			}
		}
		return out;
	}
	
	/**
	 * Creates an array of length N, with coefficients appropriate to the
	 * given window type.
	 * 
	 * @param window window type
	 * @param N number of samples
	 * @return window coefficients
	 */
	static double[] makeWindow(final Window window, final int N) {
		double[] out = new double[N];
		switch (window) {
			// Hamming window with the 0.53836 and 0.46164 coefficients.
			case Hamming:
				for (int n = 0; n < N; n++) {
					out[n] = 0.53836 - 0.46164 * StrictMath.cos(2 * StrictMath.PI * n / (N - 1));
				}
				break;
			case Hann:
				for (int n = 0; n < N; n++) {
					out[n] = 0.5 * (1 - StrictMath.cos(2 * StrictMath.PI * n / (N - 1)));
				}
				break;
			case Cosine:
				for (int n = 0; n < N; n++) {
					out[n] = StrictMath.sin(StrictMath.PI * n / (N - 1));
				}
				break;
			case Gauss:
				// The Gaussian width is half of the window's half-length.
				final double sigma = .5;
				for (int n = 0; n < N; n++) {
					out[n] = StrictMath.exp(-.5 * StrictMath.pow((n - (N - 1) / 2) / (sigma * (N - 1) / 2d), 2));
				}
				break;
			case BartlettHann:
				for (int n = 0; n < N; n++) {
					out[n] = 0.62 - 0.48 * StrictMath.abs(n / (N - 1d) - 0.5) - 0.38 * StrictMath.cos(2 * StrictMath.PI * n / (N - 1));
				}
				break;
			case Blackman:
				// Alpha 0.16 gives the cosine-sum coefficients 0.42, 0.5 and 0.08.
				final double alpha = 0.16;
				out = makeSeriesWindow(new double[]{(1 - alpha) / 2, 0.5, alpha / 2}, N);
				break;
			case Nuttall:
				out = makeSeriesWindow(new double[]{0.355768, 0.487396, 0.144232, 0.012604}, N);
				break;
			case BlackmanHarris:
				out = makeSeriesWindow(new double[]{0.35875, 0.48829, 0.14128, 0.01168}, N);
				break;
			case BlackmanNuttall:
				out = makeSeriesWindow(new double[]{0.3635819, 0.4891775, 0.1365995, 0.0106411}, N);
				break;
			// Welch window: a parabola that is 1 at the centre and 0 at both ends.
			case Welch:
				for (int n = 0; n < N; n++) {
					out[n] = 1d - StrictMath.pow((2d * n - N + 1) / (N - 1), 2);
				}
				break;
		}
		return out;		
	}	
	
	// median of three function
	private static int med3(final long[] time, int a, int b, int c) {
		// Returns the index, not the value, of the median of the three time stamps at a, b and c.
		return (time[a] < time[b] ?
				(time[b] < time[c] ? b : time[a] < time[c] ? c : a) :
				(time[b] > time[c] ? b : time[a] > time[c] ? c : a));
	}
		
	/**
	 * Calculates the median array of a collection of signals. Note that all the
	 * signals should have equal time values.
	 * 
	 * @param signals collection of signals
	 * @return median signal
	 */
	public static Signal median(final List<Signal> signals) {
		// No signals yield null and a single signal is returned as it is; otherwise the signals
		// must share their time stamps.
		switch (signals.size()) {
			case 0:
				return null;
			case 1:
				return signals.get(0);
			default:
				if (!Signal.hasEqualTime(signals)) {
					throw new IllegalArgumentException("Signals should have equal time steps.");
				}
				final Signal signal0 = signals.get(0);
				double[][] matrix = new double[signals.size()][];
				Signal signal;
				Signal.Quantity quantity = signal0.QUANTITY;
				Signal.Unit unit = signal0.UNIT;
				for (int i = 0; i < signals.size(); i++) {
					signal = signals.get(i);
					matrix[i] = signal.VALUES;
					// Any mismatch in quantity or unit turns the result into OTHER with no unit.
					if (!signal.QUANTITY.equals(quantity) || !signal.UNIT.equals(unit)) {
						quantity = Signal.Quantity.OTHER;
						unit = Signal.Unit.none;
					}
				}
				// After transposing, each row holds all signals' values at one time stamp, so the
				// median is taken per sample.
				matrix = Num.transpose(matrix);
				final double[] values = new double[matrix.length];
				for (int i = 0; i < matrix.length; i++) {
					values[i] = Num.median(matrix[i]);
				}
				return new Signal(signals.get(0).TIME, values, quantity, unit, "median");
		}		
	}
	
	/**
	 * Creates a reduced signal that mimics the original above the defined thresholds,
	 * using existing points instead.
	 * 
	 * @param signal input signal
	 * @param threshold reduction threshold (maximum variation) >= 0
	 * @param resetLimit optional limit that resets the first value after a while
	 * @return reduced signal
	 */
	public static Signal reduce(Signal signal, final double threshold, final int ... resetLimit) {
		if (threshold < 0) {
			throw new IllegalArgumentException("threshold can't be negative");
		}
		signal = discardNaN(signal);
		int i;
		// The reset limit counts samples, not milliseconds.
		final int resetLim = resetLimit.length > 0 ? resetLimit[0] : DEFAULT_RESET_LIMIT;
		final int m = signal.NUMBER_OF_VALUES;
		i = -1;
		final long[] time = signal.getTime();
		final double[] values = signal.getValues();

		for (int j = 0; j < m; j++) {
			if (!Double.isNaN(values[j])) {
				i = j;
				break;
			}
		}
		if (i < 0) {
			return signal;
		}

		// Output position n starts just after the anchor i, so samples up to the first valid one
		// are kept as they are.
		int n = i + 1;
		// Sample-hold signals keep a point only when it moves more than the threshold away from
		// the last kept value.
		if (signal.isSampleHold()) {
			for (int j = n; j < m; j++) {
				if (StrictMath.abs(values[i] - values[j]) <= threshold) {
					continue;
				}
				i = j;
				time[n] = time[j];
				values[n++] = values[i];
			}
		} else {
			double a;
			// For linear signals a straight line from the anchor i to candidate j must stay within
			// the threshold at every sample between them, and at least one intermediate sample is
			// needed before j is tested.
			for (int j = 2; j < m; j++) {
				if (j < i + 2) {
					continue;
				}
				// Slope of the candidate segment from the anchor to sample j.
				a = (values[j] - values[i]) / (time[j] - time[i]);
				for (int k = i + 1; k < j; k++) {
					if (StrictMath.abs(a * (time[k] - time[i]) + values[i] - values[k]) > threshold
						|| j - i > resetLim) {
						// When the line fails, or spans more than the reset limit, the sample
						// before j becomes the new anchor and is kept. Example: values 0, 1, 2, 2
						// at times 0, 1, 2, 3 with threshold 0.1 keep 0, then 2 at time 2, then
						// the final 2.
						i = j - 1;
						time[n] = time[i];
						values[n++] = values[i];
						break;
					}
				}
			}
		}

		// Appends the original last sample when it was not already kept.
		if (n < m) {
			time[n] = time[m - 1];
			values[n++] = values[m - 1];
		}

		final Signal out = new Signal(Arrays.copyOf(time, n), Arrays.copyOf(values, n),
			signal.getQuantity(), signal.getUnit(), signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}

	/**
	 * Resamples this signal to a new signal with evenly spaced time values.
	 * If the given timeStep is equal to the (mean) time-step of this signal, 
	 * a new equal signal will be returned.
	 * 
	 * @param signal input signal
	 * @param timeStep new time-step in milliseconds
	 * @param methods optional interpolation and extrapolation methods
	 * @return resampled signal with given time values
	 */
	public static Signal resample(final Signal signal, final long timeStep, 
								  final ResamplingMethod ... methods) {
		// Equal time step returns a copy made with the copy constructor instead of resampling.
		if (signal.getTimeStep() == timeStep) {
			return new Signal(signal);
		}
		final long[] timeLimits = signal.getTimeLimits();
		// Counts whole steps from the first time stamp, so the grid may stop short of the last
		// one: a 1000 ms span with a 300 ms step gives 0, 300, 600 and 900.
		final long[] time = new long[(int) ((timeLimits[1] - timeLimits[0]) / timeStep) + 1];
		for (int i = 0; i < time.length; i++) {
			time[i] = timeLimits[0] + timeStep * i;
		}
		return resample(signal, time, methods);
	}

	/**
	 * Resamples this signal to a new signal with the given time values.
	 * 
	 * @param signal input signal
	 * @param time new time values
	 * @param methods optional interpolation and extrapolation methods
	 * @return resampled signal with given time values
	 */
	public static Signal resample(final Signal signal, final long[] time, 
								  final ResamplingMethod ... methods) {
		if (time.length < 2) {
			throw new IllegalArgumentException("Not enough unique time stamps (" + time.length + ") to resample " + signal.getName());
		}
		// The last Interpolate among the methods wins; Extrapolate values are passed on to
		// Signal.getValue.
		Interpolate interp = Interpolate.LINEAR;
		for (ResamplingMethod method : methods) {
			if (method instanceof Interpolate) {
				interp = (Interpolate) method;
			}
		}
		final double[] values = new double[time.length];
		// Filled with NaN as the starting value of every result sample.
		Arrays.fill(values, Double.NaN);

		switch (interp) {
			// These methods are left to Signal.getValue for each requested time.
			case COSINE: case LINEAR: case NEAREST:
				for (int i = 0; i < time.length; i++) {
					values[i] = signal.getValue(time[i], methods);
				}
				break;
			case CUBIC_SPLINE:
				// Natural cubic spline: the second derivatives at both ends stay zero, and those
				// of the interior points solve a tridiagonal system of size N - 2.
				final int N = signal.NUMBER_OF_VALUES;
				final double[] ddy = new double[N], yi = new double[N - 2];
				final double[][] M = new double[N - 2][N - 2];
				// filling matrix and vector
				M[0][0] = (signal.TIME[2] - signal.TIME[0]) / 3d;
				// The first and last rows of the system have only two entries, because the end
				// second derivatives are zero.
				M[0][1] = (signal.TIME[2] - signal.TIME[1]) / 6d;
				M[N - 3][N - 4] = (signal.TIME[N - 2] - signal.TIME[N - 3]) / 6d;
				M[N - 3][N - 3] = (signal.TIME[N - 1] - signal.TIME[N - 3]) / 3d;
				// yi holds the differences between consecutive slopes
				for (int i = 1; i < N - 1; i++) {
					yi[i - 1] = (signal.VALUES[i + 1] - signal.VALUES[i]) / (signal.TIME[i + 1] - signal.TIME[i])
								- (signal.VALUES[i] - signal.VALUES[i - 1]) / (signal.TIME[i] - signal.TIME[i - 1]);
				}
				for (int i = 2; i < N - 2; i++) {
					M[i - 1][i - 2] = (signal.TIME[i] - signal.TIME[i - 1]) / 6d;
					M[i - 1][i - 1] = (signal.TIME[i + 1] - signal.TIME[i - 1]) / 3d;
					M[i - 1][i - 0] = (signal.TIME[i + 1] - signal.TIME[i]) / 6d;
				}
				// solves for the second derivatives using the crout decomposition method
				System.arraycopy(new Matrix(M).crout(new Vector(yi)).toArray(), 0, ddy, 1, N - 2);
				// The solved interior second derivatives were copied into ddy from index 1, so
				// ddy[i] belongs to sample i.
				int j;
				double dx, A, B, C, D1;
				double[] t, y;
				for (int i = 0; i < time.length; i++) {
					// A negative search result encodes the insertion point as -(point) - 1, which
					// the next line turns into the point itself.
					j = Arrays.binarySearch(signal.TIME, time[i]);
					j = -j - 1;
					// Insertion points 0 and N lie outside the signal's time range, so these
					// samples fall back to Signal.getValue with the given methods.
					if (j == 0 || j == N) {
						values[i] = signal.getValue(time[i], methods);
					}
					else if (j > 0) {
						t = new double[]{signal.TIME[j - 1], signal.TIME[j]};
						y = new double[]{signal.VALUES[j - 1], signal.VALUES[j]};
						dx = t[1] - t[0];
						// values
						A = (t[1] - time[i]) / dx;
						// A and B are the linear weights of the left and right points, for example
						// 0.75 and 0.25 at time 2.5 between 0 and 10.
						B = 1 - A;
						// second derivatives
						C = (A * A * A - A) / 6 * (dx * dx);
						D1 = (B * B * B - B) / 6 * (dx * dx);
						// Linear interpolation plus the spline correction from the two second
						// derivatives.
						values[i] = A * y[0] + B * y[1] + C * ddy[j - 1] + D1 * ddy[j];
					} else { // exact time match
						// An exact match left j at -(index) - 1 after the flip above, so -j - 1
						// recovers the matching index.
						values[i] = signal.VALUES[-j - 1];
					}
				}
				break;
			default:
				throw new AssertionError("Unsupported interpolation method (" + interp + ") for " + signal.getName());
		}

		final Signal out = new Signal(time, values, signal.getQuantity(), signal.getUnit(),
									  signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	/**
	 * Creates a saturated signal versus time. In other words: if the signal
	 * values go outside the limits, they'll be truncated to the boundaries of
	 * the given saturation limits.
	 * 
	 * @param signal input signal
	 * @param limits array containing saturation limits
	 * @return saturated signal
	 */
	public static Signal saturate(Signal signal, final double[] limits) {
		// Only the first two limits are used, as lower and upper bound; a lower bound above the
		// upper one makes every value equal to the lower bound.
		if (limits.length < 2) {
			throw new IllegalArgumentException("lower and upper saturation limits required");
		}
		signal = discardNaN(signal);
		final double[] values = new double[signal.NUMBER_OF_VALUES];
		for (int i = 0; i < signal.NUMBER_OF_VALUES; i++) {
			// Clamps each value into the limits.
			values[i] = StrictMath.max(limits[0], StrictMath.min(limits[1], signal.VALUES[i]));
		}
		final Signal out = new Signal(signal.TIME, values, signal.getQuantity(), 
			signal.getUnit(), signal.getName(), signal.getTag());
		out.setSampleHold(signal.isSampleHold());
		for (Annotation annotation : signal.ANNOTATIONS) {
			out.addAnnotation(annotation);
		}
		return out;
	}
	
	// sorts time and values together by time, using a three-way quicksort
	private static void sort1(final long[] time, final double[] values, final int off, final int len) {
		int m, n, l, s, a, b, c, d;
		long v;

		// Short ranges use insertion sort, moving time and values together.
		if (len < 7) {
			for (int i = off; i < len + off; i++) {
				for (int j = i; j > off && time[j - 1] > time[j]; j--) {
					swap(time, values, j, j - 1);
				}
			}
			return;
		}

		// Pivot choice: the middle element for length 7, the median of three for up to 40, and a
		// median of three medians above 40.
		m = off + (len >> 1);
		if (len > 7) {
			l = off;
			n = off + len - 1;
			if (len > 40) {
				s = len / 8;
				l = med3(time, l, l + s, l + 2 * s);
				m = med3(time, m - s, m, m + s);
				n = med3(time, n - 2 * s, n - s, n);
			}
			m = med3(time, l, m, n);
		}

		// Three-way partition: values equal to the pivot are swapped to both ends while smaller
		// ones collect on the left and larger on the right.
		v = time[m];
		a = b = off;
		c = d = off + len - 1;
		// After this loop the order is equal, smaller, larger, equal, with b just past the smaller
		// part and c at the end of it.
		for (;;) {
			while (b <= c && time[b] <= v) {
				if (time[b] == v) {
					swap(time, values, a++, b);
				}
				b++;
			}
			while (c >= b && time[c] >= v) {
				if (time[c] == v) {
					swap(time, values, c, d--);
				}
				c--;
			}
			if (b > c) {
				break;
			}
			swap(time, values, b++, c--);
		}

		// Swaps the equal blocks from both ends into the middle, next to each other.
		n = off + len;
		s = StrictMath.min(a - off, b - a);
		vecswap(time, values, off, b - s, s);
		s = StrictMath.min(d - c, n - d - 1);
		vecswap(time, values, b, n - s, s);

		// Recurses only on the strictly smaller and strictly larger parts, since equal keys are
		// already in place.
		if ((s = b - a) > 1) {
			sort1(time, values, off, s);
		}
		if ((s = d - c) > 1) {
			sort1(time, values, n - s, s);
		}
	}

	/**
	 * Swaps time and value at both indices together, so each time stamp stays paired with its
	 * value.
	 */
	private static void swap(final long[] time, final double[] values, final int a, final int b) {
		long temp = time[a];
		time[a] = time[b];
		time[b] = temp;
		double value = values[a];
		values[a] = values[b];
		values[b] = value;
	}

	/**
	 * Transforms an array of values using the given Laplace-domain transfer
	 * function. Supported forms are:
	 * K
	 * K / (as + b) and
	 * (as + b) / (cs + d)
	 * 
	 * @param values input values
	 * @param timeStep time-step
	 * @param transferFunction Laplace-domain transfer function
	 * @return transformed values
	 */
	public static double[] transform(final double[] values, final double timeStep, 
									 final String transferFunction) {
		// Whitespace is removed first, so the patterns never need to allow for spaces.
		String function = transferFunction.replaceAll("\\s+", "");
		// K
		Matcher matcher = GAIN_PATTERN.matcher(function);
		// The whole string must be a bare number, which scales every value by it.
		if (matcher.matches()) {
			final double K = Double.parseDouble(matcher.group(1));
			final double[] out = new double[values.length];
			// Prints the parsed gain to standard output.
			System.out.format("Gain: %.3f%n", K);
			for (int i = 0; i < values.length; i++) {
				out[i] = K * values[i];
			}
			return out;
		}

		// K / (as + b), rewritten as (0s + K) / (as + b)
		matcher = EXP_DECAY_PATTERN.matcher(function);
		// The prefix turns K/(as+b) into 0s+K/(as+b), which the next pattern handles with a zero
		// numerator time constant.
		if (matcher.matches()) {
			function = "0s+" + function;
		}
		// (as + b) / (cs + d)
		matcher = POLES_ZEROS_PATTERN.matcher(function);
		// An empty s coefficient counts as 1.
		if (matcher.matches()) {
			final double C1 = matcher.group(1).isEmpty() ? 1 : Double.parseDouble(matcher.group(1)),
						 C2 = Double.parseDouble(matcher.group(2)),
						 C3 = matcher.group(3).isEmpty() ? 1 : Double.parseDouble(matcher.group(3)),
						 C4 = Double.parseDouble(matcher.group(4));
			// Static gain numerator constant over denominator constant; the sections below run
			// with unit gain and are scaled by it afterwards.
			final double K = C2 / C4;
			final double[] tau = new double[]{C1 / C2, C3 / C4};
			// Each factor (tau s + 1) becomes backward-Euler coefficients (tau + dt) / dt for the
			// current sample and -tau / dt for the previous one.
			final double[] num = new double[]{(tau[0] + timeStep) / timeStep,
											  -tau[0] / timeStep};
			final double[] den = new double[]{(tau[1] + timeStep) / timeStep,
											  -tau[1] / timeStep};
			final double[] out = new double[values.length];
			// Starting from the first input means a constant input stays constant before the gain
			// is applied.
			out[0] = values[0];
			for (int i = 1; i < out.length; i++) {
				// Example for 1/(s+1) with time step 1: den is 2 and -1, num is 1 and 0, so each
				// output is the mean of the current input and the previous output.
				out[i] = (num[0] * values[i] + num[1] * values[i - 1] - den[1] * out[i - 1]) / den[0];
			}
			for (int i = 0; i < out.length; i++) {
				out[i] *= K;
			}
			return out;
		}
		
		// Any string matching none of the handled forms is rejected with its original spelling in
		// the message.
		throw new IllegalArgumentException("Transfer function not recognised: " + transferFunction);
	}

	/**
	 * Swaps n consecutive pairs, from a and from b upwards, used by sort1 to move the equal-key
	 * blocks.
	 */
	private static void vecswap(final long[] time, final double[] values, int a, int b, final int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(time, values, a, b);
		}
	}
	
	/**
	 * Creates a sinc-based array, windowed with an optional window.
	 * 
	 * @param cutoffFreq normalised cut-off frequency
	 * @param order filter order (number of filter elements minus one)
	 * @param window windowing method (optional)
	 * @return array of sinc-based filter elements
	 */
	public static double[] windowedSinc(final double cutoffFreq, final int order, 
			final Window ... window) {
		final int N = order + 1;
		final int middle = order / 2;
		double sum = 0d;
		// Blackman is used when no window is given; further window arguments are ignored.
		final Window winFcn = window.length > 0 ? window[0] : Window.Blackman;		
		final double[] out = new double[N];
		final double[] win = makeWindow(winFcn, N);
		for (int i = 0; i < N; i++) {
			// Off-centre taps are a windowed sin(2 pi fc x) / x; the centre tap takes its limit 2
			// pi fc. Example: order 4 gives 5 taps centred at index 2.
			sum += out[i] = i == middle ?
				// central value, avoids division by zero
				2 * StrictMath.PI * cutoffFreq
				:
				StrictMath.sin(2 * StrictMath.PI * cutoffFreq * (i - middle)) / 
					(i - middle) *
					win[i];
		}
		// Dividing by the tap sum makes the taps add up to one, so the filter passes a constant
		// signal unchanged.
		for (int i = 0; i < N; i++) {
			out[i] /= sum;
		}
		return out;
	}
}

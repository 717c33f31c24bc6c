/*
 * Holds one time series of millisecond timestamps and double values, with a quantity, unit, name,
 * tag, sample-hold flag and annotations, and caches the value limits, mean and hash derived from
 * them. The constructor checks and copies the arrays, so other methods can rely on TIME and VALUES
 * being the same length with time that never decreases; mutators refresh the caches. Methods
 * interpolate through getValue, cut subranges, combine signals through Operator, intersect or
 * merge time bases, and convert units by the linear Unit scale and bias. load and store move
 * collections through a gzip binary layout, with writers for three releases and readers that fall
 * back between layouts, plus CSV, PRN, MAT, XLS/XLSX and XML exports.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.Main;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.ToolTip;
import com.zenvitix.math.Num;
import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLSingle;
import com.jmatio.types.MLStructure;

import java.awt.datatransfer.DataFlavor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Icon;
import javax.swing.JProgressBar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container with a single physical signal.
 */
public class Signal implements ToolTip {

    /**
     * Receives fine-level notes about null entries in lookups and merge. It also receives warnings
     * or severe entries from the loaders, from the renaming step of store and from the XLS writer.
     */
    private static final Logger LOGGER = Logger.getLogger(Signal.class.getName());
    /**
     * Leading bytes of the 14.10 layout. storeASZ_14dot10 writes them first, and loadASZ_14dot10
     * compares them one by one, handing the file to loadBinary at the first byte that differs.
     */
    static final byte[] MAGIC = {'R', 'H', 'S', '-'};
    //<editor-fold defaultstate="collapsed" desc="conversion constants">
    private static final double G0 = 9.80665;       // [m/s2]
    /**
     * INCH, POUND and G0 above are read only by Unit constructors, to build scale factors. For
     * example, lb has SCALE 1 / 0.45359237 ≈ 2.2046, so convert turns 1 kg into about 2.2046 lb.
     */
    private static final double INCH = 0.0254;      // [m]
    private static final double POUND = 0.45359237; // [kg] (pound-mass)
    //</editor-fold>
    private static final String CSV_SEPARATOR = ",";
    /**
     * Default release for store: the store switch maps "22.12" to storeASZ. loadASZ_14dot10 reads
     * exactly RELEASE.length() bytes as a file's release string and compares it with this value as
     * a float. A file release parsed higher than this value only triggers a warning.
     */
    public static final String RELEASE = "22.12";
    /**
     * Default file extension for getFiles, makeFilename and FileView.isASZ. Callers may pass an
     * extension with or without the leading dot; getFiles and makeFilename add the dot when it is
     * missing.
     */
    public static final String EXTENSION = ".asz";
    /**
     * Lets Swing data transfer carry Signal objects; the representation class is Signal itself and
     * the readable name is the class name.
     */
    public static final DataFlavor DATA_FLAVOUR = new DataFlavor(Signal.class, Signal.class.getName());
    static final DateFormat DATE_FORMAT = Skin.getDateFormatUTC(),
            DAY_FORMAT = Skin.getDayFormatUTC();
    /**
     * When true, getValue never interpolates. Between samples it returns the earlier value, before
     * the first time it returns NaN, and after the last time it returns the last value. The flag
     * is part of hashCode, so setSampleHold resets the cached hash when the flag changes.
     */
    private boolean sampleHold;
    /**
     * Fixed at construction. It is true when every consecutive time difference equals the first
     * one, and always true when the compact two-entry time form was passed. getTimePrecision
     * returns 0 for it, which makes the ASZ writers leave out the time deltas.
     */
    private final boolean constantTimeStep;
    /**
     * Cached hashCode, where 0 means not yet computed. Methods that change a hashed field reset it
     * to 0; the copy constructor instead copies a value that still matches the copied fields.
     */
    private int hash;
    /**
     * NUMBER_OF_VALUES equals VALUES.length and is at least 2. NUMBER_OF_FINITE_VALUES counts
     * values that are neither NaN nor infinite, as returned by updateValueLimits during
     * construction. Being final, it keeps that count after setValue.
     */
    public final int NUMBER_OF_VALUES, // number of values
            NUMBER_OF_FINITE_VALUES;
    /**
     * Indices of the first minimum and first maximum non-NaN value; {-1, -1} when every value is
     * NaN.
     */
    private int[] valueLimitsIndices;
    /**
     * TIME has one entry per value, in ascending order with equal neighbours allowed. TIME_LIMITS
     * holds its first and last entry and is set once in the constructor.
     */
    final long[] TIME, // [ONE_MILLISECOND]
            TIME_LIMITS; // { first_time, last_time } [ONE_MILLISECOND]
    /**
     * Timestamps at the indices in valueLimitsIndices, or {-1, -1} when every value is NaN.
     */
    private long[] valueLimitsTimes;
    /**
     * Sum of the non-NaN values divided by the number of finite values. One infinite value
     * therefore makes it infinite, and an all-NaN signal gives 0 / 0 = NaN.
     */
    private double MEAN_VALUE;
    /**
     * The signal's own copy of the caller's values. In this file it is changed in place by
     * setValue, and by convertTo on a fresh copy; each of these is followed by updateValueLimits.
     */
    final double[] VALUES;
    /**
     * {minimum, maximum} over the non-NaN values, infinities included, or {NaN, NaN} when there
     * are none. math(ABS) reads the minimum to decide whether any value needs changing.
     */
    double[] valueLimits;
    /**
     * The data type of the values.
     */
    Quantity QUANTITY;
    /**
     * The unit of the values.
     */
    Unit UNIT;
    /**
     * NAME and TAG below are never null after construction, because null arguments become "".
     * isMergeable, setName and setTag therefore call equals on them directly.
     */
    String NAME; // Name of the value, e.g., fuel gas mass flow.
    String TAG; // Tag of measuring point, e.g., B-01-FT-101.
    /**
     * Additional labels to the signal.
     */
    final List<Annotation> ANNOTATIONS; // keep order of annotations

    /**
     * Constructor.
     *
     * @param time [ONE_MILLISECOND] defined in UTC, in increasing order.
     * @param values [same unit] as <code>unit</code>.
     * @param quantity for the signal's values, or <code>null</code> for the
     * first quantity of <code>unit</code>.
     * @param unit for the signal's values, or <code>null</code> in case of
     * {@code none} unit will be assumed.
     * @param name for the signal's values.
     * @param tag of the measuring point.
     * @throws IllegalArgumentException for having different length arrays,
     * arrays with only one value, decreasing time or incompatible quantity and
     * unit.
     */
    public Signal(long[] time, double[] values,
            Quantity quantity, Unit unit, String name, String... tag) {
        //<editor-fold defaultstate="collapsed" desc="set quantity, unit, name and tag">
        UNIT = unit == null ? Unit.none : unit;
        // Without an explicit quantity, the unit's first listed quantity is used: Unit.kPa gives
        // STRESS, and a null unit gives none and thus OTHER.
        QUANTITY = quantity == null ? UNIT.QUANTITIES[0] : quantity;
        NAME = name == null ? "" : name;
        // Only the first element of the tag varargs is used and further entries are ignored. An
        // absent or null first tag becomes "".
        TAG = tag == null || tag.length == 0 || tag[0] == null ? "" : tag[0];
        //</editor-fold>
        sampleHold = false;
        // Name and tag are resolved before these checks so the error messages can identify the
        // signal. Both arrays need at least two entries, because time steps, limits and
        // interpolation all read two samples.
        if (time == null || time.length < 2) {
            throw new IllegalArgumentException("Time array can't be "
                    + (time == null ? "null" : time.length) + " for "
                    + NAME + " (" + TAG + ")");
        }
        if (values == null || values.length < 2) {
            throw new IllegalArgumentException("Values array can't be "
                    + (values == null ? "null" : values.length) + " for "
                    + NAME + " (" + TAG + ")");
        }
        // The length check is skipped for a two-entry time array. That array is read as {t0, t0 +
        // dt}, a constant step for any number of values. Longer time arrays must match the values
        // one to one.
        if (time.length > 2 && time.length != values.length) {
            throw new IllegalArgumentException("Array dimensions mismatch (time.length: "
                    + time.length + ", values.length: " + values.length + ") for "
                    + NAME + " (" + TAG + ")");
        }
        // dt is the step of the compact form, and also the reference for detecting a constant step
        // in the full form.
        final long dt = time[1] - time[0];
        // In the compact form a negative step is refused. A zero step passes and gives identical
        // timestamps for every value.
        if (time.length == 2) {
            if (dt < 0) {
                throw new IllegalArgumentException("Unsupported time step ("
                        + dt + " ms) for " + NAME + " (" + TAG + ")");
            }
            // constant time step, expanding time array
            constantTimeStep = true;
            // Expansion example: time {1000, 1250} with four values gives TIME {1000, 1250, 1500,
            // 1750}. Because dt is a long, i * dt is computed in long arithmetic.
            TIME = new long[values.length];
            final long t0 = time[0];
            for (int i = 0; i < values.length; i++) {
                TIME[i] = t0 + i * dt;
            }
            // Cloning here and in the branch below keeps later changes to the caller's arrays from
            // reaching this signal.
            VALUES = values.clone();
        } else {
            // check for increasing time and constant time step
            boolean isConstant = true;
            // Each step is checked against zero and against the first step. Equal consecutive
            // times pass, any decrease throws, and one differing step makes the time step
            // non-constant.
            for (int i = 1; i < time.length; i++) {
                final long dti = time[i] - time[i - 1];
                isConstant &= dti == dt;
                if (dti < 0) {
                    // The threshold decides how the failing pair is reported: first times above it
                    // are shown as UTC calendar times, smaller ones as plain millisecond counts.
                    if (time[0] > SignalMeta.getAbsoluteTimeThreshold()) {
                        // absolute time
                        Calendar[] cal = {Skin.getCalendarUTC(), Skin.getCalendarUTC()};
                        cal[0].setTimeInMillis(time[i - 1]);
                        cal[1].setTimeInMillis(time[i]);
                        throw new IllegalArgumentException(String.format("Time array is decreasing from time[%d]: %tT %<te %<tb %<tY to time[%d]: %tT %<te %<tb %<tY for %s (%s)",
                                i - 1, cal[0], i, cal[1], NAME, TAG));
                    } else {
                        // relative time
                        throw new IllegalArgumentException(String.format("Time array is decreasing from time[%d]: %d ms to time[%d]: %d ms for %s (%s)",
                                i - 1, time[i - 1], i, time[i], NAME, TAG));
                    }
                }
            }
            constantTimeStep = isConstant;
            TIME = time.clone();
            VALUES = values.clone();
        }
        NUMBER_OF_VALUES = VALUES.length;
        // Quantity OTHER and unit none are accepted with any partner. Otherwise the unit must list
        // the quantity: PRESSURE with kg throws, while PRESSURE with psiA passes.
        if (!Quantity.OTHER.equals(QUANTITY) && !Unit.none.equals(UNIT) && !canConvert(QUANTITY, UNIT)) {
            throw new IllegalArgumentException("Quantity (" + QUANTITY
                    + ") and unit (" + UNIT.LABEL + ") not compatible for "
                    + NAME + " (" + TAG + ")");
        }
        // Annotations start empty; the copy constructor and the loaders fill the list after
        // construction.
        ANNOTATIONS = new ArrayList<>();
        TIME_LIMITS = new long[]{TIME[0], TIME[NUMBER_OF_VALUES - 1]};
        // Must come last, because it reads the final TIME and VALUES. It sets valueLimits, their
        // indices and times, and MEAN_VALUE, and its return value is the finite count stored in
        // the final field.
        NUMBER_OF_FINITE_VALUES = updateValueLimits();
    }

    /**
     * Copy constructor.
     *
     * @param signal to be copied.
     */
    public Signal(Signal signal) {
        // Passing the source's TIME rebuilds the same arrays; a two-value source takes the compact
        // path and expands to the same two times. sampleHold is then assigned directly and the
        // cached hash copied, which stays valid because every hashed field now equals the
        // source's.
        this(signal.TIME, signal.VALUES, signal.QUANTITY, signal.UNIT, signal.NAME, signal.TAG);
        sampleHold = signal.sampleHold;
        hash = signal.hash;
        // Annotations are added by reference, bypassing addAnnotation's duplicate and range
        // checks, so both signals' lists hold the same Annotation objects.
        for (Annotation annotation : signal.ANNOTATIONS) {
            ANNOTATIONS.add(annotation);
        }
    }

    /**
     * Add an annotation to the signal.
     *
     * @param annotation to be added.
     * @return {@code true} if added.
     */
    public final boolean addAnnotation(Annotation annotation) {
        // Null annotations and annotations already in the list (by equals) are refused.
        if (annotation == null || ANNOTATIONS.contains(annotation)) {
            return false;
        }
        // An annotation is refused when all its times lie before TIME_LIMITS[0], or all lie after
        // TIME_LIMITS[1]. With limits {0, 1000}, times {1200, 1500} are refused and {-100, 500}
        // accepted. An annotation with no times counts as both before and after, so it is refused.
        boolean before = true, after = true;
        for (long time : annotation.getTime()) {
            before &= time < TIME_LIMITS[0];
            after &= time > TIME_LIMITS[1];
        }
        // A new Annotation built from the argument is stored, rather than the caller's instance.
        return before || after ? false : ANNOTATIONS.add(new Annotation(annotation));
    }

    /**
     * Can convert current quantity and unit to target unit.
     *
     * @param unit target unit.
     * @return {@code true} for unit pairs with same quantity.
     */
    public boolean canConvertTo(Unit unit) {
        // Both the current and the target unit must list the signal's QUANTITY. A PRESSURE signal
        // in barG can go to psiA, but not to kPa, whose quantities are STRESS and PRESSURE_DROP.
        return canConvert(QUANTITY, UNIT) && canConvert(QUANTITY, unit);
    }

    /**
     * Check if quantity and unit are compatible.
     *
     * @param quantity to convert from/to.
     * @param unit to convert from/to.
     * @return {@code true} for unit pairs with same quantity.
     */
    public static boolean canConvert(Quantity quantity, Unit unit) {
        // Linear scan over the unit's QUANTITIES. A null unit throws NullPointerException when its
        // array is read.
        for (Quantity allowedQuantity : unit.QUANTITIES) {
            if (quantity.equals(allowedQuantity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Make a value conversion for the parameters.
     *
     * @param value
     * @param from unit, obviously from.
     * @param to unit, obviously target.
     * @return converted value.
     */
    public static double convert(double value, Unit from, Unit to) {
        // Only the first listed quantity of each unit is compared here, whereas canConvertTo
        // accepts any listed quantity that matches the signal's.
        if (!from.QUANTITIES[0].equals(to.QUANTITIES[0])) {
            throw new IllegalArgumentException("Can't convert to another quantity");
        }
        // The value passes through the quantity's base unit: subtract the source bias, divide by
        // the source scale, multiply by the target scale, add the target bias. For 20 °C to
        // Fahrenheit: (20 − 0) / 1 × 1.8 + 32 = 68. For 1 bar(g) to bar(a): (1 − (−1)) / 1 × 1 + 0
        // = 2.
        value -= from.BIAS;
        value /= from.SCALE;
        value *= to.SCALE;
        value += to.BIAS;
        return value;
    }

    /**
     * Make a unit conversions.
     *
     * @param unit target unit.
     * @return a new {@code Signal} instance.
     * @throws IllegalArgumentException if not possible.
     */
    public Signal convertTo(Unit unit) {
        // An empty label, as for the none unit, is replaced in the message by a readable phrase.
        if (!canConvertTo(unit)) {
            throw new IllegalArgumentException(String.format("Can't convert %s to %s",
                    UNIT.LABEL.isEmpty() ? "a dimensionless quantity" : UNIT.LABEL,
                    unit.LABEL.isEmpty() ? "a dimensionless quantity" : unit.LABEL));
        }
        // A copy is returned even when the unit does not change, so callers always get a new
        // instance they may modify.
        Signal out = new Signal(this);
        if (UNIT.equals(unit)) {
            return out;
        }
        // The arithmetic of convert, applied in place to the copy's own VALUES array.
        for (int i = 0; i < out.NUMBER_OF_VALUES; i++) {
            out.VALUES[i] -= UNIT.BIAS;
            out.VALUES[i] /= UNIT.SCALE;
            out.VALUES[i] *= unit.SCALE;
            out.VALUES[i] += unit.BIAS;
        }
        out.UNIT = unit;
        // Refreshes the copy's limits and mean for the new unit. It also clears the hash the copy
        // constructor carried over, which no longer matches now that values and unit differ.
        out.updateValueLimits();
        return out;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality checks the class and then compares cached hashCode values. It therefore depends
        // on quantity, unit, sample-hold, time, values, name and tag, and ignores annotations.
        return obj != null && getClass() == obj.getClass()
                ? hashCode() == obj.hashCode() : false;
    }

    /**
     * Annotations associated to the signal.
     *
     * @return a list of the annotations.
     */
    public List<Annotation> getAnnotations() {
        // Builds a new Annotation from each stored one, in stored order, in a list separate from
        // ANNOTATIONS. Adding to or removing from the result does not change this signal's list.
        List<Annotation> out = new ArrayList<>(ANNOTATIONS.size());
        for (Annotation annotation : ANNOTATIONS) {
            out.add(new Annotation(annotation));
        }
        return out;
    }

    /**
     * Get the common time between two signals.
     *
     * @param time1
     * @param time2
     * @return common time, or empty array if there's no common time.
     */
    public static long[] getCommonTime(long[] time1, long[] time2) {
        // The overlap runs from the later start to the earlier end; disjoint arrays give an empty
        // array. Both arrays must be non-empty and sorted ascending, as binarySearch requires.
        final long[] range = {StrictMath.max(time1[0], time2[0]),
            StrictMath.min(time1[time1.length - 1], time2[time2.length - 1])};
        if (range[0] > range[1]) {
            return new long[]{};
        }
        // search arrays with binary search
        int[] idx = {Arrays.binarySearch(time1, range[0]), Arrays.binarySearch(time1, range[1]),
            Arrays.binarySearch(time2, range[0]), Arrays.binarySearch(time2, range[1])};
        // also could use index = -index - 2, meaning it would go to the previous index (first available data)
        int[] ins = {idx[0] < 0 ? -idx[0] - 1 : idx[0], idx[1] < 0 ? -idx[1] - 2 : idx[1],
            idx[2] < 0 ? -idx[2] - 1 : idx[2], idx[3] < 0 ? -idx[3] - 2 : idx[3]};
        // The start index is the exact hit or the first entry after the start; the end index is
        // the exact hit or the last entry before the end. Example: time1 {0, 10, 20, 30}, time2
        // {15, 25, 35}. The range is [15, 30], ins is {2, 3, 0, 1} and n is {2, 2}, so {20, 30,
        // 15, 25} is passed to Num.unique.
        int[] n = {ins[1] - ins[0] + 1, ins[3] - ins[2] + 1};
        long[] time = new long[n[0] + n[1]];
        System.arraycopy(time1, ins[0], time, 0, n[0]);
        System.arraycopy(time2, ins[2], time, n[0], n[1]);
        return Num.unique(time);
    }

    /**
     * Get the common time between all signals.
     *
     * @param signals
     * @return common time array, or empty if there's no common time.
     */
    public static long[] getCommonTime(Collection<Signal> signals) {
        // Folds the signals pairwise, starting from the first non-null one. With one non-null
        // signal the result is that signal's own TIME array, not a clone; with no non-null signal
        // it is null.
        long[] out = null;
        for (Signal signal : signals) {
            if (signal == null) {
                continue;
            }
            if (out == null) {
                out = signal.TIME;
            } else {
                out = getCommonTime(out, signal.TIME);
            }
        }
        return out;
    }

    /**
     * Get the common time range between signals.
     *
     * @param signals
     * @return array[2] of minimum and maximum common time.
     * @throws IllegalArgumentException if there's no common time range.
     */
    public static long[] getCommonTimeRange(Collection<Signal> signals)
            throws IllegalArgumentException {
        long[] out = null;
        // Signals are first combined by merge, so pieces with the same name and tag count as one
        // span instead of narrowing the range to their overlap.
        for (Signal signal : merge(signals)) {
            if (signal == null) {
                continue;
            }
            // getTimeLimits returns a clone, so narrowing out in place alters no signal. Example:
            // limits [0, 100] and [50, 200] give [50, 100].
            final long[] timeLims = signal.getTimeLimits();
            if (out == null) {
                out = timeLims;
            } else {
                out[0] = StrictMath.max(timeLims[0], out[0]);
                out[1] = StrictMath.min(timeLims[1], out[1]);
            }
        }
        // A range whose start equals its end counts as no common range, as does an empty or
        // all-null collection.
        if (out == null || out[0] >= out[1]) {
            throw new IllegalArgumentException("There's no common time range.");
        }
        return out;
    }

    /**
     * Get all the files containing the signal's name and within the time range.
     *
     * @param dir directory containing the candidate files.
     * @param prefix with the identifier or tag of the requested signal.
     * @param timeRange array[2] of minimum and maximum appropriate time in each
     * candidate filename.
     * @param extension the extension considered to be appropriate. If not
     * passed, the common extension is assumed.
     * @return all the matching files in the directory that match the criteria.
     * @throws java.io.IOException if <code>dir</code> does not exist, is not a
     * directory, or does not have read permissions.
     */
    public static Set<File> getFiles(Path dir, String prefix, long[] timeRange, String... extension) throws IOException {
        // Wraps the single prefix in a one-element set and uses the collection variant.
        final Set<String> prefixes = new HashSet<>(1);
        prefixes.add(prefix);
        return getFiles(dir, prefixes, timeRange, extension);
    }

    /**
     * Get all the files containing signal names and within the time range.
     *
     * @param dir directory containing the candidate files.
     * @param prefixes with the identifiers or tags of the requested signals.
     * @param timeRange array[2] of minimum and maximum appropriate time in each
     * candidate filename.
     * @param extension the extension considered to be appropriate. If not
     * passed, the common extension is assumed.
     * @return all the matching files in the directory that match the criteria.
     * @throws java.io.IOException if <code>dir</code> does not exist, is not a
     * directory, or does not have read permissions.
     */
    public static Set<File> getFiles(Path dir, Collection<String> prefixes, long[] timeRange, String... extension) throws IOException {
        // Checks the arguments before delegating. An extension given as "csv" becomes ".csv", and
        // without one EXTENSION is used. FileIO.getFiles does the directory scan and the filename
        // matching.
        if (dir == null) {
            throw new IllegalArgumentException("dir == null");
        }
        if (timeRange == null) {
            throw new IllegalArgumentException("timeRange == null");
        }
        if (timeRange.length != 2) {
            throw new IllegalArgumentException("timeRange != 2");
        }
        String ext = extension.length > 0 ? extension[0] : EXTENSION;
        ext = ext.startsWith(".") ? ext : "." + ext;
        return FileIO.getFiles(dir, prefixes, timeRange, ext);
    }

    /**
     * The maximum increasing time step in the signal. For signals with constant
     * time step, {@code getGreatestTimeStep} == {@code getSmallestTimeStep}.
     *
     * @return the maximum increasing time step (i.e., between subsequent time
     * values), [ONE_MILLISECOND].
     */
    public long getGreatestTimeStep() {
        // Starts at 0 and keeps the largest difference between neighbours. Because timestamps
        // never decrease, every difference is zero or positive.
        long out = 0;
        for (int i = 1; i < NUMBER_OF_VALUES; i++) {
            out = StrictMath.max(out, TIME[i] - TIME[i - 1]);
        }
        return out;
    }

    /**
     * Get the index of the signal with the specified tag.
     *
     * @param signals
     * @param tag to look for.
     * @return the index if available, or -1.
     */
    public static int getIndexWithTag(Collection<Signal> signals, final String tag) {
        // The position counter advances before the null check, so the returned index counts null
        // entries and matches the collection's iteration order. Matching is by substring, so tag
        // "FT-101" finds "B-01-FT-101".
        int i = -1;
        for (Signal signal : signals) {
            i++;
            if (signal == null) {
                LOGGER.fine("Signal.getIndexWithTag: signal == null");
                continue;
            }
            if (!signal.getTag().contains(tag)) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Get a label with quantity and unit.
     *
     * @return like "pressure [bar(g)]".
     */
    public String getLabel() {
        // The none unit shows "-" instead of its empty label, giving for example "other [-]";
        // other units give labels like "pressure [bar(g)]".
        return getQuantityString() + " [" + (UNIT == Unit.none ? "-" : UNIT.LABEL) + "]";
    }

    /**
     * Get average value of the data series.
     *
     * @return a value that is representative of the signal values.
     */
    public double getMeanValue() {
        // Kept current by updateValueLimits, which runs in the constructor, in setValue and in
        // convertTo.
        return MEAN_VALUE;
    }

    private SignalMeta getMeta(byte precision) throws IOException {
        // Collects what the 22.12 header needs: tag, name, quantity, unit, the sample-hold flag,
        // the time limits, the time width from getTimePrecision, the requested value width and the
        // counts. processAnnotations prepares meta.annotationsBuffer, which storeASZ writes after
        // each signal's values.
        final SignalMeta out = new SignalMeta(TAG, NAME, QUANTITY, UNIT,
                sampleHold, TIME_LIMITS, getTimePrecision(), precision,
                NUMBER_OF_VALUES, ANNOTATIONS.size(), -1);
        out.processAnnotations(ANNOTATIONS);
        return out;
    }

    private SignalMeta getMeta_18dot01(byte precision) throws IOException {
        // No sample-hold flag is passed for the 18.01 header. Instead, sample-hold signals get a
        // one-byte value width, so storeASZ_18dot01 clamps and rounds their values into −128..127.
        final byte valuesPrecision = sampleHold ? 1 : precision;
        final SignalMeta out = SignalMeta.get18dot01(TAG, NAME, QUANTITY, UNIT, TIME_LIMITS,
                getTimePrecision(), valuesPrecision, NUMBER_OF_VALUES, ANNOTATIONS.size(), -1);
        out.processAnnotations(ANNOTATIONS);
        return out;
    }

    /**
     * Get the local name for the signal.
     *
     * @return like "fuel gas".
     */
    public String getName() {
        return NAME;
    }

    /**
     * Get the number of values in the signal.
     *
     * @return the number of values.
     */
    public int getNumberOfValues() {
        return NUMBER_OF_VALUES;
    }

    /**
     * The possible quantities.
     *
     * @return
     */
    public static Quantity[] getQuantities() {
        return Quantity.values();
    }

    /**
     * The quantity for which the signal is defined.
     *
     * @return like temperature, pressure or water_level.
     */
    public Quantity getQuantity() {
        return QUANTITY;
    }

    /**
     * The string representation of the quantity for which the signal is
     * defined.
     *
     * @return like "temperature", "pressure" or "water level".
     */
    public String getQuantityString() {
        return QUANTITY.toString();
    }

    /**
     * Get signal from a collection of signals with the specified tag and
     * name.
     *
     * @param signals
     * @param tag specific tag if not null (e.g., 32-FC-101)
     * @param name specific name if not null (e.g., fuel gas)
     * @return the requested signal.
     */
    public static Signal getSignal(Collection<Signal> signals,
            final String tag, final String name) {
        // A null tag or name acts as a wildcard, so passing both as null returns the first
        // non-null signal. Matching is exact, unlike getIndexWithTag; the first match wins, and
        // null means none matched.
        for (Signal signal : signals) {
            if (signal == null) {
                continue;
            }
            if ((tag == null || tag.equals(signal.getTag()))
                    && (name == null || name.equals(signal.getName()))) {
                return signal;
            }
        }
        return null;
    }

    /**
     * Get the first signal from a collection of signals with the specified
     * tag.
     *
     * @param signals
     * @param tag
     * @return the requested signal.
     */
    public static Signal getSignalWithTag(Collection<Signal> signals,
            String tag) {
        return getSignal(signals, tag, null);
    }

    /**
     * Get signals from a collection of signals with the specified quantity.
     *
     * @param signals
     * @param quantity
     * @return signals having quantity.
     */
    public static List<Signal> getSignalsWithQuantity(Collection<Signal> signals,
            Quantity quantity) {
        // Unlike getSignal, entries are read without a null check, so the collection must not
        // contain null.
        List<Signal> out = new ArrayList<>();
        for (Signal signal : signals) {
            if (signal.QUANTITY.equals(quantity)) {
                out.add(signal);
            }
        }
        return out;
    }

    public static List<Signal> getSignalsWithTags(Collection<Signal> signals,
            Collection<String> tags) {
        // Result order follows tags, with one signal per non-null tag that has an exact match.
        // Tags without a match are skipped, and a repeated tag repeats the same signal.
        List<Signal> out = new ArrayList<>(tags.size());
        for (String tag : tags) {
            if (tag == null) {
                continue;
            }
            final Signal signal = getSignal(signals, tag, null);
            if (signal == null) {
                continue;
            }
            out.add(signal);
        }
        return out;
    }

    /**
     * The minimum increasing time step in the signal. For signals with constant
     * time step, {@code getGreatestTimeStep} == {@code getSmallestTimeStep}.
     *
     * @return the minimum increasing time step (i.e., between subsequent time
     * values), [ONE_MILLISECOND].
     */
    public long getSmallestTimeStep() {
        // Starts at Long.MAX_VALUE and keeps the smallest difference between neighbours; repeated
        // timestamps give 0.
        long out = Long.MAX_VALUE;
        for (int i = 1; i < NUMBER_OF_VALUES; i++) {
            out = StrictMath.min(out, TIME[i] - TIME[i - 1]);
        }
        return out;
    }

    /**
     * Extract a time-subrange of the signal.
     *
     * @param timeRange array[2] of start and end time [ONE_MILLISECOND], which
     * could be interpolated to.
     * @param methods the desired resampling/interpolation/extrapolation methods
     * to calculate new values. Because not specifying a method can lead to
     * errors, it is strongly recommended to pass all desired methods. If none,
     * linear interpolation and no extrapolation is assumed.
     * @return the time-subrange in a new Signal or {@code null} if the range is
     * out of the signal's time range.
     * @throws IllegalArgumentException for a time range not of length 2, or if
     * less than 2 values remain.
     */
    public Signal getSubRange(long[] timeRange, DSP.ResamplingMethod... methods) {
        // Only the last Extrapolate among the methods matters here; interpolation choices are
        // passed on unchanged to getValue.
        if (timeRange.length != 2) {
            throw new IllegalArgumentException("timeRange.length should be 2 for " + NAME);
        }
        DSP.Extrapolate extrapMethod = DSP.Extrapolate.NOT;
        for (DSP.ResamplingMethod method : methods) {
            if (method instanceof DSP.Extrapolate) {
                extrapMethod = (DSP.Extrapolate) method;
            }
        }
        final boolean doExtrap = !extrapMethod.equals(DSP.Extrapolate.NOT);
        // When the requested range lies entirely outside the data, the result is built from the
        // two range ends alone and carries no annotations.
        if (timeRange[1] < TIME[0] || timeRange[0] > TIME[NUMBER_OF_VALUES - 1]) {
            switch (extrapMethod) {
                // NEAREST relies on getValue, which returns the first or last value. For
                // sample-hold signals a range before the data gives NaN instead.
                case NEAREST:
                    return new Signal(timeRange, new double[]{getValue(timeRange[0], methods),
                        getValue(timeRange[1], methods)}, QUANTITY, UNIT, NAME, TAG).setSampleHold(sampleHold);
                case LINEAR:
                    // LINEAR extends the line through the first two samples for a range before the
                    // data, or through the last two for a range after it. Example: TIME {0, 10},
                    // VALUES {0, 5}, range {20, 30}: the slope is 0.5, so the values are {10, 15}.
                    final int[] idx = timeRange[1] < TIME[0] ? new int[]{0, 1}
                            : new int[]{NUMBER_OF_VALUES - 2, NUMBER_OF_VALUES - 1};
                    final double slope = (VALUES[idx[1]] - VALUES[idx[0]]) / (TIME[idx[1]] - TIME[idx[0]]);
                    final double[] values = {slope * (timeRange[0] - TIME[idx[0]]) + VALUES[idx[0]],
                        slope * (timeRange[1] - TIME[idx[0]]) + VALUES[idx[0]]};
                    return new Signal(timeRange, values, QUANTITY, UNIT, NAME, TAG).setSampleHold(sampleHold);
                // Without extrapolation, a range outside the data yields null, which the
                // collection variant drops.
                case NOT:
                    return null;
                default:
                    throw new AssertionError(extrapMethod + " extrapolation pending implementation for " + NAME);
            }
        }
        // For an exact hit binarySearch returns the index; for a miss it returns −(insertion
        // point) − 1. ins below is therefore the insertion point for misses and negative for hits.
        final int[] idx = {Arrays.binarySearch(TIME, timeRange[0]),
            Arrays.binarySearch(TIME, timeRange[1])};
        final int[] ins = {-idx[0] - 1, -idx[1] - 1};
        // interp marks a range end that falls strictly between samples. extrap marks an end beyond
        // the data when extrapolation is on. news tells whether an extra point is put first or
        // last.
        final boolean[] interp = {ins[0] > 0, ins[1] > 0 && ins[1] < NUMBER_OF_VALUES},
                extrap = {ins[0] == 0 && doExtrap, ins[1] == NUMBER_OF_VALUES && doExtrap},
                news = {interp[0] || extrap[0], interp[1] || extrap[1]};
        // After these two lines idx spans the existing samples inside the range. Example: TIME {0,
        // 10, 20, 30}, range {5, 25}: idx {−2, −4}, ins {1, 3}, idx becomes {1, 2}, nExist 2, and
        // both ends are added, giving times {5, 10, 20, 25}. With range {−5, 25} and no
        // extrapolation, no point is added at −5 and the result starts at 0.
        idx[0] = StrictMath.max(ins[0], idx[0]);
        idx[1] = StrictMath.max(ins[1] - 1, idx[1]);
        final int nExist = idx[1] - idx[0] + 1;
        final int startIdx = news[0] ? 1 : 0;
        final int n = nExist + startIdx + (news[1] ? 1 : 0);
        // Example of too few values: a range {10, 10} that hits an existing sample gives nExist 1
        // and adds no point, so n is 1.
        if (n < 2) {
            throw new IllegalArgumentException("Not enough values left for " + NAME);
        }
        final long[] time = new long[n];
        final double[] values = new double[n];
        System.arraycopy(TIME, idx[0], time, startIdx, nExist);
        System.arraycopy(VALUES, idx[0], values, startIdx, nExist);
        if (news[0]) {
            time[0] = timeRange[0];
            values[0] = getValue(timeRange[0], methods);
        }
        if (news[1]) {
            time[n - 1] = timeRange[1];
            values[n - 1] = getValue(timeRange[1], methods);
        }
        // The subrange keeps quantity, unit, name, tag and sample-hold. Annotations go through
        // addAnnotation, so those lying wholly outside the new limits are dropped.
        final Signal out = new Signal(time, values, QUANTITY, UNIT, NAME, TAG).setSampleHold(sampleHold);
        for (Annotation ann : ANNOTATIONS) {
            out.addAnnotation(ann);
        }
        return out;
    }

    /**
     * Extract a time-subrange of the signals.
     *
     * @param signals {@code Collection<Signal>} with all the signals to
     * interpolate.
     * @param timeRange array[2] of start and end time [ONE_MILLISECOND], which
     * could be interpolated to.
     * @param methods the desired resampling/interpolation/extrapolation methods
     * to calculate new values. Because not specifying a method can lead to
     * errors, it is strongly recommended to pass all desired methods. If none,
     * linear interpolation and no extrapolation is assumed.
     * @return an {@code ArrayList<Signal>} with all the signal subranges.
     */
    public static List<Signal> getSubRange(Collection<Signal> signals,
            long[] timeRange, DSP.ResamplingMethod... methods) {
        // A signal is left out when its subrange throws for lack of values, or is null because the
        // range misses its data and no extrapolation was asked for. The result can therefore be
        // shorter than the input.
        ArrayList<Signal> out = new ArrayList<>(signals.size());
        for (Signal signal : signals) {
            Signal subRange = null;
            try {
                subRange = signal.getSubRange(timeRange, methods);
            } catch (IllegalArgumentException e) {
                // signals without enough values in the range are left out
            }
            if (subRange != null) {
                out.add(subRange);
            }
        }
        return out;
    }

    /**
     * Limits of the values in the subrange, discarding infinity and NaN.
     *
     * @param timeRange start and end times.
     * @return array[2] with the signal's minimum and maximum value within the
     * time range.
     */
    public double[] getSubRangeFiniteValueLimits(long[] timeRange) {
        // Uses the same index trimming as getSubRange. The range ends are evaluated by getValue
        // with default methods, that is linear interpolation and NaN outside the data.
        final int[] idx = {Arrays.binarySearch(TIME, timeRange[0]),
            Arrays.binarySearch(TIME, timeRange[1])};
        final int[] ins = {-idx[0] - 1, -idx[1] - 1};
        idx[0] = StrictMath.max(ins[0], idx[0]);
        idx[1] = StrictMath.max(ins[1] - 1, idx[1]);
        final double[] values = {getValue(timeRange[0]), getValue(timeRange[1])};
        final double[] out = {StrictMath.min(values[0], values[1]),
            StrictMath.max(values[0], values[1])};
        // The two range-end values seed the limits. A non-finite end is replaced by the other end;
        // if that one is non-finite too, the loop below takes the first finite sample.
        if (!Double.isFinite(values[0])) {
            out[0] = values[1];
            out[1] = values[1];
        } else if (!Double.isFinite(values[1])) {
            out[0] = values[0];
            out[1] = values[0];
        }
        // The limits can therefore be interpolated end values rather than samples. Example: TIME
        // {0, 10, 20}, VALUES {1, 7, 3}, range {5, 15}: the ends give 4 and 5, the inner sample 7
        // raises the maximum, and the result is {4, 7}.
        for (int i = idx[0]; i <= idx[1]; i++) {
            if (Double.isFinite(VALUES[i])) {
                if (!Double.isFinite(out[0])) {
                    // first finite value
                    out[0] = VALUES[i];
                } else if (VALUES[i] < out[0]) {
                    out[0] = VALUES[i];
                }
                if (!Double.isFinite(out[1])) {
                    // first finite value
                    out[1] = VALUES[i];
                } else if (VALUES[i] > out[1]) {
                    out[1] = VALUES[i];
                }
            }
        }
        return out;
    }

    /**
     * Limits of the values in a time subrange.
     *
     * @param timeRange start and end times.
     * @return array[2] with the signal's minimum and maximum value within the
     * time range.
     */
    public double[] getSubRangeValueLimits(long[] timeRange) {
        // Same procedure as getSubRangeFiniteValueLimits, but only NaN is discarded, so infinite
        // samples or end values can become limits.
        final int[] idx = {Arrays.binarySearch(TIME, timeRange[0]),
            Arrays.binarySearch(TIME, timeRange[1])};
        final int[] ins = {-idx[0] - 1, -idx[1] - 1};
        idx[0] = StrictMath.max(ins[0], idx[0]);
        idx[1] = StrictMath.max(ins[1] - 1, idx[1]);
        final double[] values = {getValue(timeRange[0]), getValue(timeRange[1])};
        final double[] out = {StrictMath.min(values[0], values[1]),
            StrictMath.max(values[0], values[1])};
        // The two NaN checks are independent. When both ends are NaN, out stays NaN and the first
        // non-NaN sample inside the range seeds both limits.
        if (Double.isNaN(values[0])) {
            out[0] = values[1];
            out[1] = values[1];
        }
        if (Double.isNaN(values[1])) {
            out[0] = values[0];
            out[1] = values[0];
        }
        for (int i = idx[0]; i <= idx[1]; i++) {
            if (!Double.isNaN(VALUES[i])) {
                if (Double.isNaN(out[0])) {
                    // first non-NaN value
                    out[0] = VALUES[i];
                } else if (VALUES[i] < out[0]) {
                    out[0] = VALUES[i];
                }
                if (Double.isNaN(out[1])) {
                    // first non-NaN value
                    out[1] = VALUES[i];
                } else if (VALUES[i] > out[1]) {
                    out[1] = VALUES[i];
                }
            }
        }
        return out;
    }

    /**
     * Resample (interpolate/extrapolate) the signal to the requested range.
     *
     * @param timeRange array[2] of start and end time [ONE_MILLISECOND], which
     * could be interpolated to.
     * @param methods the desired resampling/interpolation/extrapolation methods
     * to calculate new values. Because not specifying a method can lead to
     * errors, it is strongly recommended to pass all desired methods. If none,
     * linear interpolation and no extrapolation is assumed.
     * @return an array of values for the range.
     * @throws IllegalArgumentException for a time range not of length 2.
     */
    public double[] getSubRangeValues(long[] timeRange, DSP.ResamplingMethod... methods) {
        // Mirrors getSubRange but returns values only, and has no check for at least two values. A
        // zero-length range on an existing sample gives one value, and a range outside the data
        // without extrapolation gives null.
        if (timeRange.length != 2) {
            throw new IllegalArgumentException("timeRange.length should be 2 for " + NAME);
        }
        DSP.Extrapolate extrapMethod = DSP.Extrapolate.NOT;
        for (DSP.ResamplingMethod method : methods) {
            if (method instanceof DSP.Extrapolate) {
                extrapMethod = (DSP.Extrapolate) method;
            }
        }
        final boolean doExtrap = !extrapMethod.equals(DSP.Extrapolate.NOT);
        if (timeRange[1] < TIME[0] || timeRange[0] > TIME[NUMBER_OF_VALUES - 1]) {
            switch (extrapMethod) {
                case NEAREST:
                    return new double[]{getValue(timeRange[0], methods), getValue(timeRange[1], methods)};
                case LINEAR:
                    final int[] idx = timeRange[1] < TIME[0] ? new int[]{0, 1}
                            : new int[]{NUMBER_OF_VALUES - 2, NUMBER_OF_VALUES - 1};
                    final double slope = (VALUES[idx[1]] - VALUES[idx[0]]) / (TIME[idx[1]] - TIME[idx[0]]);
                    return new double[]{slope * (timeRange[0] - TIME[idx[0]]) + VALUES[idx[0]],
                        slope * (timeRange[1] - TIME[idx[0]]) + VALUES[idx[0]]};
                case NOT:
                    return null;
                default:
                    throw new AssertionError(extrapMethod + " extrapolation pending implementation for " + NAME);
            }
        }
        final int[] idx = {Arrays.binarySearch(TIME, timeRange[0]),
            Arrays.binarySearch(TIME, timeRange[1])};
        final int[] ins = {-idx[0] - 1, -idx[1] - 1};
        final boolean[] interp = {ins[0] > 0, ins[1] > 0 && ins[1] < NUMBER_OF_VALUES},
                extrap = {ins[0] == 0 && doExtrap, ins[1] == NUMBER_OF_VALUES && doExtrap},
                news = {interp[0] || extrap[0], interp[1] || extrap[1]};
        idx[0] = StrictMath.max(ins[0], idx[0]);
        idx[1] = StrictMath.max(ins[1] - 1, idx[1]);
        final int nExist = idx[1] - idx[0] + 1;
        final int startIdx = news[0] ? 1 : 0;
        // The array layout matches getSubRange: an optional interpolated start, then the existing
        // samples, then an optional interpolated end.
        final int n = nExist + startIdx + (news[1] ? 1 : 0);
        final double[] out = new double[n];
        System.arraycopy(VALUES, idx[0], out, startIdx, nExist);
        if (news[0]) {
            out[0] = getValue(timeRange[0], methods);
        }
        if (news[1]) {
            out[n - 1] = getValue(timeRange[1], methods);
        }
        return out;
    }

    /**
     * Get the identifier of this signal as defined in the data source.
     *
     * @return like "32-FI-101-PV.OUT.F_CV".
     */
    public String getTag() {
        return TAG;
    }

    /**
     * Get copy of time array.
     *
     * @return time array in UTC milliseconds.
     */
    public long[] getTime() {
        // The clone keeps callers from changing TIME, which TIME_LIMITS, the cached hash and the
        // binary searches all depend on.
        return TIME.clone();
    }

    /**
     * Get time at index.
     *
     * @param index must be in valid range ({@code >= 0} && {@code <
     * NUMBER_OF_VALUES} ).
     * @return time in UTC milliseconds.
     */
    public long getTime(int index) {
        // Bounds are checked here so an invalid index raises IllegalArgumentException instead of
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= NUMBER_OF_VALUES) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        return TIME[index];
    }

    /**
     * The minimum and maximum time steps between increasing time values.
     *
     * @return {minimum, maximum} time steps in ms (equal for constant time
     * step).
     */
    public long[] getTimeGapLimits() {
        // One pass yields both getSmallestTimeStep and getGreatestTimeStep.
        long[] out = {Long.MAX_VALUE, 0};
        for (int i = 1; i < TIME.length; i++) {
            long dt = TIME[i] - TIME[i - 1];
            out[0] = StrictMath.min(dt, out[0]);
            out[1] = StrictMath.max(dt, out[1]);
        }
        return out;
    }

    /**
     * Get copy of time limits as [start, stop].
     *
     * @return time range in UTC milliseconds.
     */
    public long[] getTimeLimits() {
        // Returns a clone, which getCommonTimeRange and getUnionTimeRange then modify in place.
        return TIME_LIMITS.clone();
    }

    /**
     * The time step (in cases with constant time step).
     *
     * @return time step in ms, or zero for variable time step.
     */
    public long getTimeStep() {
        // TIME[1] always exists, because construction requires at least two values.
        return hasConstantTimeStep() ? TIME[1] - TIME[0] : 0l;
    }

    @Override
    public String getToolTipHTML() {
        // Fills an HTML table for the ToolTip interface. An empty tag or name shows as an escaped
        // "<empty>", and names longer than 50 characters are cut to 50 plus "...". %tc formats the
        // limit milliseconds as dates, and the step row shows either one constant step or the
        // smallest and greatest step.
        return String.format("<html>"
                + "<table>%n"
                + "<tr><td>Tag</td><td><code>%s</code></td></tr>%n"
                + "<tr><td>Description</td><td><code>%s</code></td></tr>%n"
                + "<tr><td>Quantity</td><td><code>%s</code></td></tr>%n"
                + "<tr><td>Units</td><td><code>%s</code></td></tr>%n"
                + "<tr><td>Sample-hold</td><td><code>%s</code></td></tr>%n"
                + "<tr><td>Start time</td><td><code>%tc</code></td></tr>%n"
                + "<tr><td>End time</td><td><code>%tc</code></td></tr>%n"
                + "<tr><td>Time step</td><td><code>%s</code></td></tr>%n"
                + "<tr><td>Number of values</td><td><code>%,d</code></td></tr>%n"
                + "<tr><td>Values range</td><td><code>%s to %s</code></td></tr>%n"
                + "<tr><td>Number of annotations</td><td><code>%,d</code></td></tr>%n"
                + "</table>"
                + "</html>",
                TAG.isEmpty() ? "&lt;empty&gt;" : TAG,
                NAME.isEmpty() ? "&lt;empty&gt;" : NAME.length() > 50 ? NAME.substring(0, 50) + "..." : NAME,
                QUANTITY.equals(Quantity.OTHER) ? "&lt;unknown&gt;" : QUANTITY.toString(),
                UNIT.LABEL,
                sampleHold ? "yes" : "no",
                TIME_LIMITS[0],
                TIME_LIMITS[1],
                hasConstantTimeStep() ? "constant " + Skin.getDuration(Skin.DurationFormat.MILLI_SECONDS, getTimeStep())
                : "from " + Skin.getDuration(Skin.DurationFormat.MILLI_SECONDS, getSmallestTimeStep()) + " to "
                + Skin.getDuration(Skin.DurationFormat.MILLI_SECONDS, getGreatestTimeStep()),
                NUMBER_OF_VALUES,
                Skin.format(valueLimits[0]),
                Skin.format(valueLimits[1]),
                ANNOTATIONS.size());
    }

    /**
     * Works in two passes: first it counts all values, then it copies every signal's TIME, in
     * iteration order, into one array handed to Num.unique. Entries are read directly, so nulls
     * are not allowed.
     */
    public static long[] getUnionTime(Collection<Signal> signals) {
        int n = 0;
        for (Signal signal : signals) {
            n += signal.NUMBER_OF_VALUES;
        }
        int idx = 0;
        long[] out = new long[n];
        for (Signal signal : signals) {
            System.arraycopy(signal.TIME, 0, out, idx, signal.NUMBER_OF_VALUES);
            idx += signal.NUMBER_OF_VALUES;
        }
        return Num.unique(out);
    }

    /**
     * Get the union time range between signals.
     *
     * @param signals
     * @return array[2] of minimum and maximum union time.
     * @throws IllegalArgumentException if there's no union time range.
     */
    public static long[] getUnionTimeRange(Collection<Signal> signals) {
        // Widens to the earliest start and the latest end over the non-null signals; unlike
        // getCommonTimeRange, the signals are not merged first. It throws when there is no signal,
        // or when the union has zero length, as for a single signal whose times are all equal.
        long[] out = null;
        for (Signal signal : signals) {
            if (signal == null) {
                continue;
            }
            final long[] timeLims = signal.getTimeLimits();
            if (out == null) {
                out = timeLims;
            } else {
                out[0] = StrictMath.min(timeLims[0], out[0]);
                out[1] = StrictMath.max(timeLims[1], out[1]);
            }
        }
        if (out == null || out[0] >= out[1]) {
            throw new IllegalArgumentException("There's no union time range.");
        }
        return out;
    }

    /**
     * The unit of the values.
     *
     * @return like {@code bar(g)} or {@code kg/s}.
     */
    public Unit getUnit() {
        return UNIT;
    }

    /**
     * The possible units.
     *
     * @return all the implemented {@link Unit}s.
     */
    public static Unit[] getUnits() {
        return Unit.values();
    }

    /**
     * Get value at index.
     *
     * @param index must be in valid range ({@code >= 0} && {@code <
     * NUMBER_OF_VALUES} ).
     * @return value in unit of signal.
     */
    public double getValue(int index) {
        // Same explicit bounds check as getTime(int).
        if (index < 0 || index >= NUMBER_OF_VALUES) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        return VALUES[index];
    }

    /**
     * Get value as function of time.
     * <p>
     * Resampling methods are up to the client.</p>
     *
     * @param time
     * @param methods the desired resampling/interpolation/extrapolation methods
     * to calculate new values. Because not specifying a method can lead to
     * errors, it is strongly recommended to pass all desired methods. If none,
     * linear interpolation and no extrapolation is assumed.
     * @return the signal's value at time, or NaN.
     */
    public double getValue(long time, DSP.ResamplingMethod... methods) {
        // The defaults are linear interpolation and no extrapolation. When several methods of one
        // kind are passed, the last one wins.
        DSP.Interpolate interp = DSP.Interpolate.LINEAR;
        DSP.Extrapolate extrap = DSP.Extrapolate.NOT;
        for (DSP.ResamplingMethod method : methods) {
            if (method instanceof DSP.Interpolate) {
                interp = (DSP.Interpolate) method;
            } else if (method instanceof DSP.Extrapolate) {
                extrap = (DSP.Extrapolate) method;
            }
        }
        if (time < TIME_LIMITS[0]) {
            // A sample-hold signal has no recorded value before its first time, so it yields NaN
            // whatever extrapolation is asked for.
            if (sampleHold) {
                return Double.NaN;
            }
            switch (extrap) {
                case LINEAR:
                    // idx[2] is a write cursor: the first finite sample goes to idx[0], the second
                    // to idx[1], and then the loop stops, so leading NaN or infinite samples do
                    // not enter the line. Example: TIME {0, 10, 20}, VALUES {NaN, 2, 4}, time −10:
                    // idx is {1, 2} and the result is 2 + (2 / 10) × (−20) = −2.
                    int[] idx = {0, 0, 0};
                    for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                        if (Double.isNaN(VALUES[i]) || Double.isInfinite(VALUES[i])) {
                            continue;
                        }
                        idx[idx[2]] = i;
                        if (idx[2] == 0) {
                            idx[2]++;
                        } else {
                            break;
                        }
                    }
                    return VALUES[idx[0]] + (VALUES[idx[1]] - VALUES[idx[0]])
                            / (TIME[idx[1]] - TIME[idx[0]]) * (time - TIME[idx[0]]);
                // NEAREST returns VALUES[0] as stored, even if it is NaN.
                case NEAREST:
                    return VALUES[0];
                case NOT:
                    return Double.NaN;
                default:
                    throw new AssertionError("Extrapolation method not supported: " + extrap);
            }
        } else if (time > TIME_LIMITS[1]) {
            // Past the last time, a sample-hold signal keeps its last value.
            if (sampleHold) {
                return VALUES[NUMBER_OF_VALUES - 1];
            }
            switch (extrap) {
                case LINEAR:
                    // Mirror of the case above, scanning backwards. The cursor starts at 1, so the
                    // last finite sample fills idx[1] and the one before it fills idx[0]. Example:
                    // TIME {0, 10, 20}, VALUES {1, 3, NaN}, time 30: idx is {0, 1} and the result
                    // is 1 + (2 / 10) × 30 = 7.
                    int[] idx = {0, 0, 1};
                    for (int i = NUMBER_OF_VALUES - 1; i >= 0; i--) {
                        if (Double.isNaN(VALUES[i]) || Double.isInfinite(VALUES[i])) {
                            continue;
                        }
                        idx[idx[2]] = i;
                        if (idx[2] == 1) {
                            idx[2]--;
                        } else {
                            break;
                        }
                    }
                    return VALUES[idx[0]] + (VALUES[idx[1]] - VALUES[idx[0]])
                            / (TIME[idx[1]] - TIME[idx[0]]) * (time - TIME[idx[0]]);
                case NEAREST:
                    return VALUES[NUMBER_OF_VALUES - 1];
                case NOT:
                    return Double.NaN;
                default:
                    throw new AssertionError("Extrapolation method not supported: " + extrap);
            }
        }
        // An exact timestamp returns its own sample under every method, sample-hold included. With
        // repeated timestamps, binarySearch may land on any one of them.
        final int idx = Arrays.binarySearch(TIME, time);
        if (idx >= 0) {
            return VALUES[idx];
        }
        // For a miss inside the limits, ins[0] is the sample before and ins[1] the sample after;
        // both are valid indices because the out-of-range cases returned above.
        final int[] ins = {-idx - 2, -idx - 1};
        if (sampleHold) {
            return VALUES[ins[0]];
        }
        switch (interp) {
            // A point exactly halfway goes to the later sample because the comparison is strict:
            // with TIME {0, 10}, time 5 returns VALUES[1].
            case NEAREST:
                return time - TIME[ins[0]] < TIME[ins[1]] - time ? VALUES[ins[0]] : VALUES[ins[1]];
            // Example: TIME {0, 10}, VALUES {2, 6}, time 5 gives 2 + 4 × 5 / 10 = 4.
            case LINEAR:
                return VALUES[ins[0]] + (VALUES[ins[1]] - VALUES[ins[0]]) * (time - TIME[ins[0]]) / (TIME[ins[1]] - TIME[ins[0]]);
            // The weight c follows half a cosine from 0 to 1, so the curve is flat at both
            // samples. With TIME {0, 10}, VALUES {2, 6} and time 2, c = (1 − cos 0.2π) / 2 ≈
            // 0.095, giving about 2.38 where linear interpolation gives 2.8.
            case COSINE:
                final double c = (1d - StrictMath.cos(StrictMath.PI
                        * (time - TIME[ins[0]]) / (TIME[ins[1]] - TIME[ins[0]]))) / 2d;
                return VALUES[ins[0]] * (1d - c) + VALUES[ins[1]] * c;
            default:
                throw new AssertionError("Interpolation method not supported: " + interp);
        }
    }

    /**
     * Limits of the values.
     *
     * @return array[2] with minimum and maximum values.
     */
    public double[] getValueLimits() {
        // Clone of the cached limits; updateValueLimits sets them to NaN when every value is NaN.
        return valueLimits.clone();
    }

    /**
     * Return indices of value limits.
     *
     * @return array[2] with indices of minimum and maximum values
     */
    public int[] getValueLimitsIndices() {
        return valueLimitsIndices.clone();
    }

    /**
     * Return time limits corresponding to min/max values.
     *
     * @return array[2] with time of minimum and maximum values
     */
    public long[] getValueLimitsTimes() {
        return valueLimitsTimes.clone();
    }

    /**
     * Copy of values.
     *
     * @return values array.
     */
    public double[] getValues() {
        return VALUES.clone();
    }

    /**
     * Has <code>Quantity</code> for the values and a compatible unit.
     *
     * @param quantity
     * @param unit
     * @return {@code true} if it is a compatible unit.
     */
    public boolean has(Quantity quantity, Unit unit) {
        // Requires exactly this quantity and this unit, unlike canConvert, which accepts any unit
        // that lists the quantity.
        return QUANTITY.equals(quantity) && UNIT.equals(unit);
    }

    /**
     * Check if time step has already been identified as remaining constant.
     *
     * @return {@code true} for constant time step.
     */
    public boolean hasConstantTimeStep() {
        return constantTimeStep;
    }

    /**
     * Check if signal is comparable with another signal meaning that they
     * both possess the same time vector.
     *
     * @param signal
     * @return {@code true} if both signals are comparable.
     */
    public boolean hasEqualTime(Signal signal) {
        // Compares every timestamp in order; a null argument gives false.
        return signal != null && Arrays.equals(TIME, signal.TIME);
    }

    /**
     * Check if signals are comparable within themselves meaning that they
     * possess all the same time vector.
     *
     * @param signals
     * @return {@code true} if all signals are mutually comparable.
     */
    public static boolean hasEqualTime(Collection<Signal> signals) {
        // Each signal is compared with the first one taken as reference. Empty and single-element
        // collections give true. Leading nulls leave the reference unset and are passed over,
        // while a null after the reference makes the result false.
        Signal signal0 = null;
        for (Signal signal : signals) {
            if (signal0 == null) {
                signal0 = signal;
            } else if (!signal0.hasEqualTime(signal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Has infinity values.
     *
     * @return {@code true} between the values.
     */
    public boolean hasInfinite() {
        // Stops at the first infinite value; NaN does not count as infinite.
        for (double value : VALUES) {
            if (Double.isInfinite(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Has NaN values.
     *
     * @return {@code true} between the values.
     */
    public boolean hasNaN() {
        for (double value : VALUES) {
            if (Double.isNaN(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Look for a signal with the specified tag.
     *
     * @param signals signals to search in.
     * @param tag signal tag to search for.
     * @return {@code true} if there's a signal with the specified tag.
     * @throws IllegalArgumentException for {@code null} arguments.
     */
    public static boolean hasSignalWithTag(Collection<Signal> signals,
            String tag) {
        // Exact, case-sensitive comparison that skips null entries; a null collection or tag
        // throws instead of returning false.
        if (tag == null || signals == null) {
            throw new IllegalArgumentException("signals or tag can't be null");
        }
        for (Signal signal : signals) {
            if (signal == null || signal.TAG == null) {
                continue;
            }
            if (signal.TAG.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A stored 0 is read as not computed, so a signal whose real hash is 0 recomputes it on
        // every call.
        if (hash != 0) {
            return hash;
        }
        // Combines quantity, unit, sample-hold, the full time and value arrays, name and tag with
        // the factor 53. Annotations are left out, and equals inherits that.
        int out = 7;
        out = 53 * out + (QUANTITY != null ? QUANTITY.hashCode() : 0);
        out = 53 * out + (UNIT != null ? UNIT.hashCode() : 0);
        out = 53 * out + (sampleHold ? 1 : 0);
        out = 53 * out + Arrays.hashCode(TIME);
        out = 53 * out + Arrays.hashCode(VALUES);
        out = 53 * out + (NAME != null ? NAME.hashCode() : 0);
        out = 53 * out + (TAG != null ? TAG.hashCode() : 0);
        this.hash = out;
        return out;
    }

    /**
     * Check if a signal has logical values, meaning either 0 or 1, but nothing
     * in between.
     *
     * @return {@code true} for logical signals.
     * @see #isSampleHold()
     */
    @Deprecated
    public boolean isLogical() {
        // Only forwards to isSampleHold; the values are not checked for being 0 or 1.
        return isSampleHold();
    }

    /**
     * Check if signal has same name and tag.
     *
     * @param signal
     * @return {@code true} if it is possible to merge signal.
     */
    public boolean isMergeable(Signal signal) {
        // Compares name and tag only. Quantity, unit and time are not checked, and merge does not
        // convert units.
        return NAME.equals(signal.NAME) && TAG.equals(signal.TAG);
    }

    /**
     * Check if a signal is sampled-held, i.e., never interpolates, instead
     * taking the most recent recorded value.
     *
     * @return {@code true} for sample-hold signals.
     */
    public boolean isSampleHold() {
        return sampleHold;
    }

    /**
     * Read signals from disk.
     *
     * @param file to load the signal(s) from.
     * @param progressBars to show loading progress.
     * @return list of the signals available in the file.
     * @throws java.io.FileNotFoundException if the file is not found.
     * @throws java.io.IOException for decoding errors.
     */
    public static synchronized List<Signal> load(File file,
            JProgressBar... progressBars) throws FileNotFoundException, IOException {
        // Uses an empty skip set, so every signal in the file is read.
        return load(file, Collections.EMPTY_SET, progressBars);
    }

    /**
     * Read signals from disk.
     *
     * @param file to load the signal(s) from.
     * @param skip signals at specified indices.
     * @param progressBars to show loading progress.
     * @return list of the signals available in the file.
     * @throws java.io.FileNotFoundException if the file is not found.
     * @throws java.io.IOException for decoding errors.
     */
    static synchronized List<Signal> load(File file, Collection<Integer> skip,
            JProgressBar... progressBars) throws FileNotFoundException, IOException {
        // The existence and empty-file checks come first. The extension is not consulted: every
        // file goes to loadASZ, which picks the layout from the content. Being static
        // synchronized, this shares the class lock with the five-argument store, so a load and
        // that store do not run at the same time.
        if (!file.exists()) {
            throw new FileNotFoundException("Can't find: " + file);
        }
        if (file.length() == 0) {
            throw new IOException("Empty file: " + file);
        }
        // skip holds positions in the file's signal order, as counted by the loop in loadASZ.
        return loadASZ(file, skip, progressBars);
    }

    private static List<Signal> loadASZ(File file, Collection<Integer> skip,
            JProgressBar... progressBars) throws FileNotFoundException, IOException {
        // Reading chain: file, gzip decompression, buffering, then DataInputStream for big-endian
        // primitives, the same byte order the writers' ByteBuffers use by default.
        try (InputStream fis = new FileInputStream(file);
                InputStream zis = new GZIPInputStream(fis, SignalMeta.BUFFER_SIZE);
                InputStream bis = new BufferedInputStream(zis, SignalMeta.BUFFER_SIZE);
                DataInputStream stream = new DataInputStream(bis)) {
            final SignalMeta.Header header;
            // Header parsing decides the layout. An IOException is logged and gives an empty list;
            // an IllegalArgumentException hands the file to loadBinary, which reads the layout
            // without a header.
            try {
                header = new SignalMeta.Header(file, stream);
            } catch (IOException exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                stream.close();
                return Collections.EMPTY_LIST;
            } catch (IllegalArgumentException exception) {
                LOGGER.log(Level.WARNING, exception.getLocalizedMessage()
                        + " Falling-back to old binary file format.", exception);
                stream.close();
                return loadBinary(file, progressBars);
            }
            // When fewer metas were parsed than signals declared, the whole file goes to
            // loadASZ_14dot10, which reopens it from the start.
            if (header.METAS.size() < header.NUMBER_OF_SIGNALS) {
                stream.close();
                return loadASZ_14dot10(file, progressBars);
            }
            List<Signal> out = new ArrayList<>();
            for (int i = 0; i < header.METAS.size(); i++) {
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setValue(i);
                }
                final SignalMeta meta = header.METAS.get(i);
                // Skipped signals are passed over by byte count, so meta.numberOfBytes must cover
                // the time deltas, values and annotations for the stream to stay in step.
                if (skip.contains(i)) {
                    // skip the bytes of this signal
                    stream.skipBytes(meta.numberOfBytes);
                    continue;
                }
                final long[] time;
                // For a constant step only the limits are stored, and dt is rebuilt by integer
                // division: limits 0..3000 with four values give 1000. The constructor then
                // expands the compact {t0, t0 + dt} form.
                if (meta.hasConstantTimeStep()) {
                    final long dt = (meta.TIME_RANGE[1] - meta.TIME_RANGE[0])
                            / (meta.NUMBER_OF_VALUES - 1);
                    time = new long[]{meta.TIME_RANGE[0], meta.TIME_RANGE[0] + dt};
                } else {
                    // Otherwise the first time comes from the header, and each following time adds
                    // a signed delta of TIME_PRECISION bytes: start 1000 with deltas 10 and 10
                    // gives 1000, 1010, 1020.
                    time = new long[meta.NUMBER_OF_VALUES];
                    time[0] = meta.TIME_RANGE[0];
                    switch (meta.TIME_PRECISION) {
                        case 1:
                            for (int j = 1; j < meta.NUMBER_OF_VALUES; j++) {
                                time[j] = time[j - 1] + stream.readByte();
                            }
                            break;
                        case 2:
                            for (int j = 1; j < meta.NUMBER_OF_VALUES; j++) {
                                time[j] = time[j - 1] + stream.readShort();
                            }
                            break;
                        case 4:
                            for (int j = 1; j < meta.NUMBER_OF_VALUES; j++) {
                                time[j] = time[j - 1] + stream.readInt();
                            }
                            break;
                        case 8:
                            for (int j = 1; j < meta.NUMBER_OF_VALUES; j++) {
                                time[j] = time[j - 1] + stream.readLong();
                            }
                            break;
                        default:
                            throw new AssertionError("Unsupported time precision: "
                                    + meta.TIME_PRECISION);
                    }
                }
                final double[] values = new double[meta.NUMBER_OF_VALUES];
                // Widths 1 and 2 are read as signed integers, matching the clamped and rounded
                // integers storeASZ writes for them; widths 4 and 8 are float and double.
                switch (meta.VALUES_PRECISION) {
                    case 1:
                        for (int j = 0; j < meta.NUMBER_OF_VALUES; j++) {
                            values[j] = stream.readByte();
                        }
                        break;
                    case 2:
                        for (int j = 0; j < meta.NUMBER_OF_VALUES; j++) {
                            values[j] = stream.readShort();
                        }
                        break;
                    case 4:
                        for (int j = 0; j < meta.NUMBER_OF_VALUES; j++) {
                            values[j] = stream.readFloat();
                        }
                        break;
                    case 8:
                        for (int j = 0; j < meta.NUMBER_OF_VALUES; j++) {
                            values[j] = stream.readDouble();
                        }
                        break;
                    default:
                        throw new AssertionError("Unsupported values precision: "
                                + meta.VALUES_PRECISION);
                }
                // The constructor checks time and values again. Annotations are appended directly,
                // so addAnnotation's range and duplicate checks do not apply to loaded
                // annotations.
                Signal signal = new Signal(time, values, meta.QUANTITY, meta.UNITS,
                        meta.NAME, meta.TAG);
                // The flag comes from the meta and is set after construction; setSampleHold clears
                // the hash when it changes the flag.
                signal.setSampleHold(meta.isSampleHold());
                for (int j = 0; j < meta.NUMBER_OF_ANNOTATIONS; j++) {
                    signal.ANNOTATIONS.add(Annotation.read(stream));
                }
                out.add(signal);
            }
            stream.close();
            return out;
        } catch (EOFException exception) {
            // A file that ends early is logged as a warning and gives an empty list, dropping the
            // signals already read.
            LOGGER.log(Level.WARNING, exception.getLocalizedMessage(), exception);
            return Collections.EMPTY_LIST;
        }
    }

    private static List<Signal> loadASZ_14dot10(File file,
            JProgressBar... progressBars) throws FileNotFoundException, IOException {
        // Reopens the file from its first byte. The layout read here starts with MAGIC, a release
        // string and a separator byte before the signal count.
        DataInputStream stream = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(
                                        new FileInputStream(file),
                                        SignalMeta.BUFFER_SIZE),
                        SignalMeta.BUFFER_SIZE));
        for (int i = 0; i < MAGIC.length; i++) {
            if (stream.readByte() != MAGIC[i]) {
                stream.close();
                return loadBinary(file, progressBars);
            }
        }
        // The release field is as wide as RELEASE, five characters, and is parsed as a float, so
        // "14.10" compares as 14.1.
        byte[] rel = new byte[RELEASE.length()];
        for (int i = 0; i < rel.length; i++) {
            rel[i] = stream.readByte();
        }
        final String releaseString = new String(rel);
        final float release = Float.parseFloat(releaseString);
        final float thisRelease = Float.parseFloat(RELEASE);
        // A newer release is only logged, and reading goes on with the rules below.
        if (release > thisRelease) {
            LOGGER.log(Level.WARNING, String.format("Annotated signal file format (%s) newer than library (%s), but let''s give it a try.",
                    releaseString, RELEASE));
        }
        // Skips the separator byte that storeASZ_14dot10 writes after the release.
        stream.skipBytes(1);
        try {
            // The whole read sits inside the try, so a file that ends early gives an empty list
            // instead of the signals read so far.
            final int signalCount = stream.readInt();
            List<Signal> out = new ArrayList<>(signalCount);
            for (JProgressBar progressBar : progressBars) {
                progressBar.setMinimum(0);
                progressBar.setMaximum(signalCount);
            }
            for (int i = 0; i < signalCount; i++) {
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setValue(i);
                }
                // read signal
                final String name = stream.readUTF();
                final String tag = stream.readUTF();
                // Quantity and unit are stored by enum name. "bar" maps to barG, and any other
                // name Unit does not declare makes Unit.valueOf throw IllegalArgumentException.
                final Quantity quantity = Quantity.valueOf(stream.readUTF());
                final String unitCandidate = stream.readUTF();
                final Unit unit;
                if ("bar".equals(unitCandidate)) {
                    unit = Unit.barG;
                } else {
                    unit = Unit.valueOf(unitCandidate);
                }
                final boolean constantTimeStep = stream.readBoolean();
                final int valueCount = stream.readInt();
                final double[] values = new double[valueCount];
                final long[] time;
                // A constant step stores only the first two times, which reach the constructor in
                // its compact form.
                if (constantTimeStep) {
                    time = new long[]{stream.readLong(), stream.readLong()};
                } else {
                    time = new long[valueCount];
                    // Releases below 14.09 store every time as a full long. Later ones store a
                    // width byte, then the first time, then deltas of that width; width 8 goes
                    // through the default branch.
                    if (release < 14.09f) {
                        for (int j = 0; j < valueCount; j++) {
                            time[j] = stream.readLong();
                        }
                    } else {
                        // read type
                        final byte timeType = stream.readByte();
                        // The first time is stored in full so the deltas that follow have a start
                        // to add to.
                        time[0] = stream.readLong();
                        // read values
                        switch (Precision.getInteger(timeType)) {
                            case BYTE:
                                for (int j = 1; j < valueCount; j++) {
                                    time[j] = time[j - 1] + stream.readByte();
                                }
                                break;
                            case SHORT:
                                for (int j = 1; j < valueCount; j++) {
                                    time[j] = time[j - 1] + stream.readShort();
                                }
                                break;
                            case INT:
                                for (int j = 1; j < valueCount; j++) {
                                    time[j] = time[j - 1] + stream.readInt();
                                }
                                break;
                            default:
                                for (int j = 1; j < valueCount; j++) {
                                    time[j] = time[j - 1] + stream.readLong();
                                }
                        }
                    }
                }

                // Releases below 14.09 store doubles without a width byte. Otherwise width 4
                // selects floats, and widths 1, 2 and 8 read doubles, which matches
                // storeASZ_14dot10 writing doubles for BYTE, SHORT and DOUBLE.
                final Precision precision = release < 14.09f
                        ? Precision.DOUBLE : Precision.getFloat(stream.readByte());
                switch (precision) {
                    case FLOAT:
                        for (int j = 0; j < valueCount; j++) {
                            values[j] = stream.readFloat();
                        }
                        break;
                    default:
                        for (int j = 0; j < valueCount; j++) {
                            values[j] = stream.readDouble();
                        }
                }

                // This layout carries no sample-hold flag, so loaded signals keep the default
                // false.
                final Signal signal = new Signal(time, values, quantity, unit, name, tag);
                final int annCount = stream.readInt();
                for (int j = 0; j < annCount; j++) {
                    // Annotations of release 14.05 and below use read_14dot05, later ones
                    // read_14dot10. The float release is widened to double for this comparison.
                    if (release < 14.055) {
                        signal.ANNOTATIONS.add(Annotation.read_14dot05(stream));
                    } else {
                        signal.ANNOTATIONS.add(Annotation.read_14dot10(stream));
                    }
                }
                out.add(signal);
            }
            stream.close();
            return out;
        } catch (EOFException exception) {
            LOGGER.log(Level.WARNING, exception.getLocalizedMessage(), exception);
            return Collections.EMPTY_LIST;
        }
    }

    private static List<Signal> loadBinary(File file, JProgressBar... progressBars) throws FileNotFoundException, IOException {
        // buffered input stream
        FileInputStream fileStream = new FileInputStream(file);
        // Layout read here: the signal count, then for each signal its name, tag, quantity and
        // unit names, the constant-step flag, the value count, the times as two longs or one long
        // per value, and one double per value. There are no annotations and no sample-hold flag.
        BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
        GZIPInputStream gzipStream = new GZIPInputStream(bufferedStream);
        DataInputStream dataStream = new DataInputStream(new BufferedInputStream(gzipStream));
        try {
            // read number of signals in this file
            final int signalCount = dataStream.readInt();
            // create container for results
            List<Signal> out = new ArrayList<>(signalCount);
            for (JProgressBar progressBar : progressBars) {
                progressBar.setMinimum(0);
                progressBar.setMaximum(signalCount);
            }
            // loop through signals
            for (int i = 0; i < signalCount; i++) {
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setValue(i);
                }
                final String name = dataStream.readUTF(),
                        tag = dataStream.readUTF();
                final Quantity quantity = Quantity.valueOf(dataStream.readUTF());
                final String unitCandidate = dataStream.readUTF();
                final Unit unit;
                if ("bar".equals(unitCandidate)) {
                    unit = Unit.barG;
                } else {
                    unit = Unit.valueOf(unitCandidate);
                }
                final boolean constantTimeStep = dataStream.readBoolean();
                final int valueCount = dataStream.readInt();
                final double[] values = new double[valueCount];
                final long[] time;
                if (constantTimeStep) {
                    time = new long[]{dataStream.readLong(), dataStream.readLong()};
                } else {
                    time = new long[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        time[j] = dataStream.readLong();
                    }
                }
                for (int j = 0; j < valueCount; j++) {
                    values[j] = dataStream.readDouble();
                }
                out.add(new Signal(time, values, quantity, unit, name, tag));
            }
            dataStream.close();
            gzipStream.close();
            bufferedStream.close();
            fileStream.close();
            return out;
        } catch (EOFException exception) {
            // Main.debugMsg receives the exception, and an empty list replaces any signals already
            // read.
            Main.debugMsg(exception);
            // returns empty array
            return new ArrayList<>(0);
        }
    }

    /**
     * This signal represented as XML element.
     *
     * @param document to create the element.
     * @return XML representation of the signal.
     */
    public Element makeElement(Document document) {
        // Attributes hold the name, the value count, the tag, and the quantity and unit by enum
        // name rather than label. Sample-hold and annotations are not written.
        final Element out = document.createElementNS("http://signals.example/ns/2009/lib", "signal");
        out.setAttribute("name", NAME);
        out.setAttribute("number-of-values", Integer.toString(NUMBER_OF_VALUES));
        out.setAttribute("quantity", QUANTITY.name());
        out.setAttribute("tag", TAG);
        out.setAttribute("unit", UNIT.name());
        // Times and values go into separate child elements, one number per line with each line
        // ending in a newline, so line i of both lists belongs together.
        StringBuilder timeBuilder = new StringBuilder(),
                valuesBuilder = new StringBuilder();
        for (long thisTime : getTime()) {
            timeBuilder.append(thisTime);
            timeBuilder.append("\n");
        }
        for (double thisValue : getValues()) {
            valuesBuilder.append(thisValue);
            valuesBuilder.append("\n");
        }
        Element timeElement = document.createElementNS("http://signals.example/ns/2009/lib", "time");
        timeElement.setTextContent(timeBuilder.toString());
        out.appendChild(timeElement);
        Element valuesElement = document.createElementNS("http://signals.example/ns/2009/lib", "values");
        valuesElement.setTextContent(valuesBuilder.toString());
        out.appendChild(valuesElement);
        return out;
    }

    /**
     * File name based on this signal.
     *
     * @param extension to use. If not present, using default {@code EXTENSION}
     * @return like {@code 21-FIR-1197YY.Y001.F_CV[2012-12-20_2013-01-01].asz}
     */
    public String makeFilename(String... extension) {
        // Passes TAG and the signal's time limits to the static variant, which hands them to
        // FileIO.makeFilename.
        return makeFilename(TAG, TIME_LIMITS, extension);
    }

    /**
     * File name based on specified prefix and time limits.
     *
     * @param prefix
     * @param timeRange
     * @param extension to use. If not present, using default {@code EXTENSION}
     * @return like
     * {@code 21-FIR-1197YY.Y001.F_CV[2012-12-20_2013-01-01]} || {@code extension}
     */
    public static String makeFilename(String prefix, long[] timeRange,
            String... extension) {
        // Same extension handling as getFiles: a missing dot is added, and without an argument
        // EXTENSION is used.
        String ext = extension.length > 0 ? extension[0] : EXTENSION;
        ext = ext.startsWith(".") ? ext : "." + ext;
        return FileIO.makeFilename(prefix, timeRange, ext);
    }

    /**
     * Apply mathematical operation to all values.
     *
     * @param operator to apply to signal.
     * @return a {@code Signal} copy with modified values.
     */
    public Signal math(Operator operator) {
        // Passes NaN as the scalar. Operators that read the scalar then work with NaN: ADD gives
        // all NaN and LT gives all zeros.
        return math(operator, Double.NaN);
    }

    /**
     * Apply mathematical operation to all values with a scalar.
     *
     * @param operator to apply to signal.
     * @param scalar to apply to all values.
     * @return a {@code Signal} copy with modified values.
     */
    public Signal math(Operator operator, double scalar) {
        // Index helpers for the derivative ends. SECOND_DERIVATIVE needs at least three values,
        // because its ends are extrapolated from two inner results.
        final int n_3 = NUMBER_OF_VALUES - 3,
                n_2 = NUMBER_OF_VALUES - 2,
                n_1 = NUMBER_OF_VALUES - 1;
        // Results go into a clone, so each case reads the unchanged VALUES while writing values.
        // Operators without a case in this switch, such as MEAN or VARIANCE, leave the clone
        // unchanged.
        double[] values = VALUES.clone();
        String name = NAME;
        switch (operator) {
            case ABS:
                // Shortcut when no value is negative: the copy keeps name, quantity and unit,
                // without the "|…|" wrapping applied below. An all-NaN minimum fails the test and
                // takes the loop.
                if (valueLimits[0] >= 0) {
                    return new Signal(this);
                }
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.abs(VALUES[i]);
                }
                break;
            case ADD:
                // ADD 0, SUBTRACT 0, DIVIDE 1, MULTIPLY 1 and RAISE 1 each return a plain copy,
                // skipping the renaming and the quantity and unit rules below.
                if (scalar == 0d) {
                    return new Signal(this);
                }
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] += scalar;
                }
                break;
            case ACOS:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.acos(VALUES[i]);
                }
                break;
            case ASIN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.asin(VALUES[i]);
                }
                break;
            case ATAN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.atan(VALUES[i]);
                }
                break;
            case ATAN2:
                // The signal's value is the first argument of atan2 and the scalar the second.
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.atan2(VALUES[i], scalar);
                }
                break;
            case CEIL:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.ceil(VALUES[i]);
                }
                break;
            case CBRT:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.cbrt(VALUES[i]);
                }
                break;
            case COS:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.cos(VALUES[i]);
                }
                break;
            case COSH:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.cosh(VALUES[i]);
                }
                break;
            case DERIVATIVE:
                // Sample-hold signals are refused, because a step has no finite derivative.
                if (sampleHold) {
                    throw new IllegalArgumentException("Derivative not defined for sample-hold signals "
                            + "(derivative of a step is infinity)");
                }
                // Inner points use a three-point formula weighted by f, the share of the left step
                // in the two-step span; for equal steps f = 0.5 and it reduces to the central
                // difference. Times are in ms, so × 1000 gives a rate per second. Example: TIME
                // {0, 1000, 2000}, VALUES {0, 1, 4}: f is 0.5, numerator 2, denominator 1000,
                // result 2 per second.
                for (int i = 1; i < n_1; i++) {
                    final double f = ((double) TIME[i] - TIME[i - 1])
                            / (TIME[i + 1] - TIME[i - 1]);
                    values[i] = (f * VALUES[i + 1] + (1d - 2d * f) * VALUES[i]
                            - (1d - f) * VALUES[i - 1]) * 1000d
                            / (f * TIME[i + 1] + (1d - 2d * f) * TIME[i] - (1d - f) * TIME[i - 1]);
                }
                // The ends use one-sided differences. In the example above that gives (1 − 0) ×
                // 1000 / 1000 = 1 at the start and (4 − 1) × 1000 / 1000 = 3 at the end.
                values[0] = (VALUES[1] - VALUES[0]) * 1000d / (TIME[1] - TIME[0]);
                values[n_1] = (VALUES[n_1] - VALUES[n_2]) * 1000d / (TIME[n_1] - TIME[n_2]);
                break;
            case DIVIDE:
                if (scalar == 1d) {
                    return new Signal(this);
                }
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] /= scalar;
                }
                break;
            case EXP:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.exp(VALUES[i]);
                }
                break;
            case FLOOR:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.floor(VALUES[i]);
                }
                break;
            case INTEGRATE:
                // Running integral that starts at 0 at the first time. 0.001 converts milliseconds
                // to seconds; 0.0005 also includes the trapezoid's halving.
                values[0] = 0d;
                // Sample-hold values stay constant until the next sample, so each step adds the
                // earlier value times the step: VALUES {2, 4}, TIME {0, 1000} gives {0, 2}.
                if (sampleHold) {
                    for (int i = 1; i < NUMBER_OF_VALUES; i++) {
                        values[i] = values[i - 1] + VALUES[i - 1] * (TIME[i] - TIME[i - 1]) * 0.001;
                    }
                } else {
                    // Otherwise the trapezoid rule is used: the same example gives 0.0005 × (2 +
                    // 4) × 1000 = 3.
                    for (int i = 1; i < NUMBER_OF_VALUES; i++) {
                        values[i] = values[i - 1] + 0.0005 * (VALUES[i - 1] + VALUES[i]) * (TIME[i] - TIME[i - 1]);
                    }
                }
                break;
            case LN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.log(VALUES[i]);
                }
                break;
            case LOG:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.log10(VALUES[i]);
                }
                break;
            case MAX:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.max(VALUES[i], scalar);
                }
                break;
            case MIN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.min(VALUES[i], scalar);
                }
                break;
            case MOD:
                // Java % keeps the sign of the dividend, so 5 % 3 = 2. REM below rounds the
                // quotient to the nearest integer instead, so IEEEremainder(5, 3) = −1.
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = VALUES[i] % scalar;
                }
                break;
            case MULTIPLY:
                if (scalar == 1d) {
                    return new Signal(this);
                }
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] *= scalar;
                }
                break;
            case NEGATE:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = -VALUES[i];
                }
                break;
            case NORMALISE:
                // The cloned array is passed to Num.normalise with ZERO_NORMALISED; whatever is in
                // that array afterwards becomes the result.
                Num.normalise(Num.Normalisation.ZERO_NORMALISED, values);
                break;
            case RAISE:
                if (scalar == 1d) {
                    return new Signal(this);
                }
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.pow(VALUES[i], scalar);
                }
                break;
            case REM:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.IEEEremainder(VALUES[i], scalar);
                }
                break;
            case ROUND:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    // StrictMath.round returns a long, which is stored back as a double.
                    values[i] = StrictMath.round(VALUES[i]);
                }
                break;
            case SECOND_DERIVATIVE:
                if (sampleHold) {
                    throw new IllegalArgumentException("Second derivative not useful for sample-hold signals "
                            + "(derivative of a step is infinity)");
                }
                // Inner points use the second difference divided by the product of the two
                // neighbouring steps, × 1e6 for a rate per second squared. The ends below are
                // extrapolated linearly from the two nearest results. Example: TIME 0..4000 in
                // steps of 1000 with VALUES {0, 1, 4, 9, 16} gives 2 at every point, ends
                // included.
                for (int i = 1; i < n_1; i++) {
                    values[i] = (VALUES[i + 1] - 2d * VALUES[i] + VALUES[i - 1])
                            * 1e6 / (TIME[i + 1] - TIME[i]) / (TIME[i] - TIME[i - 1]);
                }
                values[0] = 2d * values[1] - values[2];
                values[n_1] = 2d * values[n_2] - values[n_3];
                break;
            case SIGN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = Math.signum(VALUES[i]);
                }
                break;
            case SIN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.sin(VALUES[i]);
                }
                break;
            case SINH:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.sinh(VALUES[i]);
                }
                break;
            case SQRT:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.sqrt(VALUES[i]);
                }
                break;
            case SUBTRACT:
                if (scalar == 0d) {
                    return new Signal(this);
                }
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] -= scalar;
                }
                break;
            case TAN:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.tan(VALUES[i]);
                }
                break;
            case TANH:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = StrictMath.tanh(VALUES[i]);
                }
                break;
            case LT:
                // Comparisons give 1 when true and 0 otherwise. NaN compares false under every
                // operator here, so a NaN value yields 0.
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = VALUES[i] < scalar ? 1d : 0d;
                }
                break;
            case LE:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = VALUES[i] <= scalar ? 1d : 0d;
                }
                break;
            case EQ:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = VALUES[i] == scalar ? 1d : 0d;
                }
                break;
            case GE:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = VALUES[i] >= scalar ? 1d : 0d;
                }
                break;
            case GT:
                for (int i = 0; i < NUMBER_OF_VALUES; i++) {
                    values[i] = VALUES[i] > scalar ? 1d : 0d;
                }
                break;
        }
        // The result's quantity and unit default to OTHER and none, so operators not listed below
        // lose the unit; examples are MULTIPLY or DIVIDE by a scalar, LN and SQRT.
        Quantity quantity = Quantity.OTHER;
        Unit unit = Unit.none;
        boolean holdSample = sampleHold;
        switch (operator) {
            case ABS:
            case ADD:
            case CEIL:
            case FLOOR:
            case MAX:
            case MEAN:
            case MIN:
            case MOD:
            case NEGATE:
            case REM:
            case ROUND:
            case SUBTRACT:
                // quantity and unit are kept
                quantity = QUANTITY;
                unit = UNIT;
                break;
            // Inverse trigonometric results are in radians, hence ANGLE and radian.
            case ACOS:
            case ASIN:
            case ATAN:
            case ATAN2:
                quantity = Quantity.ANGLE;
                unit = Unit.radian;
                break;
            case DERIVATIVE:
                // The time derivative maps each listed unit to its rate, for example kg to kg/s, J
                // to W and MW to MW/s, and a barG signal becomes PRESSURE_TRANSIENT in bar/s. Any
                // other unit leaves OTHER and none.
                switch (UNIT) {
                    case kg:
                        quantity = Quantity.MASS_FLOW;
                        unit = Unit.kg_s;
                        break;
                    case lb:
                        quantity = Quantity.MASS_FLOW;
                        unit = Unit.lb_s;
                        break;
                    case barA:
                    case barG:
                        quantity = Quantity.PRESSURE_TRANSIENT;
                        unit = Unit.bar_s;
                        break;
                    case Celsius:
                    case Kelvin:
                        quantity = Quantity.TEMPERATURE_TRANSIENT;
                        unit = Unit.Kelvin_s;
                        break;
                    case Rankine:
                    case Fahrenheit:
                        quantity = Quantity.TEMPERATURE_TRANSIENT;
                        unit = Unit.Rankine_s;
                        break;
                    case J:
                        quantity = Quantity.POWER;
                        unit = Unit.W;
                        break;
                    case kJ:
                        quantity = Quantity.POWER;
                        unit = Unit.kW;
                        break;
                    case MJ:
                        quantity = Quantity.POWER;
                        unit = Unit.MW;
                        break;
                    case m:
                        quantity = Quantity.VELOCITY;
                        unit = Unit.m_s;
                        break;
                    case MW:
                        quantity = Quantity.POWER_TRANSIENT;
                        unit = Unit.MW_s;
                        break;
                }
                break;
            case INTEGRATE:
                // Reverse mapping for integration, for example kg/s to kg and W to J; bar/s
                // integrates to barA.
                switch (UNIT) {
                    case kg_s:
                        quantity = Quantity.MASS;
                        unit = Unit.kg;
                        break;
                    case lb_s:
                        quantity = Quantity.MASS;
                        unit = Unit.lb;
                        break;
                    case bar_s:
                        quantity = Quantity.PRESSURE;
                        unit = Unit.barA;
                        break;
                    case Kelvin_s:
                        quantity = Quantity.TEMPERATURE;
                        unit = Unit.Kelvin;
                        break;
                    case Rankine_s:
                        quantity = Quantity.TEMPERATURE;
                        unit = Unit.Rankine;
                        break;
                    case m_s:
                        quantity = Quantity.LENGTH;
                        unit = Unit.m;
                        break;
                    case m_s2:
                        quantity = Quantity.VELOCITY;
                        unit = Unit.m_s;
                        break;
                    case W:
                        quantity = Quantity.HEAT;
                        unit = Unit.J;
                        break;
                    case kW:
                        quantity = Quantity.HEAT;
                        unit = Unit.kJ;
                        break;
                    case MW:
                        quantity = Quantity.HEAT;
                        unit = Unit.MJ;
                        break;
                    case MW_s:
                        quantity = Quantity.POWER;
                        unit = Unit.MW;
                        break;
                }
                // The integral is never marked sample-hold, even when the input was.
                holdSample = false;
                break;
            case SECOND_DERIVATIVE:
                // Only two units have a second-derivative unit: MJ gives MW/s with the quantity
                // left OTHER, and m gives m/s² as ACCELERATION.
                switch (UNIT) {
                    case MJ:
                        unit = Unit.MW_s;
                        break;
                    case m:
                        quantity = Quantity.ACCELERATION;
                        unit = Unit.m_s2;
                        break;
                }
                break;
            // Comparisons give a 0/1 step signal. The result is dimensionless and sample-hold, so
            // getValue holds each state instead of interpolating between 0 and 1.
            case LT:
            case LE:
            case EQ:
            case GE:
            case GT:
                quantity = Quantity.OTHER;
                unit = Unit.none;
                holdSample = true;
                break;
        }
        // Builds the result name: ABS wraps it in bars as "|flow|", function operators give
        // "cos(flow)", and INTEGRATE gives "∫ (flow) dt".
        switch (operator) {
            case ABS:
                name = operator.SYMBOL + name + operator.SYMBOL;
                break;
            case ACOS:
            case ASIN:
            case ATAN:
            case ATAN2:
            case CEIL:
            case CBRT:
            case COS:
            case COSH:
            case DERIVATIVE:
            case EXP:
            case FLOOR:
            case NEGATE:
            case NORMALISE:
            case REM:
            case ROUND:
            case SECOND_DERIVATIVE:
            case SIGN:
            case SIN:
            case SINH:
            case SQRT:
            case TAN:
            case TANH:
                name = operator.SYMBOL + "(" + name + ")";
                break;
            case INTEGRATE:
                name = operator.SYMBOL + " (" + name + ") dt";
                break;
            default:
                // All remaining operators append symbol and scalar: ADD with 2.5 on "flow" gives
                // "flow + 2.5".
                name += operator.SYMBOL + scalar;
                break;
        }
        // The constructor clones TIME, and no tag is passed, so the result's tag is "".
        // Annotations are copied through addAnnotation, which refuses duplicates and those lying
        // wholly outside the limits.
        Signal out = new Signal(TIME, values, quantity, unit, name);
        out.setSampleHold(holdSample);
        // copy the annotations within the time range
        ANNOTATIONS.forEach(ann -> out.addAnnotation(ann));
        return out;
    }

    /**
     * Apply mathematical operation with another signal with values from either
     * signal or calculated, interpolated both to selected signal's time.
     *
     * @param operator to apply to signal.
     * @param signal to apply to this one.
     * @return a {@code Signal} copy.
     */
    public Signal math(Operator operator, Signal signal) {
        // Operators counted as unary ignore the other signal and go to math(operator) with a NaN
        // scalar. Binary and variadic operators combine the two signals value by value.
        switch (operator.getNumberOfOperands()) {
            case 1:
                return math(operator);
            default:
                long[] time;
                double[] values, signalValues;
                // With identical time arrays the values pair up directly; otherwise both signals
                // are evaluated on the time array getCommonTime returns.
                if (hasEqualTime(signal)) {
                    time = TIME;
                    values = VALUES.clone();
                    signalValues = signal.VALUES;
                } else {
                    // Disjoint time ranges give an empty common time and throw.
                    time = getCommonTime(TIME, signal.TIME);
                    if (time.length == 0) {
                        throw new IllegalArgumentException(String.format("No common time for %s and %s.",
                                NAME, signal.NAME));
                    }
                    // Both signals go through DSP.resample with linear interpolation on that time,
                    // and only the resulting VALUES arrays are used.
                    values = DSP.resample(this, time, DSP.Interpolate.LINEAR).VALUES;
                    signalValues = DSP.resample(signal, time, DSP.Interpolate.LINEAR).VALUES;
                }
                // values holds this signal's operand and receives the result; signalValues is only
                // read.
                String name = NAME;
                switch (operator) {
                    case ADD:
                        for (int i = 0; i < values.length; i++) {
                            values[i] += signalValues[i];
                        }
                        break;
                    case ATAN2:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = StrictMath.atan2(values[i], signalValues[i]);
                        }
                        break;
                    case DIVIDE:
                        for (int i = 0; i < values.length; i++) {
                            values[i] /= signalValues[i];
                        }
                        break;
                    case MAX:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = StrictMath.max(values[i], signalValues[i]);
                        }
                        break;
                    // MEAN is the pair average, (a + b) / 2.
                    case MEAN:
                        for (int i = 0; i < values.length; i++) {
                            values[i] += signalValues[i];
                            values[i] /= 2d;
                        }
                        break;
                    case MIN:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = StrictMath.min(values[i], signalValues[i]);
                        }
                        break;
                    case MOD:
                        for (int i = 0; i < values.length; i++) {
                            values[i] %= signalValues[i];
                        }
                        break;
                    case MULTIPLY:
                        for (int i = 0; i < values.length; i++) {
                            values[i] *= signalValues[i];
                        }
                        break;
                    case RAISE:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = StrictMath.pow(values[i], signalValues[i]);
                        }
                        break;
                    case REM:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = StrictMath.IEEEremainder(values[i], signalValues[i]);
                        }
                        break;
                    case SUBTRACT:
                        for (int i = 0; i < values.length; i++) {
                            values[i] -= signalValues[i];
                        }
                        break;
                    case LT:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = values[i] < signalValues[i] ? 1d : 0d;
                        }
                        break;
                    case LE:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = values[i] <= signalValues[i] ? 1d : 0d;
                        }
                        break;
                    case EQ:
                        for (int i = 0; i < values.length; i++) {
                            // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from
                            // −0.0, unlike the == used by the scalar EQ.
                            values[i] = Double.doubleToLongBits(values[i]) == Double.doubleToLongBits(signalValues[i]) ? 1d : 0d;
                        }
                        break;
                    case GE:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = values[i] >= signalValues[i] ? 1d : 0d;
                        }
                        break;
                    case GT:
                        for (int i = 0; i < values.length; i++) {
                            values[i] = values[i] > signalValues[i] ? 1d : 0d;
                        }
                        break;
                }
                Quantity quantity = Quantity.OTHER;
                Unit unit = Unit.none;
                // The result is sample-hold only when both inputs are, except for comparisons,
                // which force it below.
                boolean holdSample = sampleHold && signal.sampleHold;
                // The group that keeps the unit uses this signal's quantity and unit without
                // converting the other signal, so adding a psiG signal to a barG one labels the
                // sum barG.
                switch (operator) {
                    case ABS:
                    case ADD:
                    case CEIL:
                    case FLOOR:
                    case MAX:
                    case MEAN:
                    case MIN:
                    case MOD:
                    case NEGATE:
                    case REM:
                    case ROUND:
                    case SUBTRACT:
                    case TAN:
                        // quantity and unit are kept
                        quantity = QUANTITY;
                        unit = UNIT;
                        break;
                    case ACOS:
                    case ASIN:
                    case ATAN:
                    case ATAN2:
                        quantity = Quantity.ANGLE;
                        unit = Unit.radian;
                        break;
                    // Division has only two named outcomes: kJ over kg gives kJ/kg and J over kg
                    // gives J/kg, both SPECIFIC_ENTHALPY. Every other pair stays OTHER and none.
                    case DIVIDE:
                        if (Unit.kJ.equals(UNIT) && Unit.kg.equals(signal.UNIT)) {
                            quantity = Quantity.SPECIFIC_ENTHALPY;
                            unit = Unit.kJ_kg;
                        } else if (Unit.J.equals(UNIT) && Unit.kg.equals(signal.UNIT)) {
                            quantity = Quantity.SPECIFIC_ENTHALPY;
                            unit = Unit.J_kg;
                        }
                        break;
                    // Specific enthalpy in kJ/kg times kg gives HEAT in kJ, and times kg/s gives
                    // POWER in kW, in either operand order.
                    case MULTIPLY:
                        if ((Unit.kJ_kg.equals(UNIT) && Unit.kg.equals(signal.UNIT))
                                || (Unit.kg.equals(UNIT) && Unit.kJ_kg.equals(signal.UNIT))) {
                            quantity = Quantity.HEAT;
                            unit = Unit.kJ;
                        } else if ((Unit.kJ_kg.equals(UNIT) && Unit.kg_s.equals(signal.UNIT))
                                || (Unit.kg_s.equals(UNIT) && Unit.kJ_kg.equals(signal.UNIT))) {
                            quantity = Quantity.POWER;
                            unit = Unit.kW;
                        }
                        break;
                    case LT:
                    case LE:
                    case EQ:
                    case GE:
                    case GT:
                        quantity = Quantity.OTHER;
                        unit = Unit.none;
                        holdSample = true;
                        break;
                }
                // Arithmetic operators and comparisons join both names with the symbol, as in
                // "flow + leak". ATAN2, MAX, MEAN, MIN and REM use the form "max(flow, leak)". All
                // others wrap only this signal's name.
                switch (operator) {
                    case ABS:
                        name = operator.SYMBOL + name + operator.SYMBOL;
                        break;
                    case ADD:
                    case DIVIDE:
                    case MULTIPLY:
                    case RAISE:
                    case SUBTRACT:
                    case LT:
                    case LE:
                    case EQ:
                    case GE:
                    case GT:
                        name += operator.SYMBOL + signal.NAME;
                        break;
                    case ATAN2:
                    case MAX:
                    case MEAN:
                    case MIN:
                    case REM:
                        name = String.format("%s(%s, %s)", operator.SYMBOL, name, signal.NAME);
                        break;
                    case CBRT:
                    case NEGATE:
                    case SQRT:
                        name = operator.SYMBOL + name;
                        break;
                    default:
                        name = String.format("%s(%s)", operator.SYMBOL, name);
                        break;
                }
                // The result has no tag. Annotations of both inputs pass through addAnnotation,
                // which refuses duplicates and those outside the result's limits.
                final Signal out = new Signal(time, values, quantity, unit, name);
                out.setSampleHold(holdSample);
                // copy the annotations within the time range
                ANNOTATIONS.forEach(ann -> out.addAnnotation(ann));
                signal.ANNOTATIONS.forEach(ann -> out.addAnnotation(ann));
                return out;
        }
    }

    /**
     * Merge multiple signals.
     *
     * @param signals to be merged.
     * @param gapThreshold minimum gap duration [ms] for adding gap
     * annotations.
     * @return list of merged signals.
     */
    public static List<Signal> merge(Collection<Signal> signals, long... gapThreshold) {
        // Groups signals by name and tag. Each signal merges into the first output entry it
        // matches, or else starts a new entry, so output order follows first appearance. A signal
        // that starts a group is stored as is, not copied.
        List<Signal> out = new ArrayList<>();
        if (signals == null || signals.isEmpty()) {
            return out;
        }
        for (Signal signal : signals) {
            if (signal == null) {
                LOGGER.fine("signal == null");
                continue;
            }
            boolean add = true;
            for (int i = 0; i < out.size(); i++) {
                Signal outSignal = out.get(i);
                if (outSignal.isMergeable(signal)) {
                    add = false;
                    // The merged result replaces the entry, so a third piece with the same name
                    // and tag merges into the combined signal.
                    out.set(i, outSignal.merge(signal, gapThreshold));
                    break;
                }
            }
            if (add) {
                out.add(signal);
            }
        }
        return out;
    }

    /**
     * Addition of specified signal to this one.
     *
     * @param signal to be merged.
     * @param gapThreshold minimum gap duration [ms] for adding gap
     * annotations.
     * @return signal.
     */
    public Signal merge(Signal signal, long... gapThreshold) {
        // Without a threshold the gap is Long.MAX_VALUE, which no time difference can exceed, so
        // no gap annotations are created.
        if (!isMergeable(signal)) {
            throw new IllegalArgumentException(String.format("Can't merge %s (%s) with %s (%s)",
                    NAME, TAG, signal.NAME, signal.TAG));
        }
        final int newValueCount = NUMBER_OF_VALUES + signal.NUMBER_OF_VALUES;
        final long gap = gapThreshold.length > 0 ? gapThreshold[0] : Long.MAX_VALUE;
        long[] newTime = new long[newValueCount];
        double[] newValues = new double[newValueCount];
        List<Annotation> anns = new ArrayList<>();
        // Strictly before: ends that touch or overlap fall through to the interleaving branch.
        // Here the arrays are simply joined, this signal first.
        if (TIME_LIMITS[1] < signal.TIME_LIMITS[0]) {
            // contiguous this earlier than specified
            System.arraycopy(TIME, 0, newTime, 0, NUMBER_OF_VALUES);
            System.arraycopy(VALUES, 0, newValues, 0, NUMBER_OF_VALUES);
            System.arraycopy(signal.TIME, 0, newTime, NUMBER_OF_VALUES, signal.NUMBER_OF_VALUES);
            System.arraycopy(signal.VALUES, 0, newValues, NUMBER_OF_VALUES, signal.NUMBER_OF_VALUES);
            anns.addAll(ANNOTATIONS);
            // Example: this signal ends at 1000, the other starts at 5000, and the threshold is
            // 3000. Since 4000 > 3000, a gap annotation for [1000, 5000] is added.
            if (signal.TIME_LIMITS[0] - TIME_LIMITS[1] > gap) {
                // add gap annotation
                anns.add(Annotation.makeGapAnnotation(new long[]{TIME_LIMITS[1], signal.TIME_LIMITS[0]}));
            }
            anns.addAll(signal.ANNOTATIONS);
        } else if (signal.TIME_LIMITS[1] < TIME_LIMITS[0]) {
            // contiguous this later than specified
            System.arraycopy(signal.TIME, 0, newTime, 0, signal.NUMBER_OF_VALUES);
            // Mirror case with the other signal first; any gap annotation runs from its end to
            // this signal's start.
            System.arraycopy(signal.VALUES, 0, newValues, 0, signal.NUMBER_OF_VALUES);
            System.arraycopy(TIME, 0, newTime, signal.NUMBER_OF_VALUES, NUMBER_OF_VALUES);
            System.arraycopy(VALUES, 0, newValues, signal.NUMBER_OF_VALUES, NUMBER_OF_VALUES);
            anns.addAll(signal.ANNOTATIONS);
            if (TIME_LIMITS[0] - signal.TIME_LIMITS[1] > gap) {
                // add gap annotation
                anns.add(Annotation.makeGapAnnotation(new long[]{signal.TIME_LIMITS[1], TIME_LIMITS[0]}));
            }
            anns.addAll(ANNOTATIONS);
        } else {
            // merge both signals at matching time values
            int j = 0, k = 0;
            // Two-pointer merge of the sorted time arrays, taking the smaller time next. Equal
            // times take this signal's value and advance both, so the other signal's value there
            // is dropped. Example: this {0, 10, 20} and other {10, 15} give {0, 10, 15, 20}, with
            // the value at 10 taken from this.
            for (int i = 0; i < newValueCount; i++) {
                final boolean jDone = j >= NUMBER_OF_VALUES,
                        kDone = k >= signal.NUMBER_OF_VALUES;
                // Once both inputs are used up, the arrays are cut to the i entries filled. This
                // happens only when equal times left slots unused.
                if (jDone && kDone) {
                    // shorten arrays to original length
                    long[] tempTime = newTime.clone();
                    newTime = new long[i];
                    System.arraycopy(tempTime, 0, newTime, 0, i);
                    double[] tempValues = newValues.clone();
                    newValues = new double[i];
                    System.arraycopy(tempValues, 0, newValues, 0, i);
                    break;
                } else if (!(jDone || kDone) && TIME[j] == signal.TIME[k]) {
                    newTime[i] = TIME[j];
                    newValues[i] = VALUES[j];
                    j++;
                    k++;
                } else if (kDone || !jDone && TIME[j] < signal.TIME[k]) {
                    newTime[i] = TIME[j];
                    newValues[i] = VALUES[j];
                    j++;
                } else if (jDone || !kDone && signal.TIME[k] < TIME[j]) {
                    newTime[i] = signal.TIME[k];
                    newValues[i] = signal.VALUES[k];
                    k++;
                }
            }
            // For each merged index, thisGap and signalGap flag positions not covered by the
            // respective signal. Each starts all true and is then cleared from its signal's first
            // time up to, but not including, its last time.
            boolean[] thisGap = new boolean[newTime.length],
                    signalGap = new boolean[newTime.length];
            Arrays.fill(thisGap, true);
            Arrays.fill(signalGap, true);
            Arrays.fill(thisGap, Arrays.binarySearch(newTime, TIME[0]),
                    Arrays.binarySearch(newTime, TIME[NUMBER_OF_VALUES - 1]), false);
            Arrays.fill(signalGap, Arrays.binarySearch(newTime, signal.TIME[0]),
                    Arrays.binarySearch(newTime, signal.TIME[signal.NUMBER_OF_VALUES - 1]), false);
            // Existing gap annotations flag their spans as uncovered again, widened to the sample
            // at or before their start and the one at or after their end. Other annotations are
            // collected unchanged.
            for (Annotation ann : ANNOTATIONS) {
                if (ann.isGapAnnotation()) {
                    final int[] idx = {Arrays.binarySearch(newTime, ann.getTime()[0]),
                        Arrays.binarySearch(newTime, ann.getTime()[1])};
                    idx[0] = idx[0] < 0 ? StrictMath.max(0, -idx[0] - 2) : idx[0];
                    idx[1] = idx[1] < 0 ? StrictMath.min(thisGap.length, -idx[1] - 1) : idx[1];
                    Arrays.fill(thisGap, idx[0], idx[1], true);
                } else {
                    anns.add(ann);
                }
            }
            for (Annotation ann : signal.ANNOTATIONS) {
                if (ann.isGapAnnotation()) {
                    final int[] idx = {Arrays.binarySearch(newTime, ann.getTime()[0]),
                        Arrays.binarySearch(newTime, ann.getTime()[1])};
                    idx[0] = idx[0] < 0 ? StrictMath.max(0, -idx[0] - 2) : idx[0];
                    idx[1] = idx[1] < 0 ? StrictMath.min(signalGap.length, -idx[1] - 1) : idx[1];
                    Arrays.fill(signalGap, idx[0], idx[1], true);
                } else {
                    anns.add(ann);
                }
            }
            // Positions uncovered by both signals form runs. A run starts at its first such time;
            // at the next covered time, a gap annotation spanning the run is added if the run is
            // longer than the threshold.
            boolean addGap = false;
            long[] gapTime = {0, 0};
            for (int i = 0; i < newTime.length; i++) {
                if (thisGap[i] && signalGap[i]) {
                    gapTime[addGap ? 1 : 0] = newTime[i];
                    addGap = true;
                } else if (addGap) {
                    gapTime[1] = newTime[i];
                    if (gapTime[1] - gapTime[0] > gap) {
                        // add gap annotation
                        anns.add(Annotation.makeGapAnnotation(gapTime));
                    }
                    addGap = false;
                }
            }
        }
        // The constructor checks the merged time, and sample-hold survives only when both inputs
        // have it. Annotation.merge combines the collected annotations, and addAnnotation then
        // filters the result against the new limits.
        final Signal out = new Signal(newTime, newValues, QUANTITY, UNIT, NAME, TAG)
                .setSampleHold(sampleHold && signal.sampleHold);
        Annotation.merge(anns).forEach(ann -> out.addAnnotation(ann));
        return out;
    }

    /**
     * Output the signal as text to the system console in MATLAB array format.
     */
    public void print() {
        // Prints "NAME = [", then one "time, value" row per sample, then "];", forming an array
        // literal.
        System.out.println(NAME + " = [");
        for (int i = 0; i < NUMBER_OF_VALUES; i++) {
            System.out.println("  " + TIME[i] + ", " + VALUES[i]);
        }
        System.out.println("];");
    }

    /**
     * Set quantity and unit for the values. Has no effect for incompatible
     * quantity and unit.
     *
     * @param quantity data type of the values.
     * @param unit for the values.
     */
    void set(Quantity quantity, Unit unit) {
        // Package-private; it relabels without converting any value. The pair is taken when either
        // side is OTHER or none, or when the unit lists the quantity; otherwise nothing changes
        // and no error is raised.
        if (Quantity.OTHER.equals(quantity) || Unit.none.equals(unit) || canConvert(quantity, unit)) {
            QUANTITY = quantity;
            UNIT = unit;
            hash = 0;
        }
    }

    @Deprecated
    public void setLogical(boolean value) {
        setSampleHold(value);
    }

    /**
     * Rename the signal.
     *
     * @param name to set, or {@code null} for empty name.
     * @return signal.
     */
    public Signal setName(String name) {
        // Compares before replacing null, so null always stores "" and clears the hash. Returns
        // this for chaining.
        if (!NAME.equals(name)) {
            NAME = name == null ? "" : name;
            hash = 0;
        }
        return this;
    }

    /**
     * Set the resampling behaviour between values, from interpolation to a
     * simple sample hold. A sample-hold signal takes the most recent recorded
     * value, as if the value has been kept from one timestamp to the next.
     *
     * @param value {@code true} for sample-hold.
     * @return the signal.
     */
    public Signal setSampleHold(boolean value) {
        // The cached hash is cleared only when the flag actually changes.
        if (sampleHold != value) {
            sampleHold = value;
            hash = 0;
        }
        return this;
    }

    /**
     * Set the identifier or tag.
     *
     * @param tag identifier, e.g., 21-FIR-1197YY.Y001
     * @return for concatenation.
     */
    public Signal setTag(String tag) {
        // Same null handling as setName: null stores "" and clears the hash.
        if (!TAG.equals(tag)) {
            TAG = tag == null ? "" : tag;
            hash = 0;
        }
        return this;
    }

    /**
     * Set the value at index.
     *
     * @param index of the value to set, valid range {@code >= 0 && < }
     * {@link #NUMBER_OF_VALUES}.
     * @param value in unit of this signal.
     * @return self.
     */
    public Signal setValue(int index, double value) {
        // Changes VALUES in place, so time, TIME_LIMITS and NUMBER_OF_FINITE_VALUES stay as
        // constructed. updateValueLimits then refreshes the limits, the mean and the hash.
        if (index < 0 || index >= NUMBER_OF_VALUES) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        VALUES[index] = value;
        updateValueLimits();
        return this;
    }

    /**
     * Recompute the value limits and the mean from VALUES, and reset the cached hash.
     *
     * @return the number of finite values.
     */
    private int updateValueLimits() {
        // Clearing the hash here covers every caller that has changed values.
        hash = 0;
        int finiteValues = NUMBER_OF_VALUES;
        //<editor-fold defaultstate="collapsed" desc="looping through values to find limits">
        valueLimits = null;
        valueLimitsIndices = new int[]{0, 0};
        valueLimitsTimes = null;
        MEAN_VALUE = 0d;
        // Single pass: NaN is skipped and lowers the finite count. Infinite values count toward
        // the limits and the sum, but also lower the count. Ties keep the first index, because the
        // comparisons are strict.
        for (int i = 0; i < NUMBER_OF_VALUES; i++) {
            if (Double.isNaN(VALUES[i])) {
                finiteValues--;
            } else {
                if (valueLimits == null) {
                    valueLimits = new double[]{VALUES[i], VALUES[i]};
                    valueLimitsIndices = new int[]{i, i};
                    valueLimitsTimes = new long[]{TIME[i], TIME[i]};
                } else {
                    // The else-if is enough because the first non-NaN value seeded both limits, so
                    // a later value can beat only one of them. Example: VALUES {3, NaN, 1, 5}
                    // gives limits {1, 5}, indices {2, 3}, finite count 3 and mean 9 / 3 = 3.
                    if (VALUES[i] < valueLimits[0]) {
                        valueLimits[0] = VALUES[i];
                        valueLimitsIndices[0] = i;
                        valueLimitsTimes[0] = TIME[i];
                    } else if (VALUES[i] > valueLimits[1]) {
                        valueLimits[1] = VALUES[i];
                        valueLimitsIndices[1] = i;
                        valueLimitsTimes[1] = TIME[i];
                    }
                }
                MEAN_VALUE += VALUES[i];
                if (Double.isInfinite(VALUES[i])) {
                    finiteValues--;
                }
            }
        }
        // With every value NaN the limits become NaN, the indices and times −1, and the mean 0 / 0
        // = NaN.
        if (valueLimits == null) {
            valueLimits = new double[]{Double.NaN, Double.NaN};
            valueLimitsIndices = new int[]{-1, -1};
            valueLimitsTimes = new long[]{-1, -1};
        }
        //</editor-fold>
        MEAN_VALUE /= finiteValues;
        // The constructor stores this count in NUMBER_OF_FINITE_VALUES; setValue and convertTo
        // ignore it.
        return finiteValues;
    }

    /**
     * Export the signal to a file.
     *
     * @param file output file, with native {@code .asz} file extension.
     * @param progressBars to update progress to.
     * @return messages describing modifications to the exported data.
     * @throws java.io.IOException when there's a file access problem.
     * @throws java.lang.Exception
     */
    public Set<String> store(File file, JProgressBar... progressBars) throws Exception {
        // Defaults to DOUBLE precision.
        return store(file, Precision.DOUBLE, progressBars);
    }

    /**
     * Export the signal to a file.
     *
     * @param file output file, with native {@code .asz} file extension.
     * @param precision to convert the data to when storing.
     * @param progressBars to show progress to.
     * @return messages describing modifications to the exported data.
     * @throws java.io.IOException when there's a file access problem.
     * @throws java.lang.Exception
     */
    public Set<String> store(File file, Precision precision, JProgressBar... progressBars) throws Exception {
        // Wraps this signal in a one-element set for the collection variant.
        HashSet<Signal> set = new HashSet<>(1);
        set.add(this);
        return store(file, set, precision, progressBars);
    }

    /**
     * Export signals to a file.
     *
     * @param file output file, with native {@code .asz} file extension.
     * @param signals to be exported.
     * @param progressBars to update progress to.
     * @return messages describing modifications to the exported data.
     * @throws java.io.IOException when there's a file access problem.
     * @throws java.lang.Exception
     */
    public static Set<String> store(File file, Collection<Signal> signals,
            JProgressBar... progressBars) throws Exception {
        // Uses DOUBLE precision and then the RELEASE version by default.
        return store(file, signals, Precision.DOUBLE, progressBars);
    }

    /**
     * Export signals to a file of the desired type.
     * <p>
     * Notice that writing {@code .xls} and {@code .xlsx} files is RAM
     * intensive, and that data exceeding the limits of these file formats is
     * truncated.</p>
     *
     * @param file output file, with native {@code .asz} extension for internal
     * convertions.
     * @param signals {@code Collection<Signal>} with all the signals to be
     * stored.
     * @param precision The desired data precision for writing the file. This
     * does not need to match the value origin file.
     * @param progressBars to update progress to.
     * @return message describing modifications to the exported data.
     * @throws java.io.IOException when there's a file access problem.
     * @throws java.lang.Exception
     */
    public static Set<String> store(File file, Collection<Signal> signals,
            Precision precision, JProgressBar... progressBars) throws Exception {
        // ASZ output is written in the current RELEASE layout.
        return store(file, signals, precision, RELEASE, progressBars);
    }

    /**
     * Export signals to a file of the desired type.
     *
     * @param file output file, with native {@code .asz} extension for internal
     * convertions.
     * @param signals {@code Collection<Signal>} with all the signals to be
     * stored.
     * @param precision The desired data precision for writing the file. This
     * does not need to match the value origin file.
     * @param version file release to write.
     * @param progressBars to update progress to.
     * @return message describing modifications to the exported data.
     * @throws java.io.IOException when there's a file access problem.
     * @throws java.lang.Exception
     */
    public static synchronized Set<String> store(File file, Collection<Signal> signals,
            Precision precision, String version, JProgressBar... progressBars) throws Exception {
        // Only BYTE, SHORT, FLOAT and DOUBLE are accepted; INT and LONG reach the AssertionError
        // at the end. The returned set collects messages, currently from a null collection and
        // from XLS truncation.
        switch (precision) {
            case BYTE:
            case SHORT:
            case FLOAT:
            case DOUBLE:
                Set<String> out = new LinkedHashSet<>();
                // A null collection is reported in the result instead of thrown; an empty one
                // returns with nothing written.
                if (signals == null) {
                    out.add("signals == null");
                    return out;
                } else if (signals.isEmpty()) {
                    return out;
                }
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(signals.size());
                }
                // ensure that folder exists
                File dir = file.getParentFile();
                // Missing parent directories are created first; if that fails, an exception is
                // thrown before anything is written.
                if (dir != null && !dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("Failure creating: " + dir);
                    }
                }
                // The file is rebuilt from its base name and lowercased extension. Output goes
                // first to "<name>.part" and is moved to the final name once complete.
                final String[] fileParts = FileIO.getFileParts(file);
                String extension = fileParts[2].toLowerCase();
                extension = extension == null ? EXTENSION : extension;
                file = new File(dir, fileParts[1] + extension);
                File partFile = new File(dir, file.getName() + ".part");
                // Any extension other than prn, csv, mat, xls, xlsx, xml or xmlz, the native
                // extension included, is written in the binary layout chosen by version.
                switch (extension) {
                    case ".prn":
                        // write to file
                        storePRN(partFile, signals, progressBars);
                        break;
                    case ".csv":
                        storeCSV(partFile, signals, precision, progressBars);
                        break;
                    case ".mat":
                        storeMAT(partFile, signals, precision, progressBars);
                        break;
                    case ".xls":
                    case ".xlsx":
                        out.add(storeXLS(partFile, signals, progressBars));
                        break;
                    case ".xml":
                    case ".xmlz":
                        // The XML branch builds a DOM with one element per non-null signal and
                        // writes to the final file, not the .part file. xmlz goes through
                        // FileIO.storeXMLZ.
                        final Document document = FileIO.newXMLDocument();
                        final Element root = document.createElementNS("http://signals.example/ns/2009/lib", "signals");
                        document.appendChild(root);
                        int i = 0;
                        for (Signal signal : signals) {
                            for (JProgressBar progressBar : progressBars) {
                                progressBar.setValue(i);
                            }
                            i++;
                            if (signal == null) {
                                LOGGER.warning("Signal.store: signal == null");
                                continue;
                            }
                            root.appendChild(signal.makeElement(document));
                        }
                        switch (extension) {
                            case ".xml":
                                FileIO.storeXML(file, document);
                                break;
                            default:
                                FileIO.storeXMLZ(file, document);
                        }
                        for (JProgressBar progressBar : progressBars) {
                            progressBar.setValue(progressBar.getMaximum());
                        }
                        break;
                    default:
                        // "22.12" and "18.01" get the byte width of precision (1, 2, 4 or 8);
                        // "14.10" takes the Precision itself.
                        switch (version) {
                            case "22.12":
                                storeASZ(partFile, signals, precision.getByte(), progressBars);
                                break;
                            case "18.01":
                                storeASZ_18dot01(partFile, signals, precision.getByte(), progressBars);
                                break;
                            case "14.10":
                                storeASZ_14dot10(partFile, signals, precision);
                                break;
                            default:
                                throw new AssertionError("Unsupported version: " + version);
                        }
                        break;
                }
                // rename .part file
                try {
                    // REPLACE_EXISTING overwrites an existing file of the same name. A failed move
                    // is only logged, which leaves the .part file in place.
                    Files.move(partFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException exception) {
                    LOGGER.warning(String.format("Failure renaming %s to %s: %s",
                            partFile.getName(), file.getName(), exception.getMessage()));
                }
                return out;
            default:
                throw new AssertionError("Unsupported precision: " + precision);
        }
    }

    /**
     * 0 means a constant step, for which the ASZ writers store no deltas. Otherwise it is the
     * smallest width holding the greatest step, with strict comparisons: 100 ms needs 1 byte, 127
     * ms already 2, 1000 ms 2, and 60000 ms 4. Steps are never negative, so the width that fits
     * the greatest step fits all.
     */
    private byte getTimePrecision() {
        if (constantTimeStep) {
            return 0;
        }
        long dTmax = getGreatestTimeStep();
        if (dTmax < Byte.MAX_VALUE) {
            return 1;
        } else if (dTmax < Short.MAX_VALUE) {
            return 2;
        } else if (dTmax < Integer.MAX_VALUE) {
            return 4;
        } else {
            return 8;
        }
    }

    private static void storeASZ(File file, Collection<Signal> signals,
            byte precision, JProgressBar... progressBars) throws IOException {
        // Progress runs over signal positions, null entries included.
        final int signalCount = signals.size();
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(signalCount);
        }
        // Metas are built first and keep null for null signals, so index i below matches the
        // iteration position. The header needs every meta before any data is written.
        final List<SignalMeta> metas = new ArrayList<>(signalCount);
        for (Signal signal : signals) {
            metas.add(signal == null ? null : signal.getMeta(precision));
        }
        // Write chain: channel, gzip compression, buffering, file. try-with-resources closes them
        // in reverse order of declaration, which finishes the gzip stream.
        try (OutputStream fos = new FileOutputStream(file);
                OutputStream bos = new BufferedOutputStream(fos, SignalMeta.BUFFER_SIZE);
                OutputStream zos = new GZIPOutputStream(bos, SignalMeta.BUFFER_SIZE);
                WritableByteChannel channel = Channels.newChannel(zos)) {
            // write file header
            final ByteBuffer headerBuffer = new SignalMeta.Header(metas).getByteBuffer();
            // flip() makes the bytes up to the current position readable. The write loop repeats
            // because one channel write may take only part of the buffer.
            headerBuffer.flip();
            while (headerBuffer.hasRemaining()) {
                channel.write(headerBuffer);
            }
            // write signals
            int i = -1;
            for (Signal signal : signals) {
                i++;
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setValue(i);
                }
                if (signal == null) {
                    continue;
                }
                final SignalMeta meta = metas.get(i);
                // Per signal the order is time deltas (left out for a constant step), then values,
                // then annotation bytes; loadASZ reads them back in the same order.
                if (meta.TIME_PRECISION > 0) {
                    // Deltas start at index 1 because the first time is in the header. Each delta
                    // is cast to the width from getTimePrecision, which holds the greatest step.
                    final ByteBuffer timeBuffer = ByteBuffer.allocateDirect(meta.TIME_BYTES);
                    switch (meta.TIME_PRECISION) {
                        case 1:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.put((byte) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case 2:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.putShort((short) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case 4:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.putInt((int) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case 8:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.putLong(signal.TIME[j] - signal.TIME[j - 1]);
                            }
                            break;
                        default:
                            throw new AssertionError("Unsupported number of bytes for time: "
                                    + meta.TIME_PRECISION);
                    }
                    timeBuffer.flip();
                    while (timeBuffer.hasRemaining()) {
                        channel.write(timeBuffer);
                    }
                }
                final ByteBuffer valuesBuffer = ByteBuffer.allocateDirect(meta.VALUES_BYTES);
                switch (meta.VALUES_PRECISION) {
                    case 1:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            // One- and two-byte widths clamp to the type's range and then round:
                            // 3.6 becomes 4, 300 becomes 127, and −40000 becomes −32768. Four
                            // bytes narrow to single precision.
                            valuesBuffer.put((byte) StrictMath.round(StrictMath.max((double) Byte.MIN_VALUE,
                                    StrictMath.min((double) Byte.MAX_VALUE, signal.VALUES[j]))));
                        }
                        break;
                    case 2:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.putShort((short) StrictMath.round(StrictMath.max((double) Short.MIN_VALUE,
                                    StrictMath.min((double) Short.MAX_VALUE, signal.VALUES[j]))));
                        }
                        break;
                    case 4:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.putFloat((float) signal.VALUES[j]);
                        }
                        break;
                    case 8:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.putDouble(signal.VALUES[j]);
                        }
                        break;
                    default:
                        throw new AssertionError("Unsupported number of bytes for values: "
                                + meta.VALUES_PRECISION);
                }
                valuesBuffer.flip();
                while (valuesBuffer.hasRemaining()) {
                    channel.write(valuesBuffer);
                }
                // processAnnotations filled this buffer when the meta was built.
                meta.annotationsBuffer.flip();
                while (meta.annotationsBuffer.hasRemaining()) {
                    channel.write(meta.annotationsBuffer);
                }
            }
        }
    }

    public static void storeASZ_18dot01(final File file, final Collection<Signal> signals,
            byte precision, JProgressBar... progressBars) throws IOException {
        // Same writer as storeASZ except that metas come from getMeta_18dot01 and the header is
        // tagged "18.01".
        final int signalCount = signals.size();
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(signalCount);
        }
        final List<SignalMeta> metas = new ArrayList<>(signalCount);
        for (Signal signal : signals) {
            metas.add(signal == null ? null : signal.getMeta_18dot01(precision));
        }
        try (OutputStream fos = new FileOutputStream(file);
                OutputStream bos = new BufferedOutputStream(fos, SignalMeta.BUFFER_SIZE);
                OutputStream zos = new GZIPOutputStream(bos, SignalMeta.BUFFER_SIZE);
                WritableByteChannel channel = Channels.newChannel(zos)) {
            // write file header
            final ByteBuffer headerBuffer = new SignalMeta.Header("18.01", metas).getByteBuffer();
            headerBuffer.flip();
            while (headerBuffer.hasRemaining()) {
                channel.write(headerBuffer);
            }
            // write signals
            int i = -1;
            for (Signal signal : signals) {
                i++;
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setValue(i);
                }
                if (signal == null) {
                    continue;
                }
                final SignalMeta meta = metas.get(i);
                if (meta.TIME_PRECISION > 0) {
                    final ByteBuffer timeBuffer = ByteBuffer.allocateDirect(meta.TIME_BYTES);
                    switch (meta.TIME_PRECISION) {
                        case 1:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.put((byte) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case 2:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.putShort((short) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case 4:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.putInt((int) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case 8:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                timeBuffer.putLong(signal.TIME[j] - signal.TIME[j - 1]);
                            }
                            break;
                        default:
                            throw new AssertionError("Unsupported number of bytes for time: "
                                    + meta.TIME_PRECISION);
                    }
                    timeBuffer.flip();
                    while (timeBuffer.hasRemaining()) {
                        channel.write(timeBuffer);
                    }
                }
                final ByteBuffer valuesBuffer = ByteBuffer.allocateDirect(meta.VALUES_BYTES);
                switch (meta.VALUES_PRECISION) {
                    case 1:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.put((byte) StrictMath.round(StrictMath.max((double) Byte.MIN_VALUE,
                                    StrictMath.min((double) Byte.MAX_VALUE, signal.VALUES[j]))));
                        }
                        break;
                    case 2:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.putShort((short) StrictMath.round(StrictMath.max((double) Short.MIN_VALUE,
                                    StrictMath.min((double) Short.MAX_VALUE, signal.VALUES[j]))));
                        }
                        break;
                    case 4:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.putFloat((float) signal.VALUES[j]);
                        }
                        break;
                    case 8:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            valuesBuffer.putDouble(signal.VALUES[j]);
                        }
                        break;
                    default:
                        throw new AssertionError("Unsupported number of bytes for values: "
                                + meta.VALUES_PRECISION);
                }
                valuesBuffer.flip();
                while (valuesBuffer.hasRemaining()) {
                    channel.write(valuesBuffer);
                }
                meta.annotationsBuffer.flip();
                while (meta.annotationsBuffer.hasRemaining()) {
                    channel.write(meta.annotationsBuffer);
                }
            }
        }
    }

    public static void storeASZ_14dot10(File file, Collection<Signal> signals,
            Precision precision) throws IOException {
        // Unlike the other ASZ writers, this one builds the whole uncompressed content in memory
        // and compresses it to the file afterwards. Null entries are not skipped, and progress
        // bars are not used.
        final int signalCount = signals.size();
        // the whole output is buffered before compressing it to the file
        Map<Precision, Long> precisions = new LinkedHashMap<>(4);
        // The insertion order BYTE, SHORT, INT, LONG, kept by LinkedHashMap, makes the loop below
        // pick the smallest width whose maximum exceeds the greatest step.
        precisions.put(Precision.BYTE, (long) Byte.MAX_VALUE);
        precisions.put(Precision.SHORT, (long) Short.MAX_VALUE);
        precisions.put(Precision.INT, (long) Integer.MAX_VALUE);
        precisions.put(Precision.LONG, Long.MAX_VALUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(bytes));
        // Header: MAGIC, the release "14.10" in ASCII, one separator byte 13 and the signal count.
        // loadASZ_14dot10 checks or skips these in the same order.
        stream.write(MAGIC);
        stream.writeBytes("14.10");
        stream.write(13);
        stream.writeInt(signalCount);
        Precision timePrecision;
        try {
            int i = -1;
            for (Signal signal : signals) {
                i++;
                // signal name and tag
                stream.writeUTF(signal.NAME);
                stream.writeUTF(signal.TAG);
                // signal quantity
                stream.writeUTF(signal.QUANTITY.name());
                // signal unit
                stream.writeUTF(signal.UNIT.name());
                // constant time step flag
                final boolean constantTimeStep = signal.hasConstantTimeStep();
                stream.writeBoolean(constantTimeStep);
                stream.writeInt(signal.NUMBER_OF_VALUES);
                // Irregular time is stored as a width byte, then the first time, then deltas.
                // Example: a greatest step of 500 ms fails 500 < 127 and passes 500 < 32767, so
                // SHORT is used.
                if (!constantTimeStep) {
                    timePrecision = Precision.LONG;
                    final long dTmax = signal.getGreatestTimeStep();
                    for (Precision maxPrecision : precisions.keySet()) {
                        if (dTmax < precisions.get(maxPrecision)) {
                            timePrecision = maxPrecision;
                            break;
                        }
                    }
                    stream.writeByte(timePrecision.getByte());
                    stream.writeLong(signal.TIME[0]);
                    switch (timePrecision) {
                        case BYTE:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                stream.writeByte((byte) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case SHORT:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                stream.writeShort((short) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        case INT:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                stream.writeInt((int) (signal.TIME[j] - signal.TIME[j - 1]));
                            }
                            break;
                        default:
                            for (int j = 1; j < signal.NUMBER_OF_VALUES; j++) {
                                stream.writeLong(signal.TIME[j] - signal.TIME[j - 1]);
                            }
                    }
                } else {
                    // the first two time values define the constant time step
                    stream.writeLong(signal.TIME[0]);
                    stream.writeLong(signal.TIME[1]);
                }
                // The byte width of precision is written, but only FLOAT stores floats. BYTE,
                // SHORT and DOUBLE all store doubles, and loadASZ_14dot10 reads them the same way.
                stream.writeByte(precision.getByte());
                switch (precision) {
                    case FLOAT:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            stream.writeFloat((float) signal.VALUES[j]);
                        }
                        break;
                    default:
                        for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                            stream.writeDouble(signal.VALUES[j]);
                        }
                }

                stream.writeInt(signal.ANNOTATIONS.size()); // write the number of annotations to expect
                for (Annotation annotation : signal.ANNOTATIONS) {
                    annotation.write(stream);
                }
            }
        } finally {
            stream.close();
        }

        // The compressed copy streams from the in-memory bytes in 8 KB chunks; closing the
        // GZIPOutputStream finishes the compressed data.
        int size = 8 * 1024; // 8 KB
        byte[] byteArray = new byte[size];
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes.toByteArray());
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream, size)) {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try (GZIPOutputStream outputStream = new GZIPOutputStream(bufferedOutputStream)) {
                int byteCount;
                while ((byteCount = bufferedInputStream.read(byteArray, 0, size)) > 0) {
                    outputStream.write(byteArray, 0, byteCount);
                }
            }
        }
    }

    private static void storeCSV(File file, Collection<Signal> signals, Precision precision,
            JProgressBar... progressBars) throws IOException {
        // Each signal's time and values are copied up front so rows can run across signals. The
        // output is built in memory and written in one go.
        int maxValueCount = 0;
        final int signalCount = signals.size();
        long[][] time = new long[signalCount][];
        double[][] values = new double[signalCount][];
        final String CRLF = "\r\n";
        final StringBuilder tagsNames = new StringBuilder(),
                timeQuantities = new StringBuilder(),
                sUnits = new StringBuilder(),
                csv = new StringBuilder();
        // format for absolute time
        final DateFormat dateFormat = Skin.getDateFormatUTCms();
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(signalCount);
        }
        int i = 0;
        for (Signal signal : signals) {
            for (JProgressBar progressBar : progressBars) {
                progressBar.setValue(i);
            }
            // Three header rows with two columns per signal: tag and name, then "time" and
            // quantity, then the units.
            tagsNames.append(signal.getTag()).append(CSV_SEPARATOR).append(signal.getName()).append(CSV_SEPARATOR);
            timeQuantities.append("time").append(CSV_SEPARATOR).append(signal.getQuantityString()).append(CSV_SEPARATOR);
            // A signal whose first time is 0 is treated as relative: "[ms]" heads its time column
            // and its times are written as plain milliseconds. Otherwise the time header is empty
            // and times become UTC dates with milliseconds. Units row example for relative time:
            // "[ms],[kg/s],".
            if (signal.TIME[0] == 0l) {
                sUnits.append("[ms]");
            }
            sUnits.append(CSV_SEPARATOR).append("[").append(signal.getUnit().toString()).append("]").append(CSV_SEPARATOR);
            time[i] = signal.getTime();
            values[i++] = signal.getValues();
            maxValueCount = StrictMath.max(signal.NUMBER_OF_VALUES, maxValueCount);
        }
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMaximum(maxValueCount);
        }
        // One row per index, up to the longest signal. Each pair ends with a separator, as in
        // "0,1.5,0,2.0," for two signals.
        for (int j = 0; j < maxValueCount; j++) {
            for (JProgressBar progressBar : progressBars) {
                progressBar.setValue(j);
            }
            for (int k = 0; k < signalCount; k++) {
                if (j < time[k].length) {
                    // Raw or formatted time is chosen per signal from its own first time, so one
                    // file can hold both kinds.
                    if (time[k][0] == 0l) {
                        csv.append(time[k][j]);
                    } else {
                        csv.append(dateFormat.format(new Date(time[k][j])));
                    }
                    csv.append(CSV_SEPARATOR);
                    // BYTE and SHORT are clamped and rounded as in the binary writer; INT and LONG
                    // cannot arrive, because store rejects them.
                    switch (precision) {
                        case BYTE:
                            csv.append((byte) StrictMath.round(StrictMath.max((double) Byte.MIN_VALUE,
                                    StrictMath.min((double) Byte.MAX_VALUE, values[k][j])))); // CSV_SEPARATOR added outside
                            break;
                        case SHORT:
                            csv.append((short) StrictMath.round(StrictMath.max((double) Short.MIN_VALUE,
                                    StrictMath.min((double) Short.MAX_VALUE, values[k][j])))); // CSV_SEPARATOR added outside
                            break;
                        case FLOAT:
                            csv.append((float) values[k][j]); // CSV_SEPARATOR added outside
                            break;
                        case DOUBLE:
                            csv.append(values[k][j]); // CSV_SEPARATOR added outside
                            break;
                        default:
                            throw new AssertionError("Unsupported values precision: " + precision);
                    }
                    csv.append(CSV_SEPARATOR);
                } else {
                    // A shorter signal contributes two empty fields, which keeps later signals in
                    // their own columns.
                    csv.append(CSV_SEPARATOR);
                    csv.append(CSV_SEPARATOR);
                }
            }
            csv.append(CRLF);
        }
        // actual writing
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(true);
        }
        // The three header rows and the data are joined with CRLF line ends.
        FileIO.storeASCII(file, tagsNames.toString() + CRLF + timeQuantities.toString() + CRLF
                + sUnits.toString() + CRLF + csv.toString());
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(progressBar.getMaximum());
        }
    }

    private static void storeMAT(File file, Collection<Signal> signals,
            Precision precision, JProgressBar... progressBars) throws IOException {
        final int signalCount = signals.size();
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(signalCount);
        }
        // One MAT struct array S of size 1 × N; each element holds the name, tag, quantity, unit,
        // time and values fields.
        final MLStructure S = new MLStructure("S", new int[]{1, signalCount});
        final double millisToDays = 1.1574074074074074e-08; // 1 / (24 * 60 * 60 * 1000)
        final double matlabDateOffset = 719529; // MATLAB datenum('01-Jan-1970 00:00') = 719529
        int i = -1;
        for (Signal signal : signals) {
            i++;
            for (JProgressBar progressBar : progressBars) {
                progressBar.setValue(i);
            }
            S.setField("name", new MLChar(null, signal.NAME), i);
            S.setField("tag", new MLChar(null, signal.TAG), i);
            S.setField("quantity", new MLChar(null, signal.QUANTITY.toString()), i);
            S.setField("unit", new MLChar(null, signal.UNIT.toString()), i);
            // time
            double[] time = new double[signal.NUMBER_OF_VALUES];
            for (int j = 0; j < time.length; j++) {
                // Epoch milliseconds become day numbers: 86,400,000 ms gives 1 + 719529 = 719530.
                time[j] = millisToDays * signal.TIME[j] + matlabDateOffset;
            }
            S.setField("time", new MLDouble(null, new double[][]{time}), i);
            // FLOAT stores the values in single precision and DOUBLE as a one-row double matrix;
            // BYTE and SHORT throw.
            switch (precision) {
                case FLOAT:
                    // values
                    Float[] values = new Float[signal.NUMBER_OF_VALUES];
                    for (int j = 0; j < signal.NUMBER_OF_VALUES; j++) {
                        values[j] = (float) signal.VALUES[j];
                    }
                    S.setField("values", new MLSingle(null, values, 1), i);
                    break;
                case DOUBLE:
                    S.setField("values", new MLDouble(null, new double[][]{signal.VALUES}), i);
                    break;
                default:
                    throw new AssertionError("Unsupported values precision: " + precision);
            }
        }
        final ArrayList<MLArray> list = new ArrayList<>();
        list.add(S);
        // actual writing
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(true);
        }
        // MatFileWriter writes the list when it is constructed.
        new MatFileWriter(file, list);
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(progressBar.getMaximum());
        }
    }

    private static void storePRN(File file, Collection<Signal> signals,
            JProgressBar... progressBars) throws IOException {
        // Only the first signal's times are used for every row, so all signals must share that
        // time base. A later signal with fewer values than the first sends value[j] out of bounds.
        long[] time = new long[0];
        double[][] values = new double[signals.size()][];
        final StringBuilder prn = new StringBuilder();
        final Calendar calendar = Calendar.getInstance(Skin.GMT, Locale.UK);
        int i = -1;
        for (Signal signal : signals) {
            i++;
            if (i == 0) {
                // assumes that all the time arrays are the same
                time = signal.getTime();
            }
            values[i] = signal.getValues();
        }
        // prepare lines
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(time.length);
        }
        for (int j = 0; j < time.length; j++) {
            for (JProgressBar progressBar : progressBars) {
                progressBar.setValue(j);
            }
            calendar.setTimeInMillis(time[j]);
            // Each row starts with a UTC stamp as day:month:year:HH:MM:SS followed by five spaces.
            // Each value follows, right-aligned in 12 characters with two decimals, using the
            // default format locale for the decimal sign.
            prn.append(String.format("%td:%<tm:%<tY:%<tT     ", calendar));
            for (double[] value : values) {
                prn.append(String.format("%12.2f", value[j]));
            }
            prn.append(String.format("%n"));
        }
        // actual writing
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(true);
        }
        FileIO.storeASCII(file, prn.toString());
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(progressBar.getMaximum());
        }
    }

    private static String storeXLS(File file, Collection<Signal> signals,
            JProgressBar... progressBars) throws Exception {
        // The anonymous class supplies the enclosing method's name for the log record.
        LOGGER.logp(Level.FINE, Signal.class.getName(),
                new Object() {
        }.getClass().getEnclosingMethod().getName(),
                "Exporting to: " + file);
        String out = "";
        int maxValueCount = 0;
        int signalCount = signals.size();
        final String filename = file.getName().replaceFirst(".part", "");
        final String extension;
        final Workbook workbook;
        final int xlsRowLim, xlsColLim;
        // The workbook type comes from the .part name: .xls uses HSSF with 65535 rows and 256
        // columns, and .xlsx uses XSSF with 1048576 rows and 16384 columns.
        if (file.getName().endsWith(".xls.part")) {
            extension = "XLS";
            workbook = new HSSFWorkbook();
            xlsRowLim = 65535;
            xlsColLim = 256;
        } else if (file.getName().endsWith(".xlsx.part")) {
            extension = "XLSX";
            workbook = new XSSFWorkbook();
            xlsRowLim = 1048576;
            xlsColLim = 16384;
        } else {
            throw new IllegalArgumentException("Unsupported file extension: " + filename);
        }
        final boolean hitColLim, hitRowLim;
        // Two columns per signal cap the signal count at half the column limit, 128 for XLS and
        // 8192 for XLSX; further signals are left out.
        if (hitColLim = signalCount > xlsColLim / 2) {
            signalCount = xlsColLim / 2;
        }
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMinimum(0);
            progressBar.setMaximum(signalCount);
        }
        long[][] time = new long[signalCount][];
        double[][] values = new double[signalCount][];
        // calendar for the time cells
        final Calendar cal = Skin.getCalendarUTC();
        // prepare excel workbook and sheets
        final Sheet sheet = workbook.createSheet();
        final CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));
        // cells
        final Row row0 = sheet.createRow(0);
        // Row 0 holds tag and name, row 1 holds the quantity above the value column, and row 2
        // holds "time" and the unit label; data starts at row 3.
        final Row row1 = sheet.createRow(1);
        final Row row2 = sheet.createRow(2);
        int i = 0;
        for (Signal signal : signals) {
            for (JProgressBar progressBar : progressBars) {
                progressBar.setValue(i);
            }
            int column = 2 * i;
            Cell cell = row0.createCell(column);
            cell.setCellValue(signal.getTag());
            cell = row2.createCell(column);
            cell.setCellValue("time");
            column = 2 * i + 1;
            cell = row0.createCell(column);
            cell.setCellValue(signal.getName());
            cell = row1.createCell(column);
            cell.setCellValue(signal.getQuantityString());
            cell = row2.createCell(column);
            cell.setCellValue(signal.getUnit().LABEL);
            time[i] = signal.getTime();
            values[i++] = signal.getValues();
            maxValueCount = StrictMath.max(signal.NUMBER_OF_VALUES, maxValueCount);
            // The loop stops at the capped signal count, so later signals are not read.
            if (i >= signalCount) {
                break;
            }
        }
        // ensure excel limitation not hit
        if (hitRowLim = maxValueCount + 3 > xlsRowLim) {
            maxValueCount = xlsRowLim - 3;
        }
        // Builds the returned notice, for example "Due to a limitation of the XLS file format,
        // data is truncated to the first 128 signals.", followed for XLS by advice to export XLSX.
        if (hitColLim || hitRowLim) {
            out = "Due to a limitation of the " + extension
                    + " file format, data is truncated to the first ";
            if (hitColLim) {
                out += signalCount + " signals";
                if (hitRowLim) {
                    out += " and " + maxValueCount + " values";
                }
            } else {
                out += maxValueCount + " values";
            }
            out += ".";
            if ("XLS".equals(extension)) {
                out += " Whenever possible, export to XLSX which can contain more data.";
            }
        }
        for (JProgressBar progressBar : progressBars) {
            progressBar.setMaximum(maxValueCount);
        }
        LOGGER.config("Converting data.");
        System.gc();
        final Runtime runtime = Runtime.getRuntime();
        try {
            for (int j = 0; j < maxValueCount; j++) {
                for (JProgressBar progressBar : progressBars) {
                    progressBar.setValue(j);
                }
                // Free memory is sampled around each row. If a row consumed more than what
                // remains, for example 60 MB used with 40 MB left, conversion stops with an
                // IOException.
                final long mem0 = runtime.freeMemory();
                final Row row = sheet.createRow(j + 3);
                for (int k = 0; k < signalCount; k++) {
                    if (j < time[k].length) {
                        cal.setTimeInMillis(time[k][j]);
                        int column = 2 * k;
                        Cell cell = row.createCell(column);
                        cell.setCellValue(cal);
                        cell.setCellStyle(style);
                        column = 2 * k + 1;
                        cell = row.createCell(column);
                        cell.setCellValue(values[k][j]);
                    }
                }
                final long mem = runtime.freeMemory();
                if (mem0 - mem > mem) {
                    System.gc();
                    for (JProgressBar progressBar : progressBars) {
                        progressBar.setIndeterminate(false);
                        progressBar.setValue(0);
                    }
                    throw new IOException("Not enough memory to convert data.");
                }
            }
        } catch (OutOfMemoryError error) {
            // On OutOfMemoryError the progress bars are reset, and the error is logged and
            // rethrown to the caller.
            System.gc();
            LOGGER.log(Level.SEVERE, "Not enough memory to convert data for: " + filename, error);
            for (JProgressBar progressBar : progressBars) {
                progressBar.setIndeterminate(false);
                progressBar.setValue(0);
            }
            throw error;
        }
        // actual writing
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(true);
        }
        LOGGER.info("Storing: " + filename);
        // The workbook is written to the .part file in one call; an OutOfMemoryError here is
        // logged and rethrown.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            workbook.write(stream);
        } catch (OutOfMemoryError error) {
            System.gc();
            LOGGER.log(Level.SEVERE, "Not enough memory to write stream to: " + filename, error);
            throw error;
        }
        for (JProgressBar progressBar : progressBars) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(0);
        }
        return out;
    }

    @Override
    public String toString() {
        // For a constant step, the step is shown in whole seconds, so 60000 ms appears as "60 s".
        // Annotations are appended by their toString with no separator.
        String dt = "<variable>";
        if (hasConstantTimeStep()) {
            try {
                dt = String.format("%.0f s", getTimeStep() / 1000d);
            } catch (Exception exception) {
                // keeps "<variable>"
            }
        }
        String out = String.format("%s[tag: %s, name: %s, quantity: %s, unit: %s, sample-hold: %b, time step: %s, number of values: %d, annotations: ",
                getClass().getName(), TAG, NAME, QUANTITY.toString(), UNIT.toString(), sampleHold, dt, NUMBER_OF_VALUES);
        for (Annotation ann : ANNOTATIONS) {
            out += ann.toString();
        }
        return out + "]";
    }

    /**
     * File view for ASZ files in a <code>JFileChooser</code>.
     */
    static class FileView extends javax.swing.filechooser.FileView {

        /**
         * Don't provide name based on extension.
         *
         * @param f the specified file
         * @return {@code null}
         */
        @Override
        public String getName(File f) {
            // Returning null leaves naming to the look and feel's default file view.
            return null;
        }

        /**
         * File description.
         *
         * @param file
         * @return the ASZ description, or {@code null} for other files.
         */
        @Override
        public String getDescription(File file) {
            // ASZ files get the FileIO.Type.ASZ description; other files get null, so the default
            // applies.
            return isASZ(file) ? FileIO.Type.ASZ.getDescription() : null;
        }

        /**
         * Type description.
         *
         * @param file
         * @return the ASZ description, or {@code null} for other files.
         */
        @Override
        public String getTypeDescription(File file) {
            return isASZ(file) ? FileIO.Type.ASZ.getDescription() : null;
        }

        /**
         * Icon representing the file type.
         *
         * @param file
         * @return {@code null}
         */
        @Override
        public Icon getIcon(File file) {
            // Both branches give null, so the default icon is used for every file.
            return isASZ(file) ? null : null;
        }

        private static boolean isASZ(File file) {
            // Compares the lowercased extension part from FileIO.getFileParts with EXTENSION.
            return EXTENSION.equals(FileIO.getFileParts(file)[2].toLowerCase());
        }
    }

    /**
     * Operators used by Signal.math and, on plain numbers, by math(double...). SYMBOL builds
     * result names, and getNumberOfOperands tells Signal.math whether the second signal is used at
     * all.
     */
    public enum Operator {

        ABS("|"),
        ADD(" + "),
        ACOS("cos⁻¹"),
        ASIN("sin⁻¹"),
        ATAN("tan⁻¹"),
        ATAN2("tan⁻¹"),
        CEIL("ceil"),
        CBRT("∛"),
        COS("cos"),
        COSH("cosh"),
        DERIVATIVE("d/dt"),
        DIVIDE(" / "),
        EXP("exp"),
        FLOOR("floor"),
        INTEGRATE("∫"),
        LN("ln"),
        LOG("log₁₀"),
        MAX("max"),
        MEAN("μ"),
        MEDIAN("med"),
        MIN("min"),
        MOD("mod"),
        MULTIPLY(" ⋅ "),
        NEGATE("-"),
        NORMALISE("Z"),
        RAISE("^"),
        REM("rem"),
        ROUND("round"),
        SECOND_DERIVATIVE("d²/dt²"),
        SIGN("sign"),
        SIN("sin"),
        SINH("sinh"),
        SQRT("√"),
        STANDARD_DEVIATION("σ"),
        SUBTRACT(" - "),
        TAN("tan"),
        TANH("tanh"),
        VARIANCE("σ²"),
        LT(" < "),
        LE(" ≤ "),
        EQ(" = "),
        GE(" ≥ "),
        GT(" > ");
        public final String SYMBOL;

        private Operator(String symbol) {
            this.SYMBOL = symbol;
        }

        /**
         * The expected number of operands to this operation.
         *
         * @return 1 or 2, or {@link Integer#MAX_VALUE} for a variable number
         * of operands.
         */
        public int getNumberOfOperands() {
            // 1 means any second operand is ignored, 2 means a pair, and Integer.MAX_VALUE means
            // any count, folded left to right by math(double...).
            switch (this) {
                case ABS:
                case ACOS:
                case ASIN:
                case ATAN:
                case CEIL:
                case CBRT:
                case COS:
                case COSH:
                case DERIVATIVE:
                case EXP:
                case FLOOR:
                case INTEGRATE:
                case LN:
                case LOG:
                case NEGATE:
                case NORMALISE:
                case ROUND:
                case SECOND_DERIVATIVE:
                case SIGN:
                case SIN:
                case SINH:
                case SQRT:
                case TAN:
                case TANH:
                    return 1;
                case ATAN2:
                case MOD:
                case RAISE:
                case REM:
                case LT:
                case LE:
                case EQ:
                case GE:
                case GT:
                    return 2;
                case ADD:
                case DIVIDE:
                case MAX:
                case MEAN:
                case MEDIAN:
                case MIN:
                case MULTIPLY:
                case STANDARD_DEVIATION:
                case SUBTRACT:
                case VARIANCE:
                default:
                    return Integer.MAX_VALUE;
            }
        }

        /**
         * Mathematical operation over input values.
         *
         * @param operands to be operated on, minimum 1.
         * @return result of the operation.
         */
        public double math(double... operands) {
            // An empty operand array gives NaN.
            switch (operands.length) {
                case 0:
                    return Double.NaN;
                // With exactly two operands, the operators that need a pair are handled here;
                // other operators given two operands fall through to the general switch.
                case 2:
                    switch (this) {
                        case ATAN2:
                            return StrictMath.atan2(operands[0], operands[1]);
                        case MOD:
                            return operands[0] % operands[1];
                        case REM:
                            return StrictMath.IEEEremainder(operands[0], operands[1]);
                        case LT:
                            return operands[0] < operands[1] ? 1d : 0d;
                        case LE:
                            return operands[0] <= operands[1] ? 1d : 0d;
                        case EQ:
                            return operands[0] == operands[1] ? 1d : 0d;
                        case GE:
                            return operands[0] >= operands[1] ? 1d : 0d;
                        case GT:
                            return operands[0] > operands[1] ? 1d : 0d;
                    }
            }
            // Unary operators use only the first operand and ignore the rest. Variadic ones fold
            // left: SUBTRACT on 10, 3, 2 gives 5; DIVIDE on 100, 5, 2 gives 10; RAISE on 2, 3, 2
            // gives (2³)² = 64. Pair-only operators given one or three operands reach the default
            // and throw.
            double out = operands[0];
            switch (this) {
                case ABS:
                    return StrictMath.abs(out);
                case ADD:
                    for (int i = 1; i < operands.length; i++) {
                        out += operands[i];
                    }
                    break;
                case ACOS:
                    return StrictMath.acos(out);
                case ASIN:
                    return StrictMath.asin(out);
                case ATAN:
                    return StrictMath.atan(out);
                case CEIL:
                    return StrictMath.ceil(out);
                case CBRT:
                    return StrictMath.cbrt(out);
                case COS:
                    return StrictMath.cos(out);
                case COSH:
                    return StrictMath.cosh(out);
                // On plain numbers these three return the first operand unchanged.
                case DERIVATIVE:
                case NORMALISE:
                case SECOND_DERIVATIVE:
                    break;
                case DIVIDE:
                    for (int i = 1; i < operands.length; i++) {
                        out /= operands[i];
                    }
                    break;
                case EXP:
                    return StrictMath.exp(out);
                case FLOOR:
                    return StrictMath.floor(out);
                case LN:
                    return StrictMath.log(out);
                case LOG:
                    return StrictMath.log10(out);
                case MAX:
                    for (int i = 1; i < operands.length; i++) {
                        out = StrictMath.max(out, operands[i]);
                    }
                    break;
                case MEAN:
                    return Num.mean(operands);
                case MEDIAN:
                    return Num.median(operands);
                case MIN:
                    for (int i = 1; i < operands.length; i++) {
                        out = StrictMath.min(out, operands[i]);
                    }
                    break;
                case MULTIPLY:
                    for (int i = 1; i < operands.length; i++) {
                        out *= operands[i];
                    }
                    break;
                case NEGATE:
                    return -out;
                case RAISE:
                    for (int i = 1; i < operands.length; i++) {
                        out = StrictMath.pow(out, operands[i]);
                    }
                    break;
                case ROUND:
                    return StrictMath.round(out);
                case SIGN:
                    return StrictMath.signum(out);
                case SIN:
                    return StrictMath.sin(out);
                case SINH:
                    return StrictMath.sinh(out);
                case SQRT:
                    return StrictMath.sqrt(out);
                case STANDARD_DEVIATION:
                    return Num.standardDeviation(operands);
                case SUBTRACT:
                    for (int i = 1; i < operands.length; i++) {
                        out -= operands[i];
                    }
                    break;
                case TAN:
                    return StrictMath.tan(out);
                case TANH:
                    return StrictMath.tanh(out);
                case VARIANCE:
                    return Num.variance(operands);
                default:
                    throw new AssertionError("Unsupported operator: " + this);
            }
            return out;
        }

        @Override
        public String toString() {
            // Operators not listed take their enum name, lowercased with spaces: SECOND_DERIVATIVE
            // gives "second derivative".
            switch (this) {
                case ABS:
                    return "absolute";
                case ACOS:
                    return "arc cosine";
                case ASIN:
                    return "arc sine";
                case ATAN:
                    return "arc tangent";
                case ATAN2:
                    return "two argument arc tangent";
                case CBRT:
                    return "cube root";
                case COS:
                    return "cosine";
                case COSH:
                    return "hyperbolic cosine";
                case LN:
                    return "natural logarithm";
                case LOG:
                    return "base 10 logarithm";
                case MOD:
                    return "modulo";
                case RAISE:
                    return "raise power";
                case REM:
                    return "remainder";
                case SIN:
                    return "sine";
                case SINH:
                    return "hyperbolic sine";
                case SQRT:
                    return "square root";
                case TAN:
                    return "tangent";
                case TANH:
                    return "hyperbolic tangent";
                case LT:
                    return "less-than";
                case LE:
                    return "less-than or equal to";
                case EQ:
                    return "equal to";
                case GE:
                    return "greater-than or equal to";
                case GT:
                    return "greater-than";
                default:
                    return name().toLowerCase().replace('_', ' ');
            }
        }
    }

    /**
     * Values for signal quantities.
     */
    public enum Quantity {

        /**
         * Each Unit lists which of these quantities it can express, and OTHER is the fallback of
         * getQuantity and of the math results.
         */
        ACCELERATION,
        ANGLE,
        CURRENT,
        DENSITY,
        DIAMETER,
        DIELECTRIC_CONSTANT,
        DURATION,
        DYNAMIC_VISCOSITY,
        ENTHALPY,
        FORCE,
        FRACTION,
        FREQUENCY,
        HEAT,
        HEAT_FLUX,
        HEAT_TRANSFER_COEFFICIENT,
        ISOBARIC_CUBIC_EXPANSION_COEFFICIENT,
        ISOTHERMAL_COMPRESSIBILITY,
        KINEMATIC_VISCOSITY,
        LENGTH,
        MASS,
        MASS_FLOW,
        NUSSELT_NUMBER,
        POWER,
        POWER_TRANSIENT,
        PRANDTL_NUMBER,
        PRESSURE,
        PRESSURE_DROP,
        PRESSURE_TRANSIENT,
        REFRACTIVE_INDEX,
        REYNOLDS_NUMBER,
        SPECIFIC_ENTHALPY,
        SPECIFIC_ENTROPY,
        SPECIFIC_INTERNAL_ENERGY,
        SPECIFIC_ISOBARIC_HEAT_CAPACITY,
        SPECIFIC_ISOCHORIC_HEAT_CAPACITY,
        SPECIFIC_VOLUME,
        STRESS,
        SURFACE_TENSION,
        TEMPERATURE,
        TEMPERATURE_TRANSIENT,
        THERMAL_DIFFUSIVITY,
        THERMAL_CONDUCTIVITY,
        THICKNESS,
        USAGE_FACTOR,
        VAPOUR_FRACTION,
        VELOCITY,
        VOLTAGE,
        VOLUME_FLOW,
        WATER_LEVEL,
        WAVELENGTH,
        WEIGHT,
        OTHER;

        @Override
        public String toString() {
            // Names are lowercased with spaces, except that the three named dimensionless numbers
            // keep their capital: REYNOLDS_NUMBER gives "Reynolds number".
            switch (this) {
                case NUSSELT_NUMBER:
                case PRANDTL_NUMBER:
                case REYNOLDS_NUMBER:
                    return name().substring(0, 1) + name().substring(1).toLowerCase().replaceAll("_", " ");
                default:
                    return name().toLowerCase().replaceAll("_", " ");
            }
        }

        /**
         * From the string-representation of a <code>Quantity</code> to an enum.
         * <p>
         * Because there could be different representations for the same
         * quantity, this should be kept updated.</p>
         *
         * @param quantity
         * @return the <code>Quantity</code> that matches best the parameter.
         */
        public static Quantity getQuantity(String quantity) {
            // Matches toString exactly after trimming: "water level" gives WATER_LEVEL, while
            // "Water level" falls back to OTHER.
            quantity = quantity.trim();
            for (Quantity candidate : Quantity.values()) {
                if (candidate.toString().equals(quantity)) {
                    return candidate;
                }
            }
            return OTHER;
        }

        /**
         * Units that correspond to quantity.
         *
         * @return units that could correspond to this quantity
         */
        public EnumSet<Unit> getUnits() {
            // Collects every unit whose QUANTITIES contains this quantity, in declaration order;
            // for example WEIGHT gives N, kN and MN.
            EnumSet<Unit> units = EnumSet.noneOf(Unit.class);
            for (Unit unit : Unit.values()) {
                for (Quantity quantity : unit.QUANTITIES) {
                    if (quantity.equals(this)) {
                        units.add(unit);
                        break;
                    }
                }
            }
            return units;
        }
    }

    /**
     * Values for units.
     *
     * Rem: Remember to update {@link #getUnit(String)} when editing.
     */
    public enum Unit {

        /**
         * Special unit for non-dimensional quantities.
         */
        none(new Quantity[]{Quantity.OTHER, Quantity.FRACTION,
            Quantity.NUSSELT_NUMBER, Quantity.PRANDTL_NUMBER,
            Quantity.REFRACTIVE_INDEX, Quantity.REYNOLDS_NUMBER,
            Quantity.USAGE_FACTOR, Quantity.VAPOUR_FRACTION}, 1d, 0d, ""),
        /**
         * Each unit equals base × SCALE + BIAS, where the quantity's base unit has SCALE 1 and
         * BIAS 0. For DURATION the base is s, so ms has SCALE 1000. The first listed quantity is
         * the constructor's default and the one convert compares.
         */
        ms(new Quantity[]{Quantity.DURATION}, 1000d, 0d, "ms"),
        s(new Quantity[]{Quantity.DURATION}, 1d, 0d, "s"),
        min(new Quantity[]{Quantity.DURATION}, 1d / 60d, 0d, "min"),
        hour(new Quantity[]{Quantity.DURATION}, 1d / 60d / 60d, 0d, "h"),
        day(new Quantity[]{Quantity.DURATION}, 1d / 24d / 60d / 60d, 0d, "day"),
        week(new Quantity[]{Quantity.DURATION}, 1d / 7d / 24d / 60d / 60d, 0d, "week"),
        year(new Quantity[]{Quantity.DURATION}, 1d / 365d / 24d / 60d / 60d, 0d, "year"),
        A(new Quantity[]{Quantity.CURRENT}, 1d, 0d, "A"),
        mA(new Quantity[]{Quantity.CURRENT}, 1000d, 0d, "mA"),
        /**
         * Angles use degrees as the base, and radian has SCALE π/180, so 180° converts to π.
         */
        degree(new Quantity[]{Quantity.ANGLE}, 1d, 0d, "°"),
        radian(new Quantity[]{Quantity.ANGLE}, StrictMath.PI / 180d, 0d, "rad"),
        percent(new Quantity[]{Quantity.FRACTION}, 100d, 0d, "%"),
        ppm(new Quantity[]{Quantity.FRACTION}, 1e6, 0d, "ppm"),
        kg(new Quantity[]{Quantity.MASS}, 1d, 0d, "kg"),
        lb(new Quantity[]{Quantity.MASS}, 1d / POUND, 0d, "lb"),
        kg_m3(new Quantity[]{Quantity.DENSITY}, 1d, 0d, "kg/m³"),
        kg_s(new Quantity[]{Quantity.MASS_FLOW}, 1d, 0d, "kg/s"),
        kg_h(new Quantity[]{Quantity.MASS_FLOW}, 3600d, 0d, "kg/h"),
        lb_s(new Quantity[]{Quantity.MASS_FLOW}, 1d / POUND, 0d, "lb/s"),
        lb_h(new Quantity[]{Quantity.MASS_FLOW}, 3600d / POUND, 0d, "lb/h"),
        klb_h(new Quantity[]{Quantity.MASS_FLOW}, 3.6d / POUND, 0d, "klb/h"),
        mT_h(new Quantity[]{Quantity.MASS_FLOW}, 3.6d, 0d, "mT/h"),
        lbf(new Quantity[]{Quantity.FORCE}, 1d / (POUND * G0), 0d, "lbf"),
        N(new Quantity[]{Quantity.FORCE, Quantity.WEIGHT}, 1d, 0d, "N"),
        kN(new Quantity[]{Quantity.FORCE, Quantity.WEIGHT}, 1e-3, 0d, "kN"),
        MN(new Quantity[]{Quantity.FORCE, Quantity.WEIGHT}, 1e-6, 0d, "MN"),
        /**
         * Pressure uses bar(a) as the base. Gauge units carry a negative BIAS equal to one bar in
         * their own scale, so 2 bar(a) gives 2 × 1 − 1 = 1 bar(g).
         */
        barA(new Quantity[]{Quantity.PRESSURE}, 1d, 0d, "bar(a)"),
        barG(new Quantity[]{Quantity.PRESSURE}, 1d, -1d, "bar(g)"),
        bar_min(new Quantity[]{Quantity.PRESSURE_TRANSIENT}, 60d, 0d, "bar/min"),
        bar_s(new Quantity[]{Quantity.PRESSURE_TRANSIENT}, 1d, 0d, "bar/s"),
        /**
         * INCH² / (POUND × G0) × 1e5 ≈ 14.504, so 1 bar(a) is about 14.5 psi(a); psiG also
         * subtracts that amount as its BIAS.
         */
        psiA(new Quantity[]{Quantity.PRESSURE}, INCH * INCH / (POUND * G0) * 1e5, 0d, "psi(a)"),
        psiG(new Quantity[]{Quantity.PRESSURE},
                INCH * INCH / (POUND * G0) * 1e5, -INCH * INCH / (POUND * G0) * 1e5, "psi(g)"),
        N_m(new Quantity[]{Quantity.SURFACE_TENSION}, 1d, 0d, "N/m"),
        /**
         * Stress and pressure drop share the bar base: N/m² and Pa have SCALE 1e5, and MPa has
         * 1e-1.
         */
        N_m2(new Quantity[]{Quantity.STRESS, Quantity.PRESSURE_DROP}, 1e5, 0d, "N/m²"),
        N_mm2(new Quantity[]{Quantity.STRESS, Quantity.PRESSURE_DROP}, 1e-1, 0d, "N/mm²"),
        Pa(new Quantity[]{Quantity.STRESS, Quantity.PRESSURE_DROP}, 1e5, 0d, "Pa"),
        PaA(new Quantity[]{Quantity.PRESSURE}, 1e5, 0d, "Pa(a)"),
        PaG(new Quantity[]{Quantity.PRESSURE}, 1e5, -1e5, "Pa(g)"),
        kPa(new Quantity[]{Quantity.STRESS, Quantity.PRESSURE_DROP}, 1e2, 0d, "kPa"),
        kPaA(new Quantity[]{Quantity.PRESSURE}, 1e2, 0d, "kPa(a)"),
        kPaG(new Quantity[]{Quantity.PRESSURE}, 1e2, -1e2, "kPa(g)"),
        MPa(new Quantity[]{Quantity.STRESS, Quantity.PRESSURE_DROP}, 1e-1, 0d, "MPa"),
        MPaA(new Quantity[]{Quantity.PRESSURE}, 1e-1, 0d, "MPa(a)"),
        MPaG(new Quantity[]{Quantity.PRESSURE}, 1e-1, -1e-1, "MPa(g)"),
        GPa(new Quantity[]{Quantity.STRESS, Quantity.PRESSURE_DROP}, 1e-4, 0d, "GPa"),
        GPaA(new Quantity[]{Quantity.PRESSURE}, 1e-4, 0d, "GPa(a)"),
        GPaG(new Quantity[]{Quantity.PRESSURE}, 1e-4, -1e-4, "GPa(g)"),
        Pas(new Quantity[]{Quantity.DYNAMIC_VISCOSITY}, 1d, 0d, "Pa·s"),
        m2_s(new Quantity[]{Quantity.KINEMATIC_VISCOSITY, Quantity.THERMAL_DIFFUSIVITY}, 1d, 0d, "m²/s"),
        /**
         * Temperature uses °C as the base; Kelvin adds 273.15, so 20 °C is 293.15 K.
         */
        Celsius(new Quantity[]{Quantity.TEMPERATURE}, 1d, 0d, "°C"),
        Kelvin(new Quantity[]{Quantity.TEMPERATURE}, 1d, 273.15, "K"),
        Kelvin_min(new Quantity[]{Quantity.TEMPERATURE_TRANSIENT}, 60d, 0d, "K/min"),
        Kelvin_s(new Quantity[]{Quantity.TEMPERATURE_TRANSIENT}, 1d, 0d, "K/s"),
        /**
         * Rankine and Fahrenheit multiply by 1.8 and add 491.67 or 32, so 100 °C gives 671.67 °R
         * and 212 °F.
         */
        Rankine(new Quantity[]{Quantity.TEMPERATURE}, 1.8d, 491.67, "°R"),
        Rankine_min(new Quantity[]{Quantity.TEMPERATURE_TRANSIENT}, 60d, 0d, "°R/min"),
        Rankine_s(new Quantity[]{Quantity.TEMPERATURE_TRANSIENT}, 1d, 0d, "°R/s"),
        Fahrenheit(new Quantity[]{Quantity.TEMPERATURE}, 1.8d, 32d, "°F"),
        _Kelvin(new Quantity[]{Quantity.ISOBARIC_CUBIC_EXPANSION_COEFFICIENT}, 1d, 0d, "1/K"),
        _Pa(new Quantity[]{Quantity.ISOTHERMAL_COMPRESSIBILITY}, 1e-6, 0d, "1/Pa"),
        _MPa(new Quantity[]{Quantity.ISOTHERMAL_COMPRESSIBILITY}, 1d, 0d, "1/MPa"),
        BTU(new Quantity[]{Quantity.ENTHALPY, Quantity.HEAT}, 0.9478169879134378 / 1000d, 0d, "BTU"),
        cal(new Quantity[]{Quantity.ENTHALPY, Quantity.HEAT}, 0.2390057361376673, 0d, "cal"),
        kcal(new Quantity[]{Quantity.ENTHALPY, Quantity.HEAT}, 0.2390057361376673 / 1000, 0d, "kcal"),
        /**
         * Energy uses J as the base; kJ and MJ scale by 1e-3 and 1e-6, and cal by about 0.239.
         */
        J(new Quantity[]{Quantity.ENTHALPY, Quantity.HEAT}, 1d, 0d, "J"),
        kJ(new Quantity[]{Quantity.ENTHALPY, Quantity.HEAT}, 1d / 1e3d, 0d, "kJ"),
        MJ(new Quantity[]{Quantity.ENTHALPY, Quantity.HEAT}, 1d / 1e6d, 0d, "MJ"),
        J_kg(new Quantity[]{Quantity.SPECIFIC_ENTHALPY, Quantity.SPECIFIC_INTERNAL_ENERGY}, 1000d, 0d, "J/kg"),
        kJ_kg(new Quantity[]{Quantity.SPECIFIC_ENTHALPY, Quantity.SPECIFIC_INTERNAL_ENERGY}, 1d, 0d, "kJ/kg"),
        J_kgK(new Quantity[]{Quantity.SPECIFIC_ENTROPY,
            Quantity.SPECIFIC_ISOBARIC_HEAT_CAPACITY, Quantity.SPECIFIC_ISOCHORIC_HEAT_CAPACITY}, 1000d, 0d, "J/(kg·K)"),
        kJ_kgK(new Quantity[]{Quantity.SPECIFIC_ENTROPY,
            Quantity.SPECIFIC_ISOBARIC_HEAT_CAPACITY, Quantity.SPECIFIC_ISOCHORIC_HEAT_CAPACITY}, 1d, 0d, "kJ/(kg·K)"),
        kW_m2(new Quantity[]{Quantity.HEAT_FLUX}, 1d, 0d, "kW/m²"),
        kW_m2K(new Quantity[]{Quantity.HEAT_TRANSFER_COEFFICIENT}, 1d, 0d, "kW/(m²·K)"),
        W_m2K(new Quantity[]{Quantity.HEAT_TRANSFER_COEFFICIENT}, 1e3, 0d, "W/(m²·K)"),
        /**
         * Lengths, diameters, levels, thicknesses and wavelengths all share m as the base, so
         * these units convert among each other whenever the signal's quantity is in both lists.
         */
        m(new Quantity[]{Quantity.LENGTH, Quantity.DIAMETER, Quantity.WATER_LEVEL,
            Quantity.THICKNESS, Quantity.WAVELENGTH}, 1d, 0d, "m"),
        m_s(new Quantity[]{Quantity.VELOCITY}, 1d, 0d, "m/s"),
        ft_s(new Quantity[]{Quantity.VELOCITY}, 1d / (12d * INCH), 0d, "ft/s"),
        m_s2(new Quantity[]{Quantity.ACCELERATION}, 1d, 0d, "m/s²"),
        km_h(new Quantity[]{Quantity.VELOCITY}, 3.6d, 0d, "km/h"),
        m3_h(new Quantity[]{Quantity.VOLUME_FLOW}, 1d, 0d, "m³/h"),
        m3_kg(new Quantity[]{Quantity.SPECIFIC_VOLUME}, 1d, 0d, "m³/kg"),
        ft3_lb(new Quantity[]{Quantity.SPECIFIC_VOLUME},
                POUND / (1728d * INCH * INCH * INCH), 0d, "ft³/lb"),
        inch(new Quantity[]{Quantity.LENGTH, Quantity.DIAMETER, Quantity.WATER_LEVEL,
            Quantity.THICKNESS, Quantity.WAVELENGTH}, 1d / INCH, 0d, "inch"),
        foot(new Quantity[]{Quantity.LENGTH, Quantity.DIAMETER, Quantity.WATER_LEVEL,
            Quantity.THICKNESS, Quantity.WAVELENGTH}, 1d / (12d * INCH), 0d, "ft"),
        mm(new Quantity[]{Quantity.LENGTH, Quantity.DIAMETER, Quantity.WATER_LEVEL,
            Quantity.THICKNESS, Quantity.WAVELENGTH}, 1e3, 0d, "mm"),
        mum(new Quantity[]{Quantity.LENGTH, Quantity.DIAMETER, Quantity.WATER_LEVEL,
            Quantity.THICKNESS, Quantity.WAVELENGTH}, 1e6, 0d, "μm"),
        nm(new Quantity[]{Quantity.LENGTH, Quantity.DIAMETER, Quantity.WATER_LEVEL,
            Quantity.THICKNESS, Quantity.WAVELENGTH}, 1e9, 0d, "nm"),
        Hz(new Quantity[]{Quantity.FREQUENCY}, 1d, 0d, "Hz"),
        rpm(new Quantity[]{Quantity.FREQUENCY}, 60d, 0d, "rpm"),
        mV(new Quantity[]{Quantity.VOLTAGE}, 1e3, 0d, "mV"),
        V(new Quantity[]{Quantity.VOLTAGE}, 1d, 0d, "V"),
        kV(new Quantity[]{Quantity.VOLTAGE}, 1e-3, 0d, "kV"),
        /**
         * Power uses MW as the base; W has SCALE 1e6, so 2 MW converts to 2e6 W.
         */
        mW(new Quantity[]{Quantity.POWER}, 1e9, 0d, "mW"),
        W(new Quantity[]{Quantity.POWER}, 1e6, 0d, "W"),
        kW(new Quantity[]{Quantity.POWER}, 1e3, 0d, "kW"),
        MW(new Quantity[]{Quantity.POWER}, 1d, 0d, "MW"),
        MW_min(new Quantity[]{Quantity.POWER_TRANSIENT}, 60d, 0d, "MW/min"),
        MW_s(new Quantity[]{Quantity.POWER_TRANSIENT}, 1d, 0d, "MW/s"),
        W_mK(new Quantity[]{Quantity.THERMAL_CONDUCTIVITY}, 1e3, 0d, "W/(m·K)"),
        kW_mK(new Quantity[]{Quantity.THERMAL_CONDUCTIVITY}, 1d, 0d, "kW/(m·K)"),
        MW_mK(new Quantity[]{Quantity.THERMAL_CONDUCTIVITY}, 1e-3, 0d, "MW/(m·K)");
        /**
         * Order matters: entry 0 is the default quantity and the one convert checks.
         */
        public final Quantity[] QUANTITIES;
        /**
         * Multiplication factor relative to the base unit of the quantity.
         */
        private final double SCALE;
        /**
         * Offset relative to the base unit of the quantity, e.g., for
         * {@code Kelvin}.
         */
        private final double BIAS;
        /**
         * LABEL is the display text returned by toString. storeASZ_14dot10 writes name() instead,
         * which loadASZ_14dot10 needs for Unit.valueOf.
         */
        public final String LABEL;

        /**
         * SCALE and BIAS are private, so conversions go through convert and convertTo.
         */
        private Unit(Quantity[] quantities, double scale, double bias, String label) {
            this.QUANTITIES = quantities;
            this.SCALE = scale;
            this.BIAS = bias;
            this.LABEL = label;
        }

        /**
         * The character chain to add for a string containing a number before
         * adding a unit.
         *
         * @return the label, preceded by a space for most units.
         */
        public String addUnit() {
            // Units written directly after a number, like "12°C" or "50%", get no space, and none
            // returns its empty label. All others get one space, as in "12 kg".
            switch (this) {
                case none:
                case degree:
                case percent:
                case Celsius:
                case Rankine:
                case Fahrenheit:
                    return LABEL;
                default:
                    return " " + LABEL;
            }
        }

        /**
         * From the string representation of a <code>Unit</code> to an enum.
         * <p>
         * Because there could be different representations for the same unit,
         * this should be kept updated.</p>
         *
         * @param unit
         * @return the <code>Unit</code> that matches best the parameter.
         */
        public static Unit getUnit(String unit) {
            // Three passes in order: exact label, then label ignoring case, then fixed aliases;
            // anything else gives none. Order matters: "MW" matches MW exactly, while "mw" takes
            // the first match ignoring case in declaration order, which is mW.
            unit = unit.trim();
            // look for identical match
            for (Unit candidate : Unit.values()) {
                if (candidate.LABEL.equals(unit)) {
                    return candidate;
                }
            }
            // look for similar match
            for (Unit candidate : Unit.values()) {
                if (candidate.LABEL.equalsIgnoreCase(unit)) {
                    return candidate;
                }
            }
            // special cases
            if ("barg".equalsIgnoreCase(unit)) {
                // Aliases cover labels without brackets or symbols, for example "barg", "degC" and
                // "deg F", plus "1/min" for rpm.
                return barG;
            }
            if ("bara".equalsIgnoreCase(unit)) {
                return barA;
            }
            if ("psig".equalsIgnoreCase(unit)) {
                return psiG;
            }
            if ("psia".equalsIgnoreCase(unit)) {
                return psiA;
            }
            if ("Celsius".equalsIgnoreCase(unit)
                    || "C".equalsIgnoreCase(unit)
                    || "degC".equalsIgnoreCase(unit)
                    || "deg C".equalsIgnoreCase(unit)) {
                return Celsius;
            }
            if ("Fahrenheit".equalsIgnoreCase(unit)
                    || "F".equalsIgnoreCase(unit)
                    || "degF".equalsIgnoreCase(unit)
                    || "deg F".equalsIgnoreCase(unit)) {
                return Fahrenheit;
            }
            if ("p/h".equalsIgnoreCase(unit)) {
                return lb_h;
            }
            if ("kp/h".equalsIgnoreCase(unit)) {
                return klb_h;
            }
            if ("1/min".equalsIgnoreCase(unit)) {
                return rpm;
            }
            return none;
        }

        @Override
        public String toString() {
            // Returns LABEL, so CSV and MAT exports and getLabel show text like "kg/s" rather than
            // the enum name.
            return LABEL;
        }
    }

    /**
     * Precision to use when converting values.
     */
    public enum Precision {

        /**
         * Byte widths double as codes in files. FLOAT and INT share 4, and DOUBLE and LONG share
         * 8, so a width byte needs getFloat or getInteger to be read as one family.
         */
        BYTE, SHORT, INT, LONG, FLOAT, DOUBLE;

        /**
         * Package-private width in bytes; toString derives the bit count from it.
         */
        byte getByte() {
            switch (this) {
                case BYTE:
                    return 1;
                case SHORT:
                    return 2;
                case INT:
                    return 4;
                case LONG:
                    return 8;
                case FLOAT:
                    return 4;
                case DOUBLE:
                    return 8;
                default:
                    throw new AssertionError("Unsupported precision: " + this);
            }
        }

        /**
         * Maps 1, 2, 4 and 8 to BYTE, SHORT, FLOAT and DOUBLE; any other byte throws
         * AssertionError.
         */
        public static Precision getFloat(byte b) {
            if (b == BYTE.getByte()) {
                return BYTE;
            } else if (b == SHORT.getByte()) {
                return SHORT;
            } else if (b == FLOAT.getByte()) {
                return FLOAT;
            } else if (b == DOUBLE.getByte()) {
                return DOUBLE;
            }
            throw new AssertionError("Byte argument is not a float: " + b);
        }

        /**
         * The precision matching the string representation.
         *
         * @param value obtained from passing {@link #toString()}, which
         * represents the desired returned enum.
         * @return the first precision with that string representation.
         */
        public static Precision getInstance(String value) {
            // Inverse of toString: "32-bit floating point" gives FLOAT and "32-bit signed integer"
            // gives INT; unmatched text throws.
            for (Precision candidate : Precision.values()) {
                if (candidate.toString().equals(value)) {
                    return candidate;
                }
            }
            throw new AssertionError("Unsupported Signal.Precision: " + value);
        }

        /**
         * Maps 1, 2, 4 and 8 to BYTE, SHORT, INT and LONG; loadASZ_14dot10 uses it for time
         * widths.
         */
        public static Precision getInteger(byte b) {
            if (b == BYTE.getByte()) {
                return BYTE;
            } else if (b == SHORT.getByte()) {
                return SHORT;
            } else if (b == INT.getByte()) {
                return INT;
            } else if (b == LONG.getByte()) {
                return LONG;
            }
            throw new AssertionError("Byte argument is not an integer: " + b);
        }

        @Override
        public String toString() {
            // Bits equal bytes × 8, so SHORT reads "16-bit signed integer".
            switch (this) {
                case BYTE:
                case SHORT:
                case INT:
                case LONG:
                    return String.format("%d-bit signed integer", getByte() * 8);
                case FLOAT:
                case DOUBLE:
                    return String.format("%d-bit floating point", getByte() * 8);
                default:
                    throw new AssertionError("Unsupported precision: " + this);
            }
        }
    }
}

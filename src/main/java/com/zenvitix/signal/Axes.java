/*
 * Abstract Swing base for plot components. It holds the display flags, grid and scale choices,
 * annotation hit areas and listeners that subclasses draw from. Subclasses supply limit
 * calculation, clearing, duplication, resizing and percentage scaling. The constructor styles the
 * component from Skin and forwards every resize to setDimension. Toggle setters change a flag and
 * repaint only the plot box, while setScale recalculates limits before repainting. Hovering looks
 * up annotation shapes in visAnnMap to build tooltips, and nested types carry grid and scale
 * flags, listener callbacks and calendar time steps.
 */
package com.zenvitix.signal;

import com.zenvitix.Main;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

public abstract class Axes extends JComponent {

    /**
     * Stop painting the image after this much time has passed, in
     * nanoseconds. Default is 2 seconds.
     */
    protected static long paintingTimeout = 2 * (long) 1e9;

    protected static final float MARGIN_Y = 0.01f;
    protected static final float X_FACTOR = 1.00f;
    protected static final float Y_FACTOR = 1.00f;
    protected static final float STROKE_WIDTH = 2;

    /**
     * Widths run from a 0.2 hairline to 5.0. All but the first and last use rounded caps and
     * joins, and the last draws 1-unit dashes separated by 5-unit gaps.
     */
    protected static final BasicStroke[] STROKES;

    static {
        STROKES = new BasicStroke[]{
            new BasicStroke(0.2f),
            new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
            new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
            new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
            new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
            new BasicStroke(5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
            new BasicStroke(0.75f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{1, 5}, 0) // thin dashed
        };
    }

    protected static final DSP.ResamplingMethod[] RESAMPLING_METHODS = new DSP.ResamplingMethod[]{
        DSP.Interpolate.LINEAR,
        DSP.Extrapolate.NEAREST
    };


    /**
     * Maps digits, 'i', 'n', signs and parentheses to Unicode superscript forms. 1, 2 and 3 come
     * from the Latin-1 block, and the rest come from the block starting at U+2070.
     */
    private static final Map<Character, Character> SUPERSCRIPT_MAP = new HashMap<>();

    static {
        SUPERSCRIPT_MAP.put('2', '\u00B2');
        SUPERSCRIPT_MAP.put('3', '\u00B3');
        SUPERSCRIPT_MAP.put('1', '\u00B9');
        SUPERSCRIPT_MAP.put('0', '\u2070');
        SUPERSCRIPT_MAP.put('i', '\u2071');
        SUPERSCRIPT_MAP.put('4', '\u2074');
        SUPERSCRIPT_MAP.put('5', '\u2075');
        SUPERSCRIPT_MAP.put('6', '\u2076');
        SUPERSCRIPT_MAP.put('7', '\u2077');
        SUPERSCRIPT_MAP.put('8', '\u2078');
        SUPERSCRIPT_MAP.put('9', '\u2079');
        SUPERSCRIPT_MAP.put('+', '\u207A');
        SUPERSCRIPT_MAP.put('-', '\u207B');
        SUPERSCRIPT_MAP.put('=', '\u207C');
        SUPERSCRIPT_MAP.put('(', '\u207D');
        SUPERSCRIPT_MAP.put(')', '\u207E');
        SUPERSCRIPT_MAP.put('n', '\u207F');
    }

    protected boolean showAnns = false;
    protected boolean showToolTips = true;
    protected boolean percScale = false;
    protected boolean showLines = true;
    protected boolean showMarkers = false;
    protected double minRes;
    protected int fontSize;
    protected String xLabel = "";
    protected String yLabel = "";
    /**
     * Volatile, so a new plot area set on one thread is seen by others. The toggle setters repaint
     * only this rectangle.
     */
    protected volatile Rectangle box = new Rectangle();
    /**
     * Visible annotation shapes mapped to their annotations.
     */
    protected final Map<Shape, Annotation> visAnnMap = new HashMap<>();
    /**
     * Final fixes only the reference: Insets has public fields, so the four margins can still
     * change.
     */
    final Insets MARGIN = new Insets(0, 0, 0, 0);
    protected Color[] colours = new Color[0];
    protected LineStyle[] styles = new LineStyle[0];
    protected Point point0 = new Point();
    /**
     * A raw HashSet array, because Java cannot create arrays of a generic type.
     */
    protected Set<Shape>[] visShapes = new HashSet[0];
    /**
     * A HashSet, so adding the same listener twice registers it only once.
     */
    protected final Set<Listener> LISTENERS = new HashSet<>();
    public Grid grid = new Grid(true, true);
    public Scale scale = new Scale(Scale.Type.LINEAR, Scale.Type.LINEAR);

    /**
     * Creates a new abstract axes.
     *
     * @param dim the preferred dimensions
     */
    protected Axes(Dimension dim) {
        super.setBackground(Skin.getBackground());
        super.setDoubleBuffered(true);
        super.setFont(Skin.getFont());
        super.setForeground(Skin.getForeground());
        super.setOpaque(false);
        super.setPreferredSize(dim);
        super.setSize(dim.width, dim.height);
        // A non-null tooltip, even an empty one, registers the component with Swing's
        // ToolTipManager. That registration is what makes Swing call getToolTipText(MouseEvent) on
        // hover.
        super.setToolTipText("");
        // Every resize, including one made by a layout manager, reaches the subclass's
        // setDimension with the new size.
        super.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Follow the new component size.
                setDimension(((Axes) e.getSource()).getSize());
            }
        });
    }

    public void addAxesListener(Listener l) {
        LISTENERS.add(l);
    }

    /**
     * Initialization of min and max values.
     */
    abstract void calcLimits();

    public abstract void clear();

    /**
     * @return a duplicate of these axes
     */
    public abstract Axes duplicate();

    public boolean getPercentageScale() {
        return this.percScale;
    }

    public boolean getShowLines() {
        return this.showLines;
    }

    public boolean getShowMarkers() {
        return this.showMarkers;
    }

    /**
     * @param integer the number to convert
     * @return a superscript string based on the input integer
     */
    public static String getSuperscript(int integer) {
        // Integer.toString yields only digits and an optional '-', and each has a map entry, so
        // get never returns null here. -12 becomes superscript minus, one, two.
        char[] chars = Integer.toString(integer).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = SUPERSCRIPT_MAP.get(chars[i]);
        }
        return new String(chars);
    }

    /**
     * This displays the description of an <em>Annotation</em> if the mouse
     * hovers over a shape of an annotation.
     *
     * @param event Event which triggered this method call
     * @return the annotation description if present, otherwise <tt>null</tt>
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // Returning null makes Swing show no tooltip.
        if (!showToolTips) {
            return null;
        }

        Point p = event.getPoint();
        // HashMap order is unspecified, so where shapes overlap, any one of them may supply the
        // text.
        for (Shape s : visAnnMap.keySet()) {
            if (s.contains(p)) {
                return visAnnMap.get(s).getDescription();
            } else if (s instanceof Line2D && ((Line2D) s).ptSegDistSq(p) < 16) {
                return visAnnMap.get(s).getDescription();
            }
        }
        return null;
    }

    public void removeAxesListeners() {
        LISTENERS.clear();
    }

    /**
     * Adds 0.5 and truncates. Truncation goes toward zero, so 2.5 gives 3 but -1.7 gives -1.
     */
    protected int round(double d) {
        return (int) (d + 0.5);
    }

    protected int round(float f) {
        return (int) (f + 0.5f);
    }

    public void setAntiAliasing(boolean enable) {
        // The hint goes into the static Skin.RENDERING_HINTS map rather than this component; then
        // only the plot box is repainted.
        Skin.RENDERING_HINTS.put(
                RenderingHints.KEY_ANTIALIASING, enable ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        repaint(box);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        Main.debugMsg("width: %d, height: %d", width, height);

        super.setBounds(x, y, width, height);
    }

    public abstract void setDimension(Dimension d);

    /**
     * Stop painting after this amount of time.
     *
     * @param seconds the timeout in seconds, at least 1
     */
    public static void setPaintingTimeout(int seconds) {
        // The timeout is static, so it applies to every Axes. 3 seconds become 3 * 1e9 =
        // 3,000,000,000 ns, which needs a long because it exceeds int range.
        if (seconds < 1) {
            throw new IllegalArgumentException("Painting timeout should be at least 1 second, not: " + seconds + " s");
        }
        Axes.paintingTimeout = seconds * (long) 1e9;
    }

    public abstract void setPercentageScale(boolean showPerc);

    public void setScale(Scale.Type xType, Scale.Type yType) {
        // Both types are checked before anything changes, so a rejected call keeps the old scale.
        if (xType == null || yType == null) {
            throw new IllegalArgumentException("Axis scale type can't be null");
        }
        scale = new Scale(xType, yType);
        // Limits are recalculated for the new scale before the repaint reads them.
        calcLimits();
        repaint();
    }

    /**
     * This displays or hides all annotations.
     *
     * @param enable whether annotations are shown
     */
    public void setShowAnnotations(boolean enable) {
        // Returns early when nothing changes, which avoids a needless repaint.
        if (showAnns == enable) {
            return;
        }
        showAnns = enable;
        repaint(box);
    }

    public void setShowLines(boolean enable) {
        if (showLines == enable) {
            return;
        }
        showLines = enable;
        repaint(box);
    }

    public void setShowMarkers(boolean enable) {
        if (showMarkers == enable) {
            return;
        }
        showMarkers = enable;
        repaint(box);
    }

    /**
     * No repaint is needed, because getToolTipText reads the flag on each hover.
     */
    void setShowToolTips(boolean enable) {
        showToolTips = enable;
    }

    /**
     * Whether grid lines are drawn along each axis. The package-private constructor keeps creation
     * inside this package.
     */
    public static class Grid {

        public boolean X = true;
        public boolean Y = true;

        Grid(boolean x, boolean y) {
            X = x;
            Y = y;
        }
    }

    /**
     * Callbacks for the start and interruption of painting and for status text, registered through
     * addAxesListener.
     */
    public abstract static class Listener {

        public abstract void firePaintingInterruptedEvent();

        public abstract void firePaintingStartedEvent();

        public abstract void fireStatusUpdateEvent(String text);
    }

    /**
     * setScale swaps in a new instance rather than editing these fields.
     */
    public static class Scale {

        public enum Type {

            LINEAR, LOGARITHMIC
        };
        public Type X = Type.LINEAR;
        public Type Y = Type.LINEAR;

        Scale(Type x, Type y) {
            X = x;
            Y = y;
        }
    }

    /**
     * Each step pairs a Calendar field and amount, for calendar arithmetic, with an approximate
     * length in milliseconds. Months and years use average lengths, so MILLIS only approximates a
     * real calendar step.
     */
    public enum TimeResolution {

        _1_ms(Calendar.MILLISECOND, 1, 1L),
        _2_ms(Calendar.MILLISECOND, 2, 2L),
        _5_ms(Calendar.MILLISECOND, 5, 5L),
        _10_ms(Calendar.MILLISECOND, 10, 10L),
        _20_ms(Calendar.MILLISECOND, 20, 20L),
        _50_ms(Calendar.MILLISECOND, 50, 50L),
        _100_ms(Calendar.MILLISECOND, 100, 100L),
        _200_ms(Calendar.MILLISECOND, 200, 200L),
        _500_ms(Calendar.MILLISECOND, 500, 500L),
        _1_second(Calendar.SECOND, 1, 1000L),
        _2_seconds(Calendar.SECOND, 2, 2000L),
        _5_seconds(Calendar.SECOND, 5, 5000L),
        _15_seconds(Calendar.SECOND, 15, 15000L),
        _1_minute(Calendar.MINUTE, 1, 60000L),
        _2_minutes(Calendar.MINUTE, 2, 60000L * 2),
        _5_minutes(Calendar.MINUTE, 5, 60000L * 5),
        _15_minutes(Calendar.MINUTE, 15, 60000L * 15),
        _1_hour(Calendar.HOUR_OF_DAY, 1, 3600000L),
        _2_hours(Calendar.HOUR_OF_DAY, 2, 3600000L * 2),
        _6_hours(Calendar.HOUR_OF_DAY, 6, 3600000L * 6),
        _1_day(Calendar.DAY_OF_YEAR, 1, 86400000L),
        _2_days(Calendar.DAY_OF_YEAR, 2, 86400000L * 2),
        _7_days(Calendar.DAY_OF_YEAR, 7, 86400000L * 7),
        _14_days(Calendar.DAY_OF_YEAR, 14, 86400000L * 14),
        _1_month(Calendar.MONTH, 1, 2629800000L), // 30.4375 days = avg. month length
        _3_months(Calendar.MONTH, 3, 2629800000L * 3),
        _6_months(Calendar.MONTH, 6, 2629800000L * 6),
        _1_year(Calendar.YEAR, 1, 31557600000L), // 365.25 days including leap years
        _2_years(Calendar.YEAR, 2, 31557600000L * 2),
        _5_years(Calendar.YEAR, 5, 31557600000L * 5),
        _10_years(Calendar.YEAR, 10, 31557600000L * 10),
        _20_years(Calendar.YEAR, 20, 31557600000L * 20),
        _50_years(Calendar.YEAR, 50, 31557600000L * 50),
        _100_years(Calendar.YEAR, 100, 31557600000L * 100);
        public final int FIELD_INDEX;
        public final int AMOUNT;
        public final long MILLIS;

        TimeResolution(int fieldIndex, int amount, long millis) {
            this.FIELD_INDEX = fieldIndex;
            this.AMOUNT = amount;
            this.MILLIS = millis;
        }

        @Override
        public String toString() {
            // Drops the leading underscore and turns the remaining underscores into spaces, so
            // _15_seconds becomes "15 seconds".
            return name().substring(1).replaceAll("_", " ");
        }
    }
}

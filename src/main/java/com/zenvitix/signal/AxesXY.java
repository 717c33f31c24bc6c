/*
 * Displays pairs of values as an XY scatter or line plot inside a Swing component, or shows a
 * raster image in place of data. Series enter through addData, setData, importCSV or load, and
 * every path ends in setData, which stores the list and calls resetAxesLimits. That call runs
 * calcLimits to fit the value limits, axis limits, spans, tick steps and log-relative values from
 * the data. paintComponent draws the labels, ticks, grid, values (through paintValues), legend and
 * drag rectangle using that shared state. Mouse clicks zoom around a point, a drag selects a zoom
 * rectangle and a double click refits. Each limit change fires AXES_LIMITS_PROPERTY, and the
 * nested Data class turns series to and from XML elements in one namespace.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.FlatLine;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.Signal.Unit;

import java.awt.BasicStroke;
import java.awt.Color;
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.log10;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * XY-plot axes for values which are (not) related in time.
 */
public class AxesXY extends Axes {

    /**
     * Property name fired with the limits before and after a change; listeners get two-row arrays
     * of lower and upper limits.
     */
    static final String AXES_LIMITS_PROPERTY = "axes-limits-property";
    static final String ELEMENT_NAME = "axes";
    /**
     * Fractional positions of the minor ticks 2 to 9 inside one logarithmic decade, used to place
     * sub-ticks between decade ticks.
     */
    static final float[] LOGS = new float[8];
    private static final Logger LOGGER = Logger.getLogger(AxesXY.class.getName());

    static {
        // Index j holds log10(j + 2), so LOGS[0] is log10(2), about 0.301, and that sub-tick sits
        // about 30% of a decade's width past its decade tick.
        for (int j = 0; j < LOGS.length; j++) {
            LOGS[j] = (float) Math.log10(j + 2.0);
        }
    }

    /**
     * When true, paintValues draws markers 7 pixels wide instead of 5.
     */
    boolean highlighting;
    /**
     * When true, calcLimits keeps the current AXES_LIMS instead of fitting them to the data;
     * clicks, drags and setAxesLimits set it, and resetAxesLimits clears it.
     */
    boolean manualLimits;
    boolean showLegend;

    /**
     * Pixel distance below which a point is skipped when it lies that close to the last plotted
     * point on both axes.
     */
    private double renderThreshold;

    /**
     * Tick is the value step between labelled linear ticks; span is the axis width in value units,
     * or in decades on a logarithmic axis.
     */
    private double xAxisTick, yAxisTick, xAxisSpan, yAxisSpan;
    /**
     * Row 0 is x and row 1 is y, each as {lower, upper}; AXES_LIMS are the shown limits (decade
     * exponents on log axes), while VALUE_LIMS hold the data extent with margin, or the manual
     * limits, and serve as the base for percentage scaling.
     */
    final double[][] AXES_LIMS, VALUE_LIMS;

    private Location legendLocation;
    /**
     * Visibility flags keyed by name or by series index, updated by the two showLine overloads.
     */
    private final Map<String, Boolean> SHOW_LINES;
    /**
     * Per series index, the values as fractions of a logarithmic axis span; calcLimits fills it
     * and paintValues reads it for logarithmic axes.
     */
    private final Map<Integer, double[][]> REL_VALUES;
    private final Map<Integer, Boolean> SHOW_DATA;

    /**
     * Plotted series in order; the position also picks the line style and the REL_VALUES key.
     */
    final List<Data> DATA;

    /**
     * When non-null, the image is drawn stretched over the plot box in place of data, and the
     * mouse zoom handlers do nothing.
     */
    private BufferedImage image;
    /**
     * Drag rectangle in component pixels, kept only between a drag and the following release.
     */
    private Rectangle2D.Float selection;
    Signal xSignal, ySignal;

    /**
     * Every field is set before setFont runs at the end, because setFont calls setDimension, which
     * runs calcLimits over DATA and the limit arrays.
     */
    public AxesXY(final Dimension dimension) {
        super(dimension);
        renderThreshold = .5;
        highlighting = false;
        manualLimits = false;
        showLegend = false;
        legendLocation = Location.TOP_RIGHT;
        AXES_LIMS = new double[][]{{0, 1}, {0, 1}};
        VALUE_LIMS = new double[][]{{Double.NaN, Double.NaN}, {Double.NaN, Double.NaN}};
        xSignal = null;
        ySignal = null;
        point0 = new Point();
        selection = null;
        // The last entry of Skin.VALUE_RESOLUTION serves as the starting tick until calcLimits or
        // setAxesLimits picks one that suits the box size.
        xAxisTick = Skin.VALUE_RESOLUTION[Skin.VALUE_RESOLUTION.length - 1];
        yAxisTick = Skin.VALUE_RESOLUTION[Skin.VALUE_RESOLUTION.length - 1];

        SHOW_LINES = new HashMap<String, Boolean>();
        REL_VALUES = new HashMap<Integer, double[][]>();
        SHOW_DATA = new HashMap<Integer, Boolean>();

        DATA = new ArrayList<Data>();
        image = null;

        // Sets fontSize, minRes and MARGIN, then sizes the box and computes the first limits.
        setFont(Skin.getFont());
        super.setShowLines(false);
        super.setShowMarkers(true);

        // Recomputes the plot box and limits whenever the component is resized.
        super.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                setDimension(((AxesXY) e.getSource()).getSize());
            }
        });

        super.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Zooming applies only to data; an image keeps its full extent.
                if (image != null) {
                    return;
                }

                final Point point = e.getPoint();
                switch (e.getClickCount()) {
                    case 1:
                        final double[][] prevLims = AXES_LIMS.clone();
                        // A single click halves both spans, zooming in by a factor of two.
                        manualLimits = true;
                        final double factor = 2;
                        xAxisSpan /= factor;
                        yAxisSpan /= factor;

                        final double[][] lims = new double[2][2];
                        // The clicked value ends up centred: the lower limit is the old one plus
                        // the click's fraction times the old span, minus half the new span. With
                        // box.x 0, width 100, x limits [0,10] and a click at 50, the span drops to
                        // 5 and the limits become [2.5,7.5].
                        lims[0][0] = AXES_LIMS[0][0] + ((point.x - box.x) * factor / box.width - 0.5) * xAxisSpan;
                        lims[0][1] = lims[0][0] + xAxisSpan;
                        // Pixel y grows downward, so the new upper limit is measured down from the
                        // old upper limit, which centres the clicked y value in the same way.
                        lims[1][1] = AXES_LIMS[1][1] - ((point.y - box.y) * factor / box.height - 0.5) * yAxisSpan;
                        lims[1][0] = lims[1][1] - yAxisSpan;
                        setAxesLimits(lims[0], lims[1]);
                        firePropertyChange(AXES_LIMITS_PROPERTY, prevLims, AXES_LIMS);

                        // Logs at FINE the description of each annotation shape that contains the
                        // click, or whose line passes within 8 pixels of it.
                        for (final Shape shape : visAnnMap.keySet()) {
                            if (shape.contains(point)) {
                                LOGGER.fine(visAnnMap.get(shape).getDescription());
                            } else if (shape instanceof Line2D) {
                                if (((Line2D) shape).ptSegDist(point) < 8) {
                                    LOGGER.fine(visAnnMap.get(shape).getDescription());
                                }
                            }
                        }
                        break;
                    // AWT reports a click count of 1 before a count of 2, so a double click first
                    // zooms and then refits the limits to the data.
                    case 2:
                    default:
                        resetAxesLimits();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Anchor corner for the drag rectangle built in mouseDragged.
                point0 = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a release that ends a drag changes the limits.
                if (selection == null) {
                    return;
                }
                if (image != null) {
                    return;
                }

                // Converts the rectangle from pixels to axis values: x from the left edge of the
                // box, y down from the upper limit. With box.x 0, width 100, x limits [0,10] and a
                // selection at x 20 with width 30, the new x limits are [2,5].
                final double[][] lims = {{
                    AXES_LIMS[0][0] + (selection.x - box.x) / box.width * xAxisSpan, Double.NaN}, {
                    Double.NaN, AXES_LIMS[1][1] - (selection.y - box.y) / box.height * yAxisSpan}};
                lims[0][1] = lims[0][0] + xAxisSpan * selection.width / box.width;
                lims[1][0] = lims[1][1] - yAxisSpan * selection.height / box.height;
                selection = null;
                final double[][] prevLims = AXES_LIMS.clone();
                setAxesLimits(lims[0], lims[1]);
                firePropertyChange(AXES_LIMITS_PROPERTY, prevLims, lims);
            }
        });

        super.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseDragged(MouseEvent e) {
                if (image != null) {
                    return;
                }

                final Point point = e.getPoint();
                // Built from the minimum corner and absolute sizes, so the rectangle is valid
                // whichever way the mouse is dragged.
                selection = new Rectangle2D.Float(min(point.x, point0.x), min(point.y, point0.y), abs(
                    point.x - point0.x), abs(point.y - point0.y));
                manualLimits = true;
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // The wait cursor set during painting is left alone; otherwise the cursor is a
                // crosshair inside the plot box and the default outside it.
                switch (getCursor().getType()) {
                    case Cursor.WAIT_CURSOR:
                        break;
                    default:
                        setCursor(box.contains(e.getPoint()) ? Skin.CROSSHAIR_CURSOR : null);
                }
            }
        });
    }

    /**
     * Passes a new list rather than DATA because setData clears DATA before adding the list it
     * receives.
     */
    public void addData(final Data data, final String... labels) {
        final List<Data> allData = new ArrayList<Data>(DATA);
        allData.add(data);
        setData(allData, labels);
    }

    /**
     * Both signals are resampled onto their shared time stamps so that x and y pair up index by
     * index; fewer than two shared instants is rejected. The signals' units and names become the
     * series' units and labels.
     */
    public void addData(final Signal xAxis, final Signal yAxis) {
        final long[] time = Signal.getCommonTime(xAxis.TIME, yAxis.TIME);
        if (time.length < 2) {
            throw new IllegalArgumentException("Not enough common time overlap");
        }

        addData(new Data(time, new double[][]{
            DSP.resample(xAxis, time, RESAMPLING_METHODS).getValues(),
            DSP.resample(yAxis, time, RESAMPLING_METHODS).getValues()}, new Signal.Unit[]{xAxis.getUnit(),
            yAxis.getUnit()}, new String[]{xAxis.getName(), yAxis.getName()}));
    }

    @Override
    void calcLimits() {
        // Reapplies the kept limits so the tick steps still follow the current box size.
        if (manualLimits) {
            setAxesLimits(AXES_LIMS[0], AXES_LIMS[1]);
            return;
        }

        // Starting from opposite infinities lets the first accepted point set both ends of each
        // range.
        VALUE_LIMS[0][0] = Double.POSITIVE_INFINITY;
        VALUE_LIMS[0][1] = Double.NEGATIVE_INFINITY;
        VALUE_LIMS[1][0] = Double.POSITIVE_INFINITY;
        VALUE_LIMS[1][1] = Double.NEGATIVE_INFINITY;
        for (final Data data : DATA) {
            for (int j = 0; j < data.VALUES[0].length; j++) {
                // A pair is skipped when either coordinate is infinite or NaN, so a value can only
                // widen a range together with its partner.
                if (Double.isInfinite(data.VALUES[0][j]) || Double.isNaN(data.VALUES[0][j]) || Double
                        .isInfinite(data.VALUES[1][j]) || Double.isNaN(data.VALUES[1][j])) {
                    continue;
                }

                VALUE_LIMS[0][0] = min(data.VALUES[0][j], VALUE_LIMS[0][0]);
                VALUE_LIMS[0][1] = max(data.VALUES[0][j], VALUE_LIMS[0][1]);
                VALUE_LIMS[1][0] = min(data.VALUES[1][j], VALUE_LIMS[1][0]);
                VALUE_LIMS[1][1] = max(data.VALUES[1][j], VALUE_LIMS[1][1]);
            }
        }

        // No finite pair was found, for example with no data; default ranges are used, with 0.1
        // rather than 0 as the lower log limit so that log10 stays finite.
        if (Double.isInfinite(VALUE_LIMS[0][0]) || Double.isInfinite(VALUE_LIMS[1][0])) {
            switch (scale.X) {
                case LINEAR:
                    VALUE_LIMS[0][0] = 0;
                    VALUE_LIMS[0][1] = 1;
                    break;
                case LOGARITHMIC:
                    VALUE_LIMS[0][0] = 0.1;
                    VALUE_LIMS[0][1] = 1;
                    break;
                default:
                    throw new AssertionError("Unsupported x axis scale: " + scale.X);
            }

            switch (scale.Y) {
                case LINEAR:
                    VALUE_LIMS[1][0] = 0;
                    VALUE_LIMS[1][1] = 1;
                    break;
                case LOGARITHMIC:
                    VALUE_LIMS[1][0] = 0.1;
                    VALUE_LIMS[1][1] = 1;
                    break;
                default:
                    throw new AssertionError("Unsupported y axis scale: " + scale.Y);
            }
        }

        switch (scale.X) {
            case LINEAR:
                // Each side gets a margin of MARGIN_Y times the range, or 1 when the range is
                // zero, so a single value 5 still gets the range 4 to 6.
                final double valueMargin =
                        VALUE_LIMS[0][0] == VALUE_LIMS[0][1] ? 1 : (VALUE_LIMS[0][1] - VALUE_LIMS[0][0]) * MARGIN_Y;
                VALUE_LIMS[0][0] -= valueMargin;
                VALUE_LIMS[0][1] += valueMargin;
                // The upper value limit is capped at the last entry of Skin.VALUE_RESOLUTION.
                VALUE_LIMS[0][1] = min(Skin.VALUE_RESOLUTION[Skin.VALUE_RESOLUTION.length - 1], VALUE_LIMS[0][1]);
                // With the percentage scale the values are drawn on 0..100 of these limits.
                final double[] lims = percScale ? new double[]{0, 1e2} : VALUE_LIMS[0];
                // reqRes is the value step that fits one label per minRes pixels, and the first
                // resolution strictly above it becomes the tick. With a range of 100, a width of
                // 500 and minRes 50, reqRes is 10. If no entry exceeds reqRes, the previous tick
                // is kept.
                double reqRes = (lims[1] - lims[0]) / (box.width / minRes);
                for (final double valueResolution : Skin.VALUE_RESOLUTION) {
                    if (valueResolution > reqRes) {
                        xAxisTick = valueResolution;
                        break;
                    }
                }
                // Limits are snapped outward to multiples of the tick: [-0.5,10.5] with tick 2
                // becomes [-2,12] with span 14.
                final double lowLim = floor(lims[0] / xAxisTick) * xAxisTick;
                xAxisSpan = ceil(lims[1] / xAxisTick) * xAxisTick - lowLim;
                AXES_LIMS[0] = new double[]{lowLim, lowLim + xAxisSpan};
                break;
            case LOGARITHMIC:
                // Logarithmic limits are whole decade exponents with no margin: values from 0.03
                // to 450 give [-2,3] and a span of 5.
                AXES_LIMS[0] = new double[]{floor(log10(VALUE_LIMS[0][0])), ceil(log10(VALUE_LIMS[0][1]))};
                xAxisSpan = AXES_LIMS[0][1] - AXES_LIMS[0][0];
                break;
            default:
                throw new AssertionError("Unsupported x axis scale: " + scale.X);
        }

        // The y axis follows the same steps as x, using the box height.
        switch (scale.Y) {
            case LINEAR:
                final double valueMargin =
                        VALUE_LIMS[1][0] == VALUE_LIMS[1][1] ? 1 : (VALUE_LIMS[1][1] - VALUE_LIMS[1][0]) * MARGIN_Y;
                VALUE_LIMS[1][0] -= valueMargin;
                VALUE_LIMS[1][1] += valueMargin;
                VALUE_LIMS[1][1] = min(Skin.VALUE_RESOLUTION[Skin.VALUE_RESOLUTION.length - 1], VALUE_LIMS[1][1]);
                final double[] lims = percScale ? new double[]{0, 1e2} : VALUE_LIMS[1];
                double reqRes = (lims[1] - lims[0]) / (box.height / minRes);
                for (final double valueResolution : Skin.VALUE_RESOLUTION) {
                    if (valueResolution > reqRes) {
                        yAxisTick = valueResolution;
                        break;
                    }
                }
                final double lowLim = floor(lims[0] / yAxisTick) * yAxisTick;
                yAxisSpan = ceil(lims[1] / yAxisTick) * yAxisTick - lowLim;
                AXES_LIMS[1] = new double[]{lowLim, lowLim + yAxisSpan};
                break;
            case LOGARITHMIC:
                AXES_LIMS[1] = new double[]{floor(log10(VALUE_LIMS[1][0])), ceil(log10(VALUE_LIMS[1][1]))};
                yAxisSpan = AXES_LIMS[1][1] - AXES_LIMS[1][0];
                break;
            default:
                throw new AssertionError("Unsupported y axis scale: " + scale.Y);
        }

        // Every value is stored as its log10 distance above the lower decade, divided by the span.
        // With limits [-2,3], the value 10 gives (1 + 2) / 5 = 0.6. Infinite inputs become NaN,
        // and log10 turns zero into negative infinity and negatives into NaN.
        REL_VALUES.clear();
        for (final Data data : DATA) {
            final double[][] rel = new double[2][data.VALUES[0].length];
            for (int j = 0; j < data.VALUES[0].length; j++) {
                if (Double.isInfinite(data.VALUES[0][j]) || Double.isInfinite(data.VALUES[1][j])) {
                    rel[0][j] = Double.NaN;
                    rel[1][j] = Double.NaN;
                } else {
                    rel[0][j] = (Math.log10(data.VALUES[0][j]) - AXES_LIMS[0][0]) / xAxisSpan;
                    rel[1][j] = (Math.log10(data.VALUES[1][j]) - AXES_LIMS[1][0]) / yAxisSpan;
                }
            }
            // Keyed by the position in DATA; paintValues reads entries back with the same index.
            REL_VALUES.put(REL_VALUES.size(), rel);
        }
    }

    /**
     * An empty list also drops any image and blanks both labels.
     */
    @Override
    public void clear() {
        setData(Collections.EMPTY_LIST);
    }

    @Override
    public AxesXY duplicate() {
        final AxesXY out = new AxesXY(getSize());
        out.setData(DATA, xLabel, yLabel);
        return out;
    }

    /**
     * With data, each series swaps its x and y in place, so every plot that shares those Data
     * objects sees the swap, and the limits are refitted.
     */
    void flipXY() {
        if (!DATA.isEmpty()) {
            for (final Data data : DATA) {
                data.flipXY();
            }
            final String label = xLabel;
            xLabel = yLabel;
            yLabel = label;
            resetAxesLimits();
        } else if (image != null) {
            // Maps pixel (x, y) to (height - y, width - x), a mirror across the anti-diagonal: the
            // bottom-left corner stays put and the right end of the x axis becomes the top of the
            // y axis, which swaps the axes in plot terms.
            final AffineTransform transform = new AffineTransform(0, -1, -1, 0, image.getHeight(), image.getWidth());
            final BufferedImage newImage = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
            newImage.createGraphics().drawImage(image, transform, null);
            // The labels are passed in swapped order to match the swapped image.
            setData(newImage, yLabel, xLabel);
        }
    }

    public boolean getHighlight() {
        return highlighting;
    }

    /**
     * Expects a header line followed by lines of x and y values.
     */
    void importCSV(final File file) throws IOException {
        final Charset encoding = FileIO.guessEncoding(file.toPath());
        final List<String> lines = Files.readAllLines(file.toPath(), encoding);
        for (final Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
            final String line = iterator.next().trim();
            // Blank lines are removed first, so the separator test and the row count see only
            // lines with content.
            if (line.isEmpty()) {
                iterator.remove();
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        // The separator is the first candidate, in this order, for which the last line is exactly
        // two non-empty fields joined by one separator; "1,5;2" picks ";" because its first field
        // holds no semicolon. A last line with three fields matches none and is rejected.
        final String[] separators = {";", ",", "\\s+", "\\t"};
        final String lastLine = lines.get(lines.size() - 1).trim();
        String separator = null;
        for (final String candidate : separators) {
            if (lastLine.matches("^[^" + candidate + "]+" + candidate + "[^" + candidate + "]+$")) {
                separator = candidate;
                break;
            }
        }
        if (separator == null) {
            throw new IllegalArgumentException("Can't figure out which separator is being used.");
        }

        // The header supplies the labels; each later line gives x and y from its first two fields,
        // and a line with fewer fields leaves 0 and 0 at its index.
        final String[] labels = lines.get(0).split(separator);
        final double[][] values = new double[2][lines.size() - 1];
        for (int j = 1; j < lines.size(); j++) {
            final String[] split = lines.get(j).split(separator);
            if (split.length >= 2) {
                values[0][j - 1] = Num.parseDouble(split[0]);
                values[1][j - 1] = Num.parseDouble(split[1]);
            }
        }

        // Times are all zero and both units are null, since the array passed for them is non-null
        // but empty of entries.
        addData(new Data(new long[values[0].length], values, new Unit[2], labels));
    }

    /**
     * Only the first axes element is read; when there is none, the current data stays as it is.
     */
    void load(final Document doc) {
        final NodeList axesNodes = doc.getElementsByTagNameNS("http://www.englib.example/ns/2009/EngLib",
            AxesXY.ELEMENT_NAME);
        if (axesNodes.getLength() == 0) {
            return;
        }

        final Element axes = (Element) axesNodes.item(0);
        final String type = axes.getAttributeNS(null, "type");
        if (!"XY".equals(type)) {
            throw new IllegalArgumentException("Expected \"XY\" axes type, not: " + type);
        }
        final NodeList dataNodes = axes.getElementsByTagNameNS("http://www.englib.example/ns/2009/EngLib",
            AxesXY.Data.ELEMENT_NAME);
        final List<Data> data = new ArrayList<Data>();
        // Each data descendant becomes one series, and the whole list replaces the current data.
        for (int index = 0; index < dataNodes.getLength(); index++) {
            data.add(new Data(dataNodes.item(index)));
        }
        setData(data);
    }

    /**
     * Writes what load reads back: an axes element of type XY with one data child per series.
     */
    public Element makeElement(final Document doc) {
        final Element out = doc.createElementNS("http://www.englib.example/ns/2009/EngLib", AxesXY.ELEMENT_NAME);
        out.setAttributeNS(null, "type", "XY");
        for (final Data data : DATA) {
            out.appendChild(data.makeElement(doc));
        }
        return out;
    }

    @Override
    public void paintComponent(final Graphics graphics) {
        final Graphics2D g = (Graphics2D) graphics;
        // Nothing is drawn, not even the box, without data or an image.
        if (DATA.isEmpty() && image == null) {
            return;
        }
        // A wait cursor shows while painting, except during a drag; it is cleared again at the end
        // of this method.
        if (selection == null) {
            setCursor(Skin.WAIT_CURSOR);
        }

        g.setRenderingHints(Skin.RENDERING_HINTS);
        g.setFont(new Font("Dialog", Font.PLAIN, fontSize));

        final int[] boxMax = {box.x + box.width, box.y + box.height};
        final FontMetrics fontMetrics = g.getFontMetrics();

        g.setColor(getBackground());
        g.fill(box);
        g.setColor(getForeground());
        // The x label is centred under the box, below the tick labels, and gains " [%]" in
        // percentage mode.
        if (xLabel != null && !xLabel.isEmpty()) {
            String label = xLabel;
            if (percScale) {
                label += " [%]";
            }
            final double strWidth = fontMetrics.getStringBounds(label, g).getWidth();
            g.drawString(label, (int) (box.getCenterX() - strWidth / 2), boxMax[1] + Skin.tickLength + 3 * fontSize);
        }

        if (yLabel != null && !yLabel.isEmpty()) {
            String label = yLabel;
            if (percScale) {
                label += " [%]";
            }
            final double strWidth = fontMetrics.getStringBounds(label, g).getWidth();
            final AffineTransform transform = g.getTransform(); // Save for later
            // After a quarter turn counter-clockwise, the drawing x coordinate runs along negative
            // screen y, so -centerY minus half the text width centres the label vertically, and
            // the second coordinate puts it inside the left margin.
            g.rotate(-Math.PI / 2);
            g.drawString(label, (int) (-box.getCenterY() - strWidth / 2), box.x - MARGIN.left + fontSize);
            g.setTransform(transform); // Restore original transform
        }

        final boolean[] logScale =
                {scale.X.equals(Scale.Type.LOGARITHMIC), scale.Y.equals(Scale.Type.LOGARITHMIC)};
        // Pixel positions of the major ticks that get grid lines; the lSmall lists hold the
        // logarithmic sub-tick positions.
        ArrayList<Float> tmpValuesX = new ArrayList<Float>();
        ArrayList<Float> tmpValuesY = new ArrayList<Float>();
        ArrayList<Float> lSmallX = new ArrayList<Float>();
        ArrayList<Float> lSmallY = new ArrayList<Float>();

        float y = boxMax[1] + Skin.tickLength + fontSize * 3 / 2;
        int count, j;
        if (!logScale[0]) {
            // One tick per step plus the closing one: a span of 14 with tick 2 gives 8 ticks, at
            // -2, 0, up to 12.
            count = round(xAxisSpan / xAxisTick) + 1;
            for (j = 0; j < count; j++) {
                final double value0 = ceil(AXES_LIMS[0][0] / xAxisTick) * xAxisTick;
                final double tickVal = value0 + xAxisTick * j;
                // The tick value's fraction of the span, scaled to the box width.
                final float x = box.x + round((tickVal - AXES_LIMS[0][0]) / xAxisSpan * box.width);

                /*
                 * The graph can be rendered horizontally outside the displayed area.
                 */
                if (x > boxMax[0]) {
                    break;
                }
                g.setColor(Skin.gridGray);
                g.draw(new Line2D.Float(x, boxMax[1], x, boxMax[1] + Skin.tickLength));
                final String string = Skin.format(tickVal) + (percScale ? "%" : "");
                final double strWidth = fontMetrics.getStringBounds(string, g).getWidth();

                g.setColor(getForeground());
                g.drawString(string, x - (float) strWidth / 2f, y);

                // No grid line at the left edge or at the last tick, where the box border is drawn
                // instead.
                if (x > box.x && j < count - 1) {
                    tmpValuesX.add(x);
                }
            }
        } else {
            // One tick per decade, incr pixels apart; a label is drawn only when it lies more than
            // minRes pixels past the last one drawn, so crowded decades skip labels.
            count = (int) xAxisSpan + 1;
            float prevDrawn = Float.NEGATIVE_INFINITY;
            final float incr = (float) box.width / (float) xAxisSpan;
            for (j = 0; j < count; j++) {
                final float x = box.x + incr * j;
                g.setColor(Skin.gridGray);
                g.draw(new Line2D.Float(x, boxMax[1], x, boxMax[1] + Skin.tickLength));
                if (x - prevDrawn > minRes) {
                    // Exponents from -3 to 3 are labelled with the formatted value of ten to that
                    // power; others as "10" followed by a superscript exponent.
                    final String string =
                            AXES_LIMS[0][0] + j > -4 && AXES_LIMS[0][0] + j < 4 ? Skin
                            .format(Math.pow(10, AXES_LIMS[0][0] + j)) : "10"
                            + getSuperscript((int) AXES_LIMS[0][0] + j);
                    final double strWidth = fontMetrics.getStringBounds(string, g).getWidth();
                    g.setColor(getForeground());
                    g.drawString(string, x - (float) strWidth / 2f, y);
                    prevDrawn = x;
                }

                /*
                 * Sub-ticks within each decade, except after the last tick.
                 */
                if (!(j >= xAxisSpan)) {
                    g.setColor(Skin.gridGray);
                    for (int i = 0; i < LOGS.length; i++) {
                        final float xSub = x + incr * LOGS[i];
                        g.draw(new Line2D.Float(xSub, boxMax[1], xSub, boxMax[1] + Skin.tickLength));
                        lSmallX.add(xSub);
                    }
                    if (j > 0) {
                        tmpValuesX.add(x);
                    }
                }
            }
        }

        // Same scheme as the log x axis, but pixel y decreases as the value grows, so label
        // spacing is measured downward from positive infinity.
        if (logScale[1]) {
            count = (int) yAxisSpan + 1;
            float prevDrawn = Float.POSITIVE_INFINITY;
            final float incr = (float) box.height / (float) yAxisSpan;
            for (j = 0; j < count; j++) {
                y = boxMax[1] - incr * j;
                g.setColor(Skin.gridGray);
                g.draw(new Line2D.Float(box.x - Skin.tickLength, y, box.x, y));
                if (prevDrawn - y > minRes) {
                    final String string = AXES_LIMS[1][0] + j > -4 && AXES_LIMS[1][0] + j < 4 ? Skin
                            .format(Math.pow(10, AXES_LIMS[1][0] + j)) : "10"
                            + getSuperscript((int) AXES_LIMS[1][0] + j);
                    final double strWidth = fontMetrics.getStringBounds(string, g).getWidth();
                    g.setColor(getForeground());
                    // The label is right-aligned just left of the tick and shifted down by about
                    // 2/5 of the font size to centre it on the tick.
                    g.drawString(string, box.x - Skin.tickLength - 4 - fontSize / 2 - (float) strWidth,
                        y + fontSize * 2 / 5);
                    prevDrawn = y;
                }

                /*
                 * Sub-ticks within each decade, except after the last tick.
                 */
                if (!(j >= yAxisSpan)) {
                    g.setColor(Skin.gridGray);
                    for (int i = 0; i < LOGS.length; i++) {
                        final float ySub = y - incr * LOGS[i];
                        g.draw(new Line2D.Float(box.x - Skin.tickLength, ySub, box.x, ySub));
                        lSmallY.add(ySub);
                    }
                    if (j > 0) {
                        tmpValuesY.add(y);
                    }
                }
            }
        } else {
            // Ticks above the box top are skipped and the loop ends at the first tick below the
            // box bottom.
            count = round(yAxisSpan / yAxisTick) + 1;
            for (j = 0; j < count; j++) {
                final double value0 = ceil(AXES_LIMS[1][0] / yAxisTick) * yAxisTick;
                final double tickVal = value0 + yAxisTick * j;
                y = box.y + round((1 - (tickVal - AXES_LIMS[1][0]) / yAxisSpan) * box.height);

                if (y < box.y) {
                    continue;
                } else if (y > boxMax[1]) {
                    break;
                }
                g.setColor(Skin.gridGray);
                g.draw(new Line2D.Float(box.x - Skin.tickLength, y, box.x, y));
                final String string = Skin.format(tickVal) + (percScale ? "%" : "");
                final double strWidth = fontMetrics.getStringBounds(string, g).getWidth();
                g.setColor(getForeground());
                g.drawString(string, box.x - Skin.tickLength - 4 - fontSize / 2 - (float) strWidth,
                    y + fontSize * 2 / 5);

                if (y > box.y && j < count - 1) {
                    tmpValuesY.add(y);
                }
            }
        }

        /*
         * Draw the horizontal and vertical grid.
         */
        g.setColor(Skin.gridGray);
        // The grid is drawn only over data, not over an image; major lines use STROKES[0] and
        // logarithmic sub-tick lines use STROKES[6].
        if (grid.X && image == null) {
            g.setStroke(STROKES[0]);
            for (final float tick : tmpValuesX) {
                g.draw(new Line2D.Double(tick, boxMax[1], tick, box.y));
            }
            if (logScale[0]) {
                g.setStroke(STROKES[6]);
                for (final float tick : lSmallX) {
                    g.draw(new Line2D.Double(tick, boxMax[1], tick, box.y));
                }
            }
        }
        if (grid.Y && image == null) {
            g.setStroke(STROKES[0]);
            for (final float tick : tmpValuesY) {
                g.draw(new Line2D.Double(box.x, tick, boxMax[0], tick));
            }
            if (logScale[1]) {
                g.setStroke(STROKES[6]);
                for (final float tick : lSmallY) {
                    g.draw(new Line2D.Double(box.x, tick, boxMax[0], tick));
                }
            }
        }

        // Values are drawn after the grid so that they lie on top of it.
        if (image == null) {
            paintValues(g, logScale);
        } else {
            g.drawImage(image, box.x, box.y, box.width, box.height, null);
        }

        g.setColor(Skin.gridGray);
        g.setStroke(STROKES[1]);
        // The border is drawn after the values so that lines ending at the edge don't cover it.
        g.draw(box);

        /*
         * Prepare the legend and place it in the correct position.
         */
        if (showLegend && !DATA.isEmpty()) {
            int dy;
            final int dxy = fontMetrics.getDescent();
            final Dimension legend = new Dimension(0, dxy);
            for (final Data data : DATA) {
                if (!data.visible) {
                    continue;
                }
                final Rectangle2D bounds = fontMetrics.getStringBounds(data.LABELS[1], g);
                legend.height += fontMetrics.getHeight();
                legend.width = (int) max(legend.width, bounds.getWidth());
            }
            final int lineLength = 28;
            legend.width += 3 * dxy + lineLength;
            // Clipping to the box keeps a legend larger than the plot from spilling into the
            // margins.
            g.setClip(box);
            g.setColor(SignalMeta.getTextBackground());
            final Point point;
            // Each location insets the legend by one descent from the box edges it touches and
            // centres it along the other direction.
            switch (legendLocation) {
                case BOTTOM_LEFT:
                    point = new Point(box.x + dxy, boxMax[1] - legend.height - dxy);
                    break;
                case BOTTOM_RIGHT:
                    point = new Point(boxMax[0] - legend.width - dxy, boxMax[1] - legend.height - dxy);
                    break;
                case LEFT:
                    point = new Point(box.x + dxy, box.y + (box.height - legend.height) / 2);
                    break;
                case RIGHT:
                    point = new Point(boxMax[0] - legend.width - dxy, box.y + (box.height - legend.height) / 2);
                    break;
                case TOP:
                    point = new Point(box.x + (box.width - legend.width) / 2, box.y + dxy);
                    break;
                case BOTTOM:
                    point = new Point(box.x + (box.width - legend.width) / 2, boxMax[1] - legend.height - dxy);
                    break;
                case TOP_LEFT:
                    point = new Point(box.x + dxy, box.y + dxy);
                    break;
                case TOP_RIGHT:
                    point = new Point(boxMax[0] - legend.width - dxy, box.y + dxy);
                    break;
                default:
                    throw new AssertionError("Unsupported legend location: " + legendLocation);
            }
            final Rectangle rect = new Rectangle(point, legend);
            g.fill(rect);
            g.setColor(Skin.gridGray);
            g.setStroke(new BasicStroke(0.5f));
            g.draw(rect);
            int lineY = rect.y;
            dy = fontMetrics.getHeight();
            // Iterates by index so that styles[i] is the style paintValues used for the same
            // series earlier in this paint.
            for (int i = 0; i < DATA.size(); i++) {
                final Data data = DATA.get(i);
                if (!data.visible) {
                    continue;
                }
                g.setColor(styles[i].colour);
                g.setStroke(styles[i]);
                // The sample line sits at two thirds of the row height, and the label baseline at
                // the bottom of the row.
                g.drawLine(rect.x + dxy, lineY + dy * 2 / 3, rect.x + dxy + lineLength, lineY + dy * 2 / 3);
                lineY += dy;
                g.setColor(getForeground());
                g.drawString(data.LABELS[1], rect.x + 2 * dxy + lineLength, lineY);
            }
        }

        // The drag rectangle is drawn with a translucent fill, an outline and a "zoom" caption
        // clipped to the rectangle.
        if (selection != null) {
            g.setColor(new Color(0x22FFFF00, true));
            g.fill(selection);
            g.setStroke(STROKES[3]);
            g.setColor(new Color(0x00DDDD00));
            g.draw(selection);
            g.setClip(selection);
            g.drawString("zoom", selection.x + fontSize / 3, selection.y + fontSize);
        }

        // Annotation shapes are collected again on each paint.
        visAnnMap.clear();
        setCursor(null);
    }

    /**
     * Plots each visible series as markers and, when showLines is set, as line batches.
     */
    private void paintValues(final Graphics2D g, final boolean[] logScale) {
        /*
         * Number of points drawn per line batch.
         */
        final int n = 100;
        final double[] range = {Double.NaN, Double.NaN};
        styles = new LineStyle[DATA.size()];
        g.setClip(box);

        final GraphicsConfiguration gConf = g.getDeviceConfiguration();
        for (int i = 0; i < DATA.size(); i++) {
            final Data data = DATA.get(i);
            if (!data.visible) {
                continue;
            }
            int k = 0;
            // Logarithmic axes use the precomputed fractions of the span, linear axes the raw
            // values.
            final double[][] relValues = REL_VALUES.get(i);
            final double[] xValues = logScale[0] ? relValues[0] : data.VALUES[0];
            final double[] yValues = logScale[1] ? relValues[1] : data.VALUES[1];
            final float[] value = {-1, -1};
            final float[] point = {-1, -1};
            final float[] prev = {-1, -1};
            final float[] x = new float[n];
            final float[] y = new float[n];
            // The value ranges scale percentages, so a point is 0% at the lower value limit and
            // 100% at the upper.
            range[0] = VALUE_LIMS[0][1] - VALUE_LIMS[0][0];
            range[1] = VALUE_LIMS[1][1] - VALUE_LIMS[1][0];
            // The style is chosen by series index and kept in styles for the legend.
            styles[i] = LineStyle.getLineStyle(i);
            boolean finite = false;
            boolean[] start = new boolean[n];

            g.setColor(styles[i].colour);
            g.setStroke(styles[i]);

            /*
             * Prepare the marker image.
             */
            final int markerOffset = highlighting ? 3 : 2;
            BufferedImage markerImage =
                    gConf.createCompatibleImage(2 * markerOffset + 1, 2 * markerOffset + 1, Transparency.BITMASK);
            Graphics2D gMark = markerImage.createGraphics();
            gMark.setRenderingHints(Skin.RENDERING_HINTS);
            gMark.setBackground(Skin.transparent);
            gMark.setColor(styles[i].colour);
            gMark.fillOval(0, 0, 2 * markerOffset + 1, 2 * markerOffset + 1);

            for (int j = 0; j < xValues.length; j++) {
                // start records whether the previous value was non-finite, meaning this point
                // begins a new run after a gap.
                start[k] = !finite;
                // v * 0 is 0 only for finite v, since NaN or an infinity gives NaN, so the test
                // passes only when both coordinates are finite. The assignment also carries the
                // result into the next start flag.
                if (finite = xValues[j] * 0 + yValues[j] * 0 == 0) {
                    // In percentage mode, with x value limits [2,12], the value 7 becomes 50.
                    value[0] = (float) (percScale ? 1e2 / range[0] * (xValues[j] - VALUE_LIMS[0][0]) : xValues[j]);
                    value[1] = (float) (percScale ? 1e2 / range[1] * (yValues[j] - VALUE_LIMS[1][0]) : yValues[j]);
                    // Linear axes map the value's fraction of the span to pixels, while log axes
                    // already hold the fraction; y is flipped because pixel y grows downward.
                    point[0] =
                            (float) (box.x + box.width
                            * (logScale[0] ? value[0] : (X_FACTOR * value[0] - AXES_LIMS[0][0]) / xAxisSpan));
                    point[1] =
                            (float) (box.y + box.height
                            * (1 - (logScale[1] ? value[1] : (Y_FACTOR * value[1] - AXES_LIMS[1][0]) / yAxisSpan)));
                }

                if (finite) {
                    /*
                     * Do not plot points which are too close.
                     */
                    if (abs(point[0] - prev[0]) < renderThreshold && abs(point[1] - prev[1]) < renderThreshold) {
                        continue;
                    }
                    x[k] = point[0];
                    y[k++] = point[1];
                    prev[0] = point[0];
                    prev[1] = point[1];
                    // A full batch is drawn, then the last point is put in the first slot so the
                    // next batch joins it without a gap.
                    if (k == n && showLines) {
                        g.draw(new FlatLine(x, y, start, n));
                        k = 0;
                        x[k] = point[0];
                        y[k++] = point[1];
                    }
                    // Without lines, k wraps to 0 at n so the buffers never overflow; only markers
                    // are drawn in that case.
                    k = k % n;
                    if (showMarkers) {
                        g.drawImage(markerImage, null, (int) point[0] - markerOffset, (int) point[1] - markerOffset);
                    }
                }
            }
            // Leftover points form a line only when there are at least two.
            if (k > 1 && showLines) {
                g.draw(new FlatLine(x, y, start, k));
            }
        }
        g.setClip(null);
    }

    /**
     * Drops manual limits, refits to the data and notifies listeners with a copy of the new
     * limits.
     */
    void resetAxesLimits() {
        manualLimits = false;
        final double[][] prevLims = AXES_LIMS.clone();
        calcLimits();
        repaint();
        firePropertyChange(AXES_LIMITS_PROPERTY, prevLims, AXES_LIMS.clone());
    }

    /**
     * Sets the x and y axes limits.
     *
     * @param xLimits lower and upper x limit
     * @param yLimits lower and upper y limit
     */
    public void setAxesLimits(final double[] xLimits, final double[] yLimits) {
        manualLimits = true;
        AXES_LIMS[0][0] = VALUE_LIMS[0][0] = xLimits[0];
        AXES_LIMS[0][1] = VALUE_LIMS[0][1] = xLimits[1];
        AXES_LIMS[1][0] = VALUE_LIMS[1][0] = yLimits[0];
        AXES_LIMS[1][1] = VALUE_LIMS[1][1] = yLimits[1];
        xAxisSpan = AXES_LIMS[0][1] - AXES_LIMS[0][0];
        yAxisSpan = AXES_LIMS[1][1] - AXES_LIMS[1][0];
        // Ticks follow the calcLimits rule: a span of 5 over 250 pixels with minRes 50 gives
        // reqRes 1, and the first resolution above 1 becomes the tick.
        double reqRes = xAxisSpan / (box.width / minRes);
        for (final double valueResolution : Skin.VALUE_RESOLUTION) {
            if (valueResolution > reqRes) {
                xAxisTick = valueResolution;
                break;
            }
        }
        reqRes = yAxisSpan / (box.height / minRes);
        for (final double valueResolution : Skin.VALUE_RESOLUTION) {
            if (valueResolution > reqRes) {
                yAxisTick = valueResolution;
                break;
            }
        }

        repaint();
    }

    /**
     * The list is added after DATA is cleared, so passing DATA itself would leave the plot empty.
     */
    void setData(final List<Data> data, final String... labels) {
        DATA.clear();
        SHOW_DATA.clear();
        xLabel = "";
        yLabel = "";

        switch (data.size()) {
            // With no series the image is dropped too, and the limits are left as they were.
            case 0:
                image = null;
                repaint();
                return;
            case 1:
                xLabel = data.get(0).LABELS[0];
                yLabel = data.get(0).LABELS[1];
                break;
            // Units start null and the first series seeds them; any later series that differs
            // turns that axis to Unit.none. An axis whose unit stays shared is labelled with its
            // first quantity and unit label, such as "quantity [label]".
            default:
                final Unit[] units = new Unit[2];
                for (final Data thisData : data) {
                    if (units[0] == null && units[1] == null) {
                        units[0] = thisData.UNITS[0];
                        units[1] = thisData.UNITS[1];
                        continue;
                    }

                    if (units[0] != thisData.UNITS[0]) {
                        units[0] = Unit.none;
                    }
                    if (units[1] != thisData.UNITS[1]) {
                        units[1] = Unit.none;
                    }
                }
                if (units[0] != null) {
                    switch (units[0]) {
                        case none:
                            break;
                        default:
                            xLabel =
                                    String.format("%s [%s]", units[0].QUANTITIES[0].toString(), units[0].LABEL);
                    }
                }
                if (units[1] != null) {
                    switch (units[1]) {
                        case none:
                            break;
                        default:
                            yLabel =
                                    String.format("%s [%s]", units[1].QUANTITIES[0].toString(), units[1].LABEL);
                    }
                }
        }
        DATA.addAll(data);
        // Explicit labels override both the series labels and the unit labels.
        xLabel = labels.length > 0 ? labels[0] : xLabel;
        yLabel = labels.length > 1 ? labels[1] : yLabel;
        image = null;

        resetAxesLimits();
    }

    /**
     * Switches to image mode: the series are dropped, the labels are set or blanked, and sizing,
     * limits and the repaint run through setDimension.
     */
    void setData(final BufferedImage image, final String... labels) {
        this.image = image;
        DATA.clear();
        xLabel = labels.length > 0 ? labels[0] : "";
        yLabel = labels.length > 1 ? labels[1] : "";
        setDimension(getSize());
    }

    @Override
    public final void setDimension(final Dimension dimension) {
        setSize(dimension.width, dimension.height);
        final Insets border = getInsets();
        final int width = max(10, dimension.width - border.left - MARGIN.left - border.right - MARGIN.right);
        final int height = max(10, dimension.height - border.top - MARGIN.top - border.bottom - MARGIN.bottom);
        box.setBounds(border.left + MARGIN.left, border.top + MARGIN.top, width, height);

        final double[][] prevLims = AXES_LIMS.clone();
        calcLimits();
        repaint();
        firePropertyChange(AXES_LIMITS_PROPERTY, prevLims, AXES_LIMS.clone());
    }

    @Override
    public final void setFont(final Font font) {
        fontSize = font.getSize();
        minRes = 5 * fontSize;
        MARGIN.set(fontSize, 8 * fontSize, 4 * fontSize, 4 * fontSize);
        super.setFont(font);
        setDimension(getSize()); // Update box size
    }

    /**
     * Only the box is repainted, since highlighting changes only the marker size.
     */
    public void setHighlight(final boolean highlight) {
        if (highlighting == highlight) {
            return;
        }
        highlighting = highlight;
        repaint(box);
    }

    @Override
    public void setPercentageScale(boolean percentage) {
        percScale = percentage;
        final double[][] prevLims = AXES_LIMS.clone();
        calcLimits();
        repaint();
        firePropertyChange(AXES_LIMITS_PROPERTY, prevLims, AXES_LIMS.clone());
    }

    public void showLegend(final boolean show) {
        showLegend(show, legendLocation);
    }

    /**
     * Repaints only when the visibility or the location actually changes.
     */
    public void showLegend(final boolean show, final Location location) {
        if (showLegend == show && legendLocation == location) {
            return;
        }
        showLegend = show;
        legendLocation = location;
        repaint();
    }

    /**
     * A missing key makes the comparison false, so the flag is always stored and repainted the
     * first time a key is seen.
     */
    void showLine(final String key, final boolean show) {
        // A missing key counts as differing from show.
        if (Boolean.valueOf(show).equals(SHOW_LINES.get(key))) {
            return;
        }
        SHOW_LINES.put(key, show);
        repaint();
    }

    void showLine(final int key, final boolean show) {
        if (Boolean.valueOf(show).equals(SHOW_DATA.get(key))) {
            return;
        }
        SHOW_DATA.put(key, show);
        repaint();
    }

    /**
     * Builds a document holding this plot's axes element and hands it to FileIO.storeXMLZ.
     */
    public void store(final File file) throws ParserConfigurationException, IOException, TransformerException {
        final Document doc = FileIO.newXMLDocument();
        doc.appendChild(makeElement(doc));
        FileIO.storeXMLZ(file, doc);
    }

    /**
     * Anchor positions for the legend inside the plot box.
     */
    public enum Location {

        BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT
    }

    /**
     * One series: index 0 holds the x side and index 1 the y side of VALUES, UNITS and LABELS,
     * with TIME parallel to the values; a series that is not visible is left out of the plot and
     * the legend.
     */
    public static class Data {

        static final String ELEMENT_NAME = "data";
        boolean visible;
        final long[] TIME;
        final double[][] VALUES;
        final Signal.Unit[] UNITS;
        final String[] LABELS;

        /**
         * values is kept by reference while the other arrays are cloned; a null time gives zeros
         * as long as the x values, null units give none for both axes, and null labels give empty
         * strings.
         */
        public Data(final long[] time, final double[][] values, final Unit[] units, final String[] labels) {
            visible = true;
            TIME = time == null ? new long[values[0].length] : time.clone();
            VALUES = values;
            UNITS = units == null ? new Unit[]{Unit.none, Unit.none} : units.clone();
            LABELS = labels == null ? new String[]{"", ""} : labels.clone();
        }

        /**
         * Reads one "time x y" line per point; the series is visible only when the attribute is
         * "yes".
         */
        private Data(final Element element) {
            visible = "yes".equals(element.getAttributeNS(null, "visible"));
            final String[] points = element.getTextContent().trim().split("\\s*\n\\s*");
            TIME = new long[points.length];
            VALUES = new double[2][points.length];
            // An empty text gives one empty entry, which ends the loop at once and leaves a single
            // zero point.
            for (int j = 0; j < points.length && !points[j].isEmpty(); j++) {
                final String[] values = points[j].split("\\s+");
                try {
                    TIME[j] = Long.parseLong(values[0], 10);
                    VALUES[0][j] = Num.parseDouble(values[1]);
                    VALUES[1][j] = Num.parseDouble(values[2]);
                } catch (NumberFormatException exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                }
            }

            final String[] units =
                    {element.getAttributeNS(null, "units-0"), element.getAttributeNS(null, "units-1")};
            // The text "null" maps back to a null unit, matching what makeElement writes; other
            // names go through Unit.valueOf.
            UNITS = new Unit[]{
                "null".equals(units[0]) ? null : Unit.valueOf(units[0]),
                "null".equals(units[1]) ? null : Unit.valueOf(units[1])};

            LABELS =
                    new String[]{element.getAttributeNS(null, "label-0"),
                element.getAttributeNS(null, "label-1")};
        }

        /**
         * Lets load pass the Node items of a NodeList straight in; the node is cast to Element.
         */
        private Data(final Node node) {
            this((Element) node);
        }

        @Override
        public boolean equals(final Object obj) {
            return obj != null && getClass() == obj.getClass() && hashCode() == obj.hashCode();
        }

        /**
         * Swaps the rows in place, so every plot holding this object sees the change.
         */
        void flipXY() {
            final double[] values = VALUES[0];
            VALUES[0] = VALUES[1];
            VALUES[1] = values;
            final Unit unit = UNITS[0];
            UNITS[0] = UNITS[1];
            UNITS[1] = unit;
            final String label = LABELS[0];
            LABELS[0] = LABELS[1];
            LABELS[1] = label;
        }

        @Override
        public int hashCode() {
            return LABELS[0].hashCode() + LABELS[1].hashCode();
        }

        /**
         * Writes each point as "time x y" on its own line, matching the constructor's parser; null
         * units are written as "null".
         */
        private Element makeElement(final Document doc) {
            final Element out = doc.createElementNS("http://www.englib.example/ns/2009/EngLib", Data.ELEMENT_NAME);
            out.setAttributeNS(null, "visible", visible ? "yes" : "no");
            out.setAttributeNS(null, "units-0", UNITS[0] == null ? "null" : UNITS[0].name());
            out.setAttributeNS(null, "units-1", UNITS[1] == null ? "null" : UNITS[1].name());
            out.setAttributeNS(null, "label-0", LABELS[0]);
            out.setAttributeNS(null, "label-1", LABELS[1]);
            final StringBuilder builder = new StringBuilder();
            for (int index = 0; index < TIME.length; index++) {
                builder.append(Long.toString(TIME[index]));
                builder.append(" ");
                builder.append(Double.toString(VALUES[0][index]));
                builder.append(" ");
                builder.append(Double.toString(VALUES[1][index]));
                builder.append("\n");
            }
            out.setTextContent(builder.toString());
            return out;
        }
    }
}

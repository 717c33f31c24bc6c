package com.zenvitix.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.font.GlyphVector;
import java.util.Arrays;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Specifies how a line is being drawn.
 * In particular {@link Color} and {@link Stroke}.
 */
public class LineStyle implements Stroke {
    /** Used as margin for line and thickness drawings. */
    private static final int MARGIN = 10;
    /** XML tag to identify this class. */
    public static final String ELEMENT_NAME = "line-style";
    /** Size of line and thickness drawings. */
    private static final Dimension SIZE = new Dimension(60, 20);

    /** Highlight colour. */
    private static final Color SELECT_COLOUR = new Color(0xDDDDFF);
    /** Standard colours used to make the line and colour drawings. */
    private static final Color[] STANDARD_COLOURS = {
            new Color(0x444444),
            new Color(0xDD0000),
            new Color(0x008800),
            new Color(0x0000DD),
            new Color(0xFF6600),
            new Color(0xDD00DD),
            new Color(0x00AAAA)
    };
    /** Standard line widths. */
    private static final Float[] STANDARD_WIDTHS = {
        0.25f, 0.5f, 1f, 2f, 3f, 4f
    };
    /** Standard line dashes. */
    private static final Dash[] STANDARD_DASHES = {
        new Dash(),
        new Dash(12, 4),
        new Dash(8, 4),
        new Dash(10, 4, 2, 4),
        new Dash(4, 4),
        new Dash(2, 4)
    };

    /** Line width w/ and w/o line highlight. */
    private final float[] WIDTHS = new float[2];
    /** Stroke Dash data. */
    private Dash dash;
    /** If a line from one pixel to the next should be sample-hold coloured, or if
     * the line should be interpolated from sample to sample. */
    Boolean sampleHold;

    /** Line colour. */
    public Color colour;
    /** Line marker. */
    public Marker marker;
    /** Line w/ and w/o line highlight. */
    public boolean highlight;

    /** Different line markers:
     * <ul>
     * <li> none
     * <li> circle
     * <li> dot
     * <li> triangle
     * <li> square
     * <li> cross
     * <li> star
     * </ul>
     */
    public enum Marker {
        NONE, CIRCLE, DOT, TRIANGLE, SQUARE, CROSS, STAR;

        /**
         * Converts a String into an enum property.
         *
         * @param m The marker as a string.
         * @return Marker enum property, or null, if no matching property exists.
         */
        static Marker getInstance(String m) {
            // Matching is case-sensitive on the lower-case names, so "dot" matches and "DOT" does
            // not. A null or unknown string gives null.
            for (Marker marker : values()) {
                if (marker.toString().equals(m)) {
                    return marker;
                }
            }

            return null;
        }

        /**
         * @return Marker name as string.
         */
        @Override
        public String toString() {
            // The lower-case name is also the form written to the XML "marker" attribute.
            return name().toLowerCase();
        }
    }

    /**
     * Creates a new LineStyle using {@code colour}, {@code marker}, {@code width},
     * and components of {@code dash}.
     * The contents of {@code colour}, {@code marker}, and {@code dash} are copied into the new LineStyle object.
     *
     * @param colour Colour.
     * @param marker Marker.
     * @param width Line width.
     * @param dash Dash pattern.
     */
    public LineStyle(Color colour, Marker marker, float width, float... dash) {
        this(colour, marker, width, new Dash(dash));
    }

    /**
     * Creates a new LineStyle using a {@code colour}, {@code marker}, {@code width}, and {@code dash}.
     * The contents of {@code colour}, {@code marker}, and {@code dash} are copied into the new LineStyle object.
     *
     * @param colour Colour.
     * @param marker Marker.
     * @param width Line width.
     * @param dash Dash pattern.
     */
    public LineStyle(Color colour, Marker marker, float width, Dash dash) {
        this.sampleHold = null;
        this.colour = colour;
        this.marker = marker;
        // The dash must be set before setLineWidth, which rescales it. With the field still null,
        // that call would throw a NullPointerException.
        this.dash = new Dash(dash);     // Create a copy.
        // Width 2 with dash 12 4 gives WIDTHS {2, 4} and scaled patterns {24, 8} for normal and
        // {48, 16} for highlighted drawing.
        this.setLineWidth(width);
        this.highlight = false;
    }

    /**
     * Creates a new LineStyle as a copy of another.
     * The contents of {@code lineStyle} are copied into the new LineStyle object.
     *
     * @param lineStyle The LineStyle to copy from.
     */
    public LineStyle(LineStyle lineStyle) {
        // Only the base width is passed, so the highlighted width is derived again. Highlight
        // starts false rather than being copied.
        this(lineStyle.colour, lineStyle.marker, lineStyle.WIDTHS[0], lineStyle.dash);
        this.sampleHold = lineStyle.sampleHold;
    }

    /**
     * Constructor, using an {@link Element} to provide line properties.
     *
     * @param e Element to extract line properties from.
     */
    public LineStyle(Element e) {
        // Attributes are read without a namespace. A missing colour gives null, and an absent or
        // unknown marker gives null. Fewer than two dash values give a solid line.
        this(e.hasAttributeNS(null, "colour") ? Skin.getHexColor(e.getAttributeNS(null, "colour")) : null,
                Marker.getInstance(e.getAttributeNS(null, "marker")),
                (e.hasAttributeNS(null, "width") ? Float.valueOf(e.getAttributeNS(null, "width")) : Float.NaN), new Dash(e));
        // An absent attribute leaves sampleHold null, and any value other than "yes" counts as
        // false.
        this.sampleHold = e.hasAttributeNS(null, "sample-hold") ? "yes".equals(e.getAttributeNS(null, "sample-hold"))
                : null;
    }

    /**
     * Constructor, using a {@link Node} to provide line properties.
     *
     * @param n Element to extract line properties from.
     */
    public LineStyle(Node n) {
        // The node must be an Element, or the cast throws ClassCastException.
        this((Element) n);
    }

    /**
     * Implementation of {@link java.awt.Stroke}. Creates a dashed shape from an outline
     * shape passed in.
     *
     * @param s The original outline shape to be converted.
     * @return The new dashed shape.
     */
    @Override
    public Shape createStrokedShape(Shape s) {
        // Highlighting doubles the width and uses the pattern scaled by that doubled width, so
        // dashes keep their proportions.
        float width = (highlight ? WIDTHS[1] : WIDTHS[0]);
        float[] pattern = (highlight ? dash.SCALED_PATTERNS[1] : dash.SCALED_PATTERNS[0]);
        // A null pattern gives a solid line. The miter limit has no effect here because joins are
        // round.
        BasicStroke stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, pattern, 0f);
        return stroke.createStrokedShape(s);
    }

    /**
     * Gets the dash data used in this LineStyle.
     * A copy of the <code>Dash</code> is returned.
     *
     * @return A copy of this LineStyle's <code>Dash</code> member.
     */
    public Dash getDash() { return new Dash(dash); }

    /**
     * Returns line style data determined by an index. Used to select line properties from
     * a predefined set.
     *
     * @param index Index of the proposed line properties.
     * @return LineStyle object with determined properties.
     */
    public static LineStyle getLineStyle(int index) {
        // Colours cycle first, and the dash changes once per full colour cycle. Index 9 gives
        // colour 9 % 7 = 2 and dash (9 / 7) % 6 = 1, pattern 12 4. Combinations repeat after 42. A
        // negative index gives a negative remainder and indexes out of bounds.
        Color colour = STANDARD_COLOURS[index % STANDARD_COLOURS.length];
        Dash dash = STANDARD_DASHES[(index / STANDARD_COLOURS.length) % STANDARD_DASHES.length];

        // Every standard style uses width 1 and no marker.
        return new LineStyle(colour, Marker.NONE, STANDARD_WIDTHS[2], dash);
    }

    /**
     * Returns the line width, considering the setting of {@code highlight}.
     *
     * @return The current line width.
     */
    public float getLineWidth() { return highlight ? WIDTHS[1] : WIDTHS[0]; }

    /**
     * @return Sample-hold colouring setting: if a line from one pixel to the next should be sample-hold coloured, or
     * if the line should be interpolated from sample to sample.
     */
    public Boolean getSampleHold() { return sampleHold; }

    /**
     * This method is used to display a list of colours.
     *
     * @return JList with colour elements included.
     */
    public static JList<Color> makeColourList() {
        // Generate colour list.
        JList<Color> out = new JList<Color>(STANDARD_COLOURS);
        // Top alignment keeps lists of different lengths level inside the editor's horizontal box
        // layout.
        out.setAlignmentY(0f);
        out.setCellRenderer(new ListCellRenderer<Color>() {
            @Override
            public Component getListCellRendererComponent(JList list, final Color colour, int index,
                    final boolean isSelected, boolean cellHasFocus) {
                // Create cell component representing colour.
                JComponent out = new JComponent() {
                    @Override
                    public void paintComponent(Graphics pg) {
                        Graphics2D g = (Graphics2D) pg;
                        g.setRenderingHints(Skin.RENDERING_HINTS);

                        // Paint background.
                        g.setBackground(isSelected ? SELECT_COLOUR : Color.WHITE);
                        g.clearRect(0, 0, SIZE.width, SIZE.height);

                        g.setColor(colour);
                        // The LineStyle itself serves as the Stroke here, with width 1 and a solid
                        // pattern.
                        g.setStroke(new LineStyle(colour, Marker.NONE, STANDARD_WIDTHS[2], STANDARD_DASHES[0]));
                        g.drawLine(MARGIN, SIZE.height / 2, SIZE.width - MARGIN, SIZE.height / 2);
                    }
                };
                // Each call builds a new cell component, and the preferred size fixes the cell at
                // 60 by 20.
                out.setPreferredSize(SIZE);
                return out;
            }
        });

        out.setOpaque(false);
        out.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return out;
    }

    /**
     * Extracts the LineStyle properties and creates an {@link Element} featuring those features.
     *
     * @param documentOwner Parent element.
     * @param highlight Set highlighting.
     *
     * @return Element containing information about the line style.
     */
    public Element makeElement(Document documentOwner, boolean highlight) {
        Element out = documentOwner.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", LineStyle.ELEMENT_NAME);

        if (this.colour != null) {
            out.setAttributeNS(null, "colour", Skin.getHexColor(this.colour));
        }

        // The highlight parameter is written, not the field, and only when true. The Element
        // constructor does not read it back.
        if (highlight) {
            out.setAttributeNS(null, "highlight", "true");
        }

        // The marker is written in lower case, the form Marker.getInstance reads back.
        if (this.marker != null) {
            out.setAttributeNS(null, "marker", this.marker.toString());
        }

        // A NaN width is left out of the element.
        if (!Float.isNaN(this.WIDTHS[0])) {
            out.setAttributeNS(null, "width", String.valueOf(this.WIDTHS[0]));
        }

        // Values are written space-separated, for example "12.0 4.0", which getPattern parses
        // back.
        if (dash.PATTERN != null) {
            out.setAttributeNS(null, "dash", this.dash.toString());
        }

        /* Can be 'null', so it is important to test that. */
        if (sampleHold != null) {
            out.setAttributeNS(null, "sample-hold", sampleHold ? "yes" : "no");
        }

        return out;
    }

    /**
     * Method for creating a JList for displaying line widths, relies on {@link LineStyle#createStrokedShape}.
     *
     * @return JList with line-width values included.
     */
    public static JList<Float> makeWidthList() {
        // Generate line-width list.
        JList<Float> out = new JList<Float>(STANDARD_WIDTHS);
        out.setAlignmentY(0f);
        out.setCellRenderer(new ListCellRenderer<Float>() {
            @Override
            public Component getListCellRendererComponent(JList list, final Float width, int index,
                    final boolean isSelected, boolean cellHasFocus) {
                // Create cell component representing line-width.
                JComponent out = new JComponent() {
                    @Override
                    public void paintComponent(Graphics pg) {
                        Graphics2D g = (Graphics2D) pg;
                        g.setRenderingHints(Skin.RENDERING_HINTS);
                        // Paint background.
                        g.setBackground(isSelected ? SELECT_COLOUR : Color.WHITE);
                        g.clearRect(0, 0, SIZE.width, SIZE.height);

                        g.setColor(STANDARD_COLOURS[0]);
                        g.setStroke(new LineStyle(STANDARD_COLOURS[0], Marker.NONE, width, STANDARD_DASHES[0]));
                        g.drawLine(MARGIN, SIZE.height / 2, SIZE.width - MARGIN, SIZE.height / 2);

                        // Draw width.
                        String str = String.valueOf(width).replace(".0", "");
                        // The label drops ".0", so 2.0 shows as "2" while 0.25 stays "0.25". Its
                        // pixel width centres it horizontally.
                        int w = g.getFontMetrics().stringWidth(str);
                        GlyphVector v = g.getFont().createGlyphVector(g.getFontRenderContext(), str);
                        Shape s = v.getOutline();

                        // The baseline at (20 + font size) / 2 - 1, for example 15 for a 12-point
                        // font, centres the digits vertically in the cell.
                        g.translate((SIZE.width - w) / 2, (SIZE.height + g.getFont().getSize()) / 2 - 1);
                        // The 3-pixel white outline is drawn before the black fill, so the fill
                        // covers its inner half. This leaves a halo that keeps the label readable
                        // over the line.
                        g.setStroke(new BasicStroke(3f));
                        g.setColor(Color.WHITE);
                        g.draw(s);
                        g.setColor(Color.BLACK);
                        g.fill(s);
                    }
                };
                out.setPreferredSize(SIZE);
                return out;
            }
        });

        out.setOpaque(false);
        out.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return out;
    }

    /**
     * Public setter method for the member {@code dash} (which is a non-primitive).
     *
     * @param dash New dash object overwriting the old, existing one.
     * @return Reference to LineStyle.
     */
    public final LineStyle setDash(Dash dash) {
        // A copied Dash starts with the default 1 and 2 scaling, so it is rescaled at once to the
        // current widths.
        this.dash = new Dash(dash);
        this.dash.scalePatterns(WIDTHS);

        return this;
    }

    /**
     * Public setter for line-width properties.
     *
     * @param width A float value representing the new desired line-width.
     * @return Reference to LineStyle.
     */
    public final LineStyle setLineWidth(float width) {
        WIDTHS[0] = width;
        // The highlighted width is always twice the normal one.
        WIDTHS[1] = 2f * width;
        // Rescaling keeps the dash lengths proportional to the new width.
        dash.scalePatterns(this.WIDTHS);

        return this;
    }

    /**
     * Sets the member {@code sampleHold}.
     *
     * @param sampleHold Value to which {@code sampleHold} is to be set.
     * @return Reference to LineStyle.
     */
    public LineStyle setSampleHold(Boolean sampleHold) {
        this.sampleHold = sampleHold;
        return this;
    }

    /**
     * General string representation describing the line style, intended for debugging.
     *
     * @return Description of line style.
     */
    @Override
    public String toString() {
        // Width is shown with one decimal place, so 0.25 prints as 0.3.
        return String.format("%s[colour: %s, marker: %s, width: %.1f, dash: %s]", getClass().getName(), colour, marker,
                WIDTHS[0], dash);
    }

    /**
     * The line stroke consists of a dash pattern that repeats in a certain order.
     * Maximum pattern length is not limited, while minimum must consist of at least two elements.
     */
    public static class Dash {
        /** Smallest count of elements is 2, otherwise {@code null}. */
        private final float[] PATTERN;
        /** Hashcode for this instance. */
        private int hash = -1;
        /** The dash pattern scaled for normal and highlighted line width. */
        private final float[][] SCALED_PATTERNS = {null, null};

        /**
         * Creates <code>Dash</code> of the specified form.
         * Copies the provided <code>float</code> array into the <code>PATTERN</code> field.
         *
         * @param pattern <p> Array of lengths to be used in the creation of the Dash pattern.
         */
        public Dash(float... pattern) {
            // Fewer than two elements make no repeatable pattern, so the pattern becomes null (solid line).
            boolean isCompletePattern = pattern != null && pattern.length >= 2;
            // Cloning keeps later changes to the caller's array out of this Dash.
            this.PATTERN = isCompletePattern ? pattern.clone() : null;
            // The default factors serve a Dash used on its own. A LineStyle rescales it with its
            // actual widths.
            this.scalePatterns(new float[]{1f, 2f});    // Default scaling for normal and highlighted width.
        }

        /**
         * Copy constructor.
         *
         * @param d Dash to copy the member {@code PATTERN} from.
         */
        private Dash(Dash d) {
            // Only the base pattern is copied. The scaled patterns are rebuilt from the default
            // factors, so the owner must rescale them.
            this(d.PATTERN);
        }

        /**
         * Extracts dash pattern from {@link Element} object and makes a new <code>Dash</code> from it.
         *
         * @param e Element with attributes describing the pattern.
         */
        private Dash(Element e) {
            this(getPattern(e));
        }

        /**
         * Tests objects for equality. (From <code>java.lang.Object</code> interface)
         *
         * @param o Object to be tested.
         * @return Test result.
         */
        @Override
        public boolean equals(Object o) {
            // Equality compares only the base pattern, so a Dash scaled for any width matches the
            // standard entry with the same lengths. Two solid Dashes are equal.
            return (o != null) && getClass() == o.getClass() ? Arrays.equals(this.PATTERN,
                    ((Dash) o).PATTERN) : false;
        }

        /**
         * Produces float[] pattern out of {@link Element}s attribute.
         *
         * @param e Element that might have the pattern data among its attribute data.
         * @return Array of floats, representing the dash pattern.
         */
        private static float[] getPattern(Element e) {
            if (!e.hasAttributeNS(null, "dash")) {
                return null;
            }

            // Values are whitespace-separated, and a single value counts as solid. A non-numeric
            // token throws NumberFormatException.
            String[] s = e.getAttributeNS(null, "dash").split("\\s+");
            if (s.length < 2) {
                return null;
            }

            float[] out = new float[s.length];
            for (int i = 0; i < s.length; i++) {
                out[i] = Float.parseFloat(s[i]);
            }

            return out;
        }

         /**
         * Create a hash code for this object. (From <code>java.lang.Object</code> interface)
         *
         * @return Hash code.
         */
        @Override
        public int hashCode() {
            // The value -1 marks "not computed". A negative Arrays.hashCode result is recomputed
            // on each call, giving the same value each time. A solid Dash hashes to 0.
            return hash < 0 ? hash = Arrays.hashCode(PATTERN) : hash;
        }

        /**
         * This method is used to display a list of dash line samples.
         *
         * @return JList with dash elements included.
         */
        public static JList<Dash> makeList() {
            // Generate dash list.
            JList<Dash> out = new JList<Dash>(STANDARD_DASHES);
            out.setAlignmentY(0f);
            out.setCellRenderer(new ListCellRenderer<Dash>() {
                @Override
                public Component getListCellRendererComponent(JList list, final Dash dash, int index,
                        final boolean isSelected, boolean cellHasFocus) {
                    // Create cell component representing dash.
                    JComponent jc = new JComponent() {
                        @Override
                        public void paintComponent(Graphics pg) {
                            Graphics2D g = (Graphics2D) pg;
                            g.setRenderingHints(Skin.RENDERING_HINTS);

                            // Paint background.
                            g.setBackground(isSelected ? SELECT_COLOUR : Color.WHITE);
                            g.clearRect(0, 0, SIZE.width, SIZE.height);

                            // We take normal colour to draw the picture of the line dash.
                            g.setColor(STANDARD_COLOURS[0]);
                            g.setStroke(new LineStyle(STANDARD_COLOURS[0], Marker.NONE, STANDARD_WIDTHS[2], dash));
                            g.drawLine(MARGIN, SIZE.height / 2, SIZE.width - MARGIN, SIZE.height / 2);
                        }
                    };
                    jc.setPreferredSize(SIZE);
                    return jc;
                }
            });
            out.setOpaque(false);
            out.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            return out;
        }

        /**
         * Scales the patter with the line width.
         *
         * @param scaleFactor Scaling factors for normal and highlighted line width.
         */
        private void scalePatterns(float[] scaleFactor) {
            // Solid patterns leave both scaled patterns null, which BasicStroke draws as a solid
            // line.
            if (this.PATTERN == null ||
                    this.PATTERN.length < 2) {
                return;
            }
            int len = this.PATTERN.length;
            // Create the scaled line patterns.
            this.SCALED_PATTERNS[0] = new float[len];
            this.SCALED_PATTERNS[1] = new float[len];

            for (int i = 0; i < this.PATTERN.length; i++) {
                this.SCALED_PATTERNS[0][i] = this.PATTERN[i] * scaleFactor[0];
                this.SCALED_PATTERNS[1][i] = this.PATTERN[i] * scaleFactor[1];
            }
        }

        /**
         * String representation of <code>Dash</code> pattern.
         *
         * @return Value for XML 'dash' attribute, when <code>Dash</code> is unchanged.
         */
        @Override
        public String toString() {
            if (PATTERN == null || PATTERN.length < 2) {
                // The text "null" is for display only. makeElement writes no dash attribute for a
                // solid pattern.
                return "null";
            }
            String out = "";
            // Combine string with dash pattern values.
            for (float f : PATTERN) {
                out = out + " " + f;
            }

            // Trimming removes the space added before the first value.
            return out.trim();
        }
    }

    /**
     *  Editor class that can be called by a JTable.
     */
    public static class Editor extends AbstractCellEditor implements TableCellEditor {
        /** LineStyle property that is edited. */
        LineStyle lineStyle;
        /** Parent window. */
        Frame PARENT;
        /** Helper for moving around the colour edit list-popup. */
        private Point mousePressedPoint = null;

        /**
         * Constructor for class, with argument being parent window.
         *
         * @param parent Parent window of this class.
         */
        public Editor(Frame parent) {
            PARENT = parent;
        }


        /**
         * Returns the {@code lineStyle}.
         *
         * @return This object (still needs casting).
         */
        @Override
        public Object getCellEditorValue() {
            return this.lineStyle;
        }

        /**
         * <p> Returns the cell component for editing the values of a lineStyle.
         * This can only be called, when the editor is activated by table cell selection.
         *
         * @param table The JTable, in which this cell editor is used.
         * @param value {@link LineStyle} object.
         * @param isSelected True if the cell is selected.
         * @param row Line number of selection.
         * @param col Column number of selection.
         * @return This method always return <code>Null</code> (edit pop-up is given as side effect instead).
         */
        @Override
        public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row,
                final int col) {

            // The pointer position at activation becomes the dialog's top-left corner.
            Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
            // OK changes the passed object in place, while Cancel leaves it untouched.
            lineStyle = (LineStyle) value;

            // Create dialog.
            final JFrame dialog = new JFrame("Line Style");
            Skin.addEscapeDispose(dialog);

            // Initiate list components.
            final JList<Color> colourList = makeColourList();
            colourList.setBorder(BorderFactory.createTitledBorder("Colour"));
            // Preselection relies on equals: Color compares RGBA, Float compares exact value, and
            // Dash compares the base pattern. A value outside the standard lists leaves that list
            // unselected.
            colourList.setSelectedValue(lineStyle.colour, false);

            final JList<Float> widthList = makeWidthList();
            widthList.setBorder(BorderFactory.createTitledBorder("Width"));
            widthList.setSelectedValue(lineStyle.WIDTHS[0], false);

            final JList<Dash> dashList = Dash.makeList();
            dashList.setBorder(BorderFactory.createTitledBorder("Dash"));
            dashList.setSelectedValue(lineStyle.dash, false);

            // Initiate controls.
            JButton okButton = new JButton("OK");
            // The table model must extend AbstractTableModel, since OK casts it to send the
            // cell-update notice.
            okButton.addActionListener(new ActionListener() {
                @Override
                                public void actionPerformed(ActionEvent event) {
                    // setDash first scales the new dash with the old width, and setLineWidth then
                    // rescales it to the new width. This order leaves both consistent.
                    lineStyle.colour = colourList.getSelectedValue();
                    if (dashList.getSelectedValue() != null) {
                        lineStyle.setDash(dashList.getSelectedValue());
                    }
                    if (widthList.getSelectedValue() != null) {
                        lineStyle.setLineWidth(widthList.getSelectedValue());
                    }

                    // Tell the table that action finished.
                    (((AbstractTableModel) table.getModel())).fireTableCellUpdated(row, col);
                    dialog.dispose();
                }
            });
            okButton.setDefaultCapable(true);

            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                }
            });

            JPanel listPanel = new JPanel();
            listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.LINE_AXIS));
            listPanel.setOpaque(false);
            listPanel.add(colourList);
            listPanel.add(widthList);
            listPanel.add(dashList);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
            buttonPanel.setOpaque(false);
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            JPanel panel = Skin.makePanel();
            panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.add(listPanel);
            panel.add(Box.createRigidArea(new Dimension(4, 4)));
            panel.add(buttonPanel);

            // Initiate the panel events.
            dialog.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    dialog.setCursor(Skin.MOVE_CURSOR);
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    dialog.setCursor(null);
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    // The press position is in dialog coordinates. Each drag moves the window by
                    // the offset from it, keeping the grabbed point under the pointer.
                    mousePressedPoint = event.getPoint();
                }
            });

            dialog.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent event) {
                    // A drag without a recorded press is ignored.
                    if (mousePressedPoint == null) {
                        return;
                    }
                    Point point = event.getPoint();
                    Rectangle bounds = dialog.getBounds();
                    bounds.translate(point.x - mousePressedPoint.x, point.y - mousePressedPoint.y);
                    dialog.setBounds(bounds);
                }
            });

            dialog.addWindowFocusListener(new WindowFocusListener() {
                @Override
                public void windowGainedFocus(WindowEvent event) {}

                @Override
                public void windowLostFocus(WindowEvent event) {
                    // Losing focus closes the dialog like Cancel, discarding the selections.
                    dialog.dispose();
                }
            });

            dialog.setAlwaysOnTop(true);
            dialog.setContentPane(panel);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // This must come before pack, which makes the frame displayable; after that,
            // setUndecorated throws IllegalComponentStateException. With no title bar, the mouse
            // handlers above provide dragging.
            dialog.setUndecorated(true);
            dialog.pack();
            dialog.setLocation(mouseLoc);
            dialog.setVisible(true);

            // Editing happens in the separate dialog, so the table receives no editor component.
            return null;         // To match the return type of the method
        }
    }

    /**
     *  Renderer for this class to display pertinent properties (i.e. Render method).
     */
    public static class Renderer implements TableCellRenderer {
        /**
         * <p> Returns the cell component for showing the values of a line style. How this method can be used, depends on
         * the specific implementation. For this class it is paramount that it be used as a TableCellRenderer.
         *
         * @param table The JTable, in which this cell renderer is used.
         * @param value {@link LineStyle} object.
         * @param isSelected True if the cell is selected.
         * @param hasFocus True if the cell is focused.
         * @param row Index of row.
         * @param col Index of column.
         * @return A line style cell.
         */
        @Override
        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected,
                boolean hasFocus, int row, int col) {

            final LineStyle lineStyle = (LineStyle) value;

            return new JComponent() {
                @Override
                public void paintComponent(Graphics pg) {
                    Graphics2D g = (Graphics2D) pg;
                    g.setRenderingHints(Skin.RENDERING_HINTS);

                    // Paint background.
                    g.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                    g.clearRect(0, 0, getWidth(), getHeight());
                    // Setting highlight before setStroke makes this paint use the doubled width
                    // and pattern. The flag stays set on the shared object afterwards.
                    lineStyle.highlight = isSelected;

                    // Paint line style.
                    g.setColor(lineStyle.colour);
                    g.setStroke(lineStyle);

                    int y = getHeight() / 2;
                    int dist = 8;
                    g.drawLine(dist, y, getWidth() - dist, y);

                    // Dot size comes from the rounded base width: width 1 gives 3 pixels normally
                    // and 5 when selected. The offsets place the dots over the line ends.
                    int diam = Math.round(lineStyle.WIDTHS[0]);

                    // Markers other than DOT add nothing to the line.
                    switch (lineStyle.marker == null ? Marker.NONE : lineStyle.marker) {
                        case DOT:
                            if (lineStyle.highlight) {
                                diam += 4;
                                g.fillOval(dist - 2, y - 2, diam, diam);
                                g.fillOval(getWidth() - dist - 2, y - 2, diam, diam);
                            }
                            else {
                                diam += 2;
                                g.fillOval(dist - 1, y - 1, diam, diam);
                                g.fillOval(getWidth() - dist - 1, y - 1, diam, diam);
                            }
                            break;
                        case CIRCLE:
                        case TRIANGLE:
                        case SQUARE:
                        case CROSS:
                        case STAR:
                    }
                }
            };
        }
    }
}

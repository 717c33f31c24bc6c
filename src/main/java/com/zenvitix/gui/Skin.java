/*
 * Holds the application's shared look: theme colours, cursors, fonts, rendering hints and colour
 * maps. It also builds the common Swing parts: gradient panels, scroll panes, scrolling menus,
 * tables, dialogs and date spinners. It formats and parses the texts of numbers, byte sizes,
 * times, durations and hex colours. The shared state is the dark-mode flag, the current font and
 * the mutable rendering-hint map. Components read these through the getters at paint time, so a
 * change shows at the next paint and needs no listener. The value-axis tick table and the allowed
 * hint values are built once in the static initialiser.
 */
package com.zenvitix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Look and feel of the application: colours, cursors, fonts, rendering hints and a theme with a
 * light and a dark mode, factories for the common Swing components, dialogs, and the text
 * formats for numbers, byte sizes, dates and durations. All members are static.
 */
public final class Skin {

    /**
     * Greenwich Mean Time, the time zone of all signal times.
     */
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Cross hair cursor, for selecting an area.
     */
    public static final Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * Cursor for moving a right-hand (east) edge.
     */
    public static final Cursor E_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

    /**
     * Cursor for moving a left-hand (west) edge.
     */
    public static final Cursor W_RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);

    /**
     * Cursor for moving an object.
     */
    public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

    /**
     * Cursor shown while busy.
     */
    public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /**
     * Fully transparent colour.
     */
    public static final Color transparent = new Color(0, true);

    /**
     * Grid lines, ticks and outlines; readable on light and dark backgrounds.
     */
    public static final Color gridGray = new Color(0x999999);

    /**
     * Lower end of the white to grey gradient of panel backgrounds.
     */
    public static final Color GRADIENT_GRAY = new Color(0xDDDDDD);

    /**
     * Outline of highlighted (selected) objects.
     */
    public static final Color HIGHLIGHT = new Color(0x3399FF);

    /**
     * Selection background.
     */
    public static final Color blue = new Color(0x88AADD);

    /**
     * Text on the look and feel's own (light) surfaces, such as table headers.
     */
    public static final Color foreground = new Color(0x333333);

    /**
     * Status colour for OK and busy.
     */
    public static final Color ok = new Color(0x009900);

    /**
     * Status colour for warnings.
     */
    public static final Color warning = new Color(0xFF8800);

    /**
     * Status colour for failures.
     */
    public static final Color fail = new Color(0xEE0000);

    /**
     * Small font for status texts.
     */
    public static final Font STATUS_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);

    /**
     * Length of axis ticks in pixels.
     */
    public static final int tickLength = 4;

    /**
     * Tick intervals for value axes in ascending order: 1, 2 and 5 times the powers of ten from
     * 1e-12 to 1e12. The first interval above the required resolution is taken; the last one is
     * the initial tick interval and also the greatest value an automatic axis limit can take.
     */
    public static final double[] VALUE_RESOLUTION;

    /**
     * Rendering hints applied to the graphics of axes and blocks. Changes apply to later paints.
     */
    public static final Map<RenderingHints.Key, Object> RENDERING_HINTS = new LinkedHashMap<>();

    /**
     * Values each rendering hint may take, for choosing them in the options.
     */
    public static final Map<RenderingHints.Key, Object[]> HINTS;

    /**
     * Logo shown in tool bars, or {@code null} when there is none.
     */
    public static Image logo;

    /**
     * Colour maps turning a value from 0 to 1 into a colour. Each map is given by colours evenly
     * spaced from 0 to 1, between which the colour is interpolated linearly.
     */
    public enum ColorMap {
        /**
         * Blue, cyan, green, yellow, red.
         */
        RAINBOW(0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000),
        /**
         * Dark blue, blue, cyan, yellow, red, dark red.
         */
        JET(0x000080, 0x0000FF, 0x0080FF, 0x00FFFF, 0x80FF80, 0xFFFF00, 0xFF8000, 0xFF0000, 0x800000),
        /**
         * Black, red, yellow, white.
         */
        HOT(0x000000, 0xFF0000, 0xFFFF00, 0xFFFFFF),
        /**
         * Cyan to magenta.
         */
        COOL(0x00FFFF, 0xFF00FF),
        /**
         * Black to white.
         */
        GRAY(0x000000, 0xFFFFFF),
        /**
         * Blue, white, red; for values around a centre.
         */
        BLUE_RED(0x0000FF, 0xFFFFFF, 0xFF0000);

        /**
         * RGB colours evenly spaced from 0 to 1.
         */
        private final int[] RGB;

        /**
         * Each constant passes its own varargs array, so no two maps share colour storage.
         */
        ColorMap(int... rgb) {
            RGB = rgb;
        }

        /**
         * Interpolated RGB colour. Values are clipped to 0 to 1; NaN counts as 0.
         */
        private int getRGB(double value) {
            // The value is scaled to a position along the colour list. For JET, with 9 colours, a
            // value of 0.3 gives x = 0.3 * 8 = 2.4. That lies between colours 2 and 3, at fraction
            // 0.4.
            final double x = Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value)) * (RGB.length - 1);
            // Capping the index at length - 2 keeps i + 1 in range when the value is exactly 1.
            // For RAINBOW, x = 4 gives i = 3 and f = 1, which is the last colour exactly.
            final int i = Math.min((int) x, RGB.length - 2);
            final double f = x - i;
            int out = 0;
            // Works on the red, green and blue bytes in turn, at shifts 16, 8 and 0. For RAINBOW
            // at 0.125, x = 0.5 lies between 0x0000FF and 0x00FFFF. Green becomes round(127.5) =
            // 128, so the result is 0x0080FF.
            for (int shift = 16; shift >= 0; shift -= 8) {
                final int c0 = (RGB[i] >> shift) & 0xFF, c1 = (RGB[i + 1] >> shift) & 0xFF;
                // Each channel is interpolated between two bytes, so it stays within 0 to 255 and
                // cannot spill into the next channel. The top byte stays 0, so callers add any
                // alpha themselves.
                out |= (int) Math.round(c0 + (c1 - c0) * f) << shift;
            }
            return out;
        }
    }

    /**
     * Text forms of durations.
     */
    public enum DurationFormat {
        /**
         * Days, hours, minutes and whole seconds, e.g. "2 d 3 h 4 min 5 s".
         */
        LONG,
        /**
         * Days, hours, minutes and seconds with milliseconds, e.g. "2 d 3 h 4 min 5.006 s".
         */
        LONG_MILLI_SECONDS,
        /**
         * Milliseconds only, e.g. "1,000 ms".
         */
        MILLI_SECONDS
    }

    /**
     * Table that shows the tool tips of {@link TableValue} cells.
     */
    @SuppressWarnings("serial")
    public static class Table extends JTable {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getToolTipText(MouseEvent event) {
            // Both indices are view indices, and JTable.getValueAt maps them to the model. The
            // tool tip therefore follows the cell under the pointer even when the rows are sorted.
            final int row = rowAtPoint(event.getPoint()), column = columnAtPoint(event.getPoint());
            // rowAtPoint and columnAtPoint return -1 outside the cells, for example below the last
            // row.
            if (row >= 0 && column >= 0) {
                final Object value = getValueAt(row, column);
                // A TableValue without a tool tip falls through to the table's usual tool tip.
                if (value instanceof TableValue && ((TableValue) value).TOOL_TIP != null) {
                    return ((TableValue) value).TOOL_TIP;
                }
            }
            return super.getToolTipText(event);
        }
    }

    /**
     * Table cell holding a number. It shows as {@link Skin#format(double)} text and sorts by
     * value.
     */
    public static class TableDouble implements Comparable<TableDouble> {

        /**
         * The number.
         */
        public final double VALUE;

        public TableDouble(double value) {
            VALUE = value;
        }

        /**
         * Compares by value; NaN comes last.
         */
        @Override
        public int compareTo(TableDouble other) {
            // Double.compare orders NaN after every number and -0.0 before 0.0. The shown text
            // therefore never affects the sort order.
            return Double.compare(VALUE, other.VALUE);
        }

        @Override
        public String toString() {
            // The default renderer shows this text, for example "0.3" for 0.1 * 3.
            return format(VALUE);
        }
    }

    /**
     * Table cell holding a number shown as given text, with an optional tool tip. It sorts by
     * value.
     */
    public static class TableValue extends TableDouble {

        /**
         * Text shown in the cell.
         */
        public final String TEXT;

        /**
         * Tool tip of the cell, or {@code null}.
         */
        public final String TOOL_TIP;

        public TableValue(double value, String text, String toolTip) {
            super(value);
            TEXT = text;
            TOOL_TIP = toolTip;
        }

        @Override
        public String toString() {
            // Only the display differs; sorting still uses VALUE from the superclass.
            return TEXT;
        }
    }

    /**
     * Menu items visible at once in a scroll menu.
     */
    private static final int SCROLL_MENU_ROWS = 20;

    /**
     * Class path images of the application's window icons.
     */
    private static final List<String> ICON_RESOURCES = Collections.singletonList("img/signal.png");

    /**
     * Significant digits of formatted numbers.
     */
    private static final MathContext SIGNIFICANT_DIGITS = new MathContext(7);

    /**
     * Hexadecimal RGB or RGBA colour text, with or without a leading '#'.
     */
    private static final Pattern HEX_COLOUR = Pattern.compile("#?([0-9A-Fa-f]{6})([0-9A-Fa-f]{2})?");

    /**
     * The light and dark pairs are picked by darkMode in getBackground and getForeground.
     */
    private static final Color BACKGROUND = Color.WHITE, FOREGROUND = Color.BLACK,
            DARK_BACKGROUND = new Color(0x1E1E24), DARK_FOREGROUND = new Color(0xDDDDDD);

    private static final Logger LOGGER = Logger.getLogger(Skin.class.getName());

    /**
     * This flag is read at every theme getter call and at every gradient paint. Components that
     * copied a colour earlier keep the old one.
     */
    private static boolean darkMode = false;

    /**
     * Kept in step with font by setFontSize. The two must change together.
     */
    private static int fontSize = 12;

    private static Font font = new Font(Font.DIALOG, Font.PLAIN, fontSize);

    static {
        // The table has 25 exponents, from -12 to 12, times 3 mantissas, giving 75 entries. They
        // run from 1E-12 up to 5E12.
        final double[] mantissas = {1, 2, 5};
        VALUE_RESOLUTION = new double[25 * mantissas.length];
        int i = 0;
        for (int exponent = -12; exponent <= 12; exponent++) {
            for (double mantissa : mantissas) {
                // Parsing gives the exact decimal, where multiplying by powers of ten would not.
                VALUE_RESOLUTION[i++] = Double.parseDouble(mantissa + "E" + exponent);
            }
        }

        // Insertion order is kept, so the options list the keys in this order. A key's current
        // value is expected to be one of its listed values.
        final Map<RenderingHints.Key, Object[]> hints = new LinkedHashMap<>();
        hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, new Object[]{
            RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED});
        hints.put(RenderingHints.KEY_ANTIALIASING, new Object[]{
            RenderingHints.VALUE_ANTIALIAS_DEFAULT, RenderingHints.VALUE_ANTIALIAS_OFF,
            RenderingHints.VALUE_ANTIALIAS_ON});
        hints.put(RenderingHints.KEY_COLOR_RENDERING, new Object[]{
            RenderingHints.VALUE_COLOR_RENDER_DEFAULT, RenderingHints.VALUE_COLOR_RENDER_QUALITY,
            RenderingHints.VALUE_COLOR_RENDER_SPEED});
        hints.put(RenderingHints.KEY_DITHERING, new Object[]{
            RenderingHints.VALUE_DITHER_DEFAULT, RenderingHints.VALUE_DITHER_DISABLE,
            RenderingHints.VALUE_DITHER_ENABLE});
        hints.put(RenderingHints.KEY_FRACTIONALMETRICS, new Object[]{
            RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT, RenderingHints.VALUE_FRACTIONALMETRICS_OFF,
            RenderingHints.VALUE_FRACTIONALMETRICS_ON});
        hints.put(RenderingHints.KEY_INTERPOLATION, new Object[]{
            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC});
        hints.put(RenderingHints.KEY_RENDERING, new Object[]{
            RenderingHints.VALUE_RENDER_DEFAULT, RenderingHints.VALUE_RENDER_QUALITY,
            RenderingHints.VALUE_RENDER_SPEED});
        hints.put(RenderingHints.KEY_STROKE_CONTROL, new Object[]{
            RenderingHints.VALUE_STROKE_DEFAULT, RenderingHints.VALUE_STROKE_NORMALIZE,
            RenderingHints.VALUE_STROKE_PURE});
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, new Object[]{
            RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP,
            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,
            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR});
        // Only this read-only view escapes the initialiser, so the allowed values cannot change
        // later.
        HINTS = Collections.unmodifiableMap(hints);

        // These four hints are the starting values. setRenderingHint adds to or replaces them at
        // run time.
        RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        RENDERING_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        RENDERING_HINTS.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * All members are static, so instances are never needed.
     */
    private Skin() {
    }

    /**
     * Sets the system look and feel. Failures are logged and leave the current look and feel.
     */
    public static void setLookAndFeel() {
        // JavaFX (help window, web views) needs GTK 3, so the GTK look and feel must load it too
        System.setProperty("jdk.gtk.version", "3");
        // This must run before Swing components are created, or they keep the previous look and
        // feel's UI delegates.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException exception) {
            LOGGER.log(Level.WARNING, "Failure setting the system look and feel.", exception);
        }
    }

    /**
     * Switches between the light and the dark theme. Components read the new colours from
     * {@link #getBackground()} and {@link #getForeground()}.
     *
     * @param dark {@code true} for the dark theme
     */
    public static void setDarkMode(boolean dark) {
        // Nothing is repainted here. Gradient panels and titled borders from this class take the
        // new colours at their next paint.
        darkMode = dark;
    }

    /**
     * @return background colour of the current theme
     */
    public static Color getBackground() {
        return darkMode ? DARK_BACKGROUND : BACKGROUND;
    }

    /**
     * @return foreground colour of the current theme
     */
    public static Color getForeground() {
        return darkMode ? DARK_FOREGROUND : FOREGROUND;
    }

    /**
     * Sets the size of the font returned by {@link #getFont()}.
     *
     * @param size font size in points
     */
    public static void setFontSize(int size) {
        fontSize = size;
        // A new Font is built because Font objects cannot change. Fonts already handed out by
        // getFont keep the old size.
        font = new Font(Font.DIALOG, Font.PLAIN, size);
    }

    /**
     * @return font size in points
     */
    public static int getFontSize() {
        return fontSize;
    }

    /**
     * @return plain dialog font of the current font size
     */
    public static Font getFont() {
        return font;
    }

    /**
     * Sets one of the {@link #RENDERING_HINTS}.
     *
     * @param key hint key
     * @param value hint value
     */
    public static void setRenderingHint(RenderingHints.Key key, Object value) {
        // Any key and value are accepted, and an existing key's value is replaced. The change
        // shows in later paints that apply RENDERING_HINTS.
        RENDERING_HINTS.put(key, value);
    }

    /**
     * Sets the logo.
     *
     * @param image logo image, or {@code null} for none
     */
    public static void setLogo(Image image) {
        logo = image;
    }

    /**
     * @return the application's window icons; empty when none can be loaded
     */
    public static ArrayList<Image> iconImages() {
        // When the single icon resource cannot be loaded, the list is empty and windows keep their
        // default icon.
        return iconImages(ICON_RESOURCES);
    }

    /**
     * Loads images from the class path, skipping those that are missing or unreadable.
     *
     * @param resourceNames class path names, such as "img/a3d_16.png"
     * @return the images found, in the given order
     */
    public static ArrayList<Image> iconImages(List<String> resourceNames) {
        final ArrayList<Image> out = new ArrayList<>();
        for (String name : resourceNames) {
            // Class loader resource names are relative to the class path root, so they take no
            // leading '/'.
            final URL url = Skin.class.getClassLoader().getResource(name);
            if (url == null) {
                LOGGER.fine("Missing image resource: " + name);
                continue;
            }
            try {
                // ImageIO.read returns null when no reader knows the format. Such a resource is
                // skipped without a log entry.
                final Image image = ImageIO.read(url);
                if (image != null) {
                    out.add(image);
                }
            } catch (IOException exception) {
                // A read failure is logged and the loop goes on, so one bad image does not cost
                // the others.
                LOGGER.log(Level.WARNING, "Failure reading image resource " + name, exception);
            }
        }
        return out;
    }

    /**
     * @return size of the screen
     */
    public static Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * @param fraction fraction of the screen width and height
     * @return fraction of the screen size
     */
    public static Dimension getScreenSize(double fraction) {
        return getScreenSize(fraction, fraction);
    }

    /**
     * @param widthFraction fraction of the screen width
     * @param heightFraction fraction of the screen height
     * @return fraction of the screen size
     */
    public static Dimension getScreenSize(double widthFraction, double heightFraction) {
        final Dimension screen = getScreenSize();
        // The cast truncates. On a 1920 x 1080 screen, fractions 0.4 and 0.7 give 768 x 756.
        return new Dimension((int) (screen.width * widthFraction), (int) (screen.height * heightFraction));
    }

    /**
     * Titled border in the foreground colour of the current theme. Unlike a plain
     * {@link TitledBorder} it gives its insets for a {@code null} component too.
     *
     * @param title border title
     * @return the border
     */
    public static Border getBorder(String title) {
        // The grey line suits both themes. Only the title colour follows the theme.
        return new TitledBorder(BorderFactory.createLineBorder(gridGray), title) {

            /**
             * Stands in for a missing component when measuring the title.
             */
            private final JLabel MEASURE = new JLabel();

            @Override
            public Insets getBorderInsets(Component component, Insets insets) {
                // TitledBorder measures the title with the component's font metrics. The spare
                // label's font stands in when no component is given.
                return super.getBorderInsets(component == null ? MEASURE : component, insets);
            }

            @Override
            public Color getTitleColor() {
                // The colour is looked up at each paint, so a theme switch recolours existing
                // titles.
                return getForeground();
            }
        };
    }

    /**
     * Panel with a border layout that paints a gradient background in the current theme.
     * Components added to it should not be opaque to show the background.
     *
     * @return the panel
     */
    @SuppressWarnings("serial")
    public static JPanel makePanel() {
        return new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Drawing happens on a copy of the Graphics, so the paint set here does not leak
                // to the caller. The copy is disposed afterwards.
                final Graphics2D g2 = (Graphics2D) g.create();
                final Color top = Skin.getBackground();
                // The gradient runs vertically from the theme background at the top to the bottom
                // edge. Light mode ends in GRADIENT_GRAY, and dark mode ends in a brighter shade
                // of the dark background.
                g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), darkMode ? top.brighter() : GRADIENT_GRAY));
                // The whole area is filled and super.paintComponent is not called. The panel's own
                // background colour is therefore never painted.
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
    }

    /**
     * @param component component to show in the centre
     * @return a {@link #makePanel()} panel holding the component
     */
    public static JPanel makePanel(Component component) {
        final JPanel out = makePanel();
        // The component takes the centre of the border layout, so other components can still go at
        // the edges.
        out.add(component, BorderLayout.CENTER);
        return out;
    }

    /**
     * Scroll pane that lets the panel background show where the view is not opaque.
     *
     * @param view component to scroll
     * @return the scroll pane
     */
    public static JScrollPane makeScrollPane(Component view) {
        final JScrollPane out = new JScrollPane(view);
        out.setOpaque(false);
        // The viewport paints its own background too. Both must be non-opaque for the panel
        // gradient to show through.
        out.getViewport().setOpaque(false);
        return out;
    }

    /**
     * Replaces the items of a menu. Up to {@value #SCROLL_MENU_ROWS} items are shown at once;
     * with more, arrows above and below scroll the items while the pointer rests on them, and so
     * does the mouse wheel.
     *
     * @param menu the menu
     * @param items new menu items
     */
    public static void makeScrollMenu(JMenu menu, List<JMenuItem> items) {
        // This also clears the arrows and the item window left by an earlier scroll menu.
        menu.removeAll();
        final JPopupMenu popup = menu.getPopupMenu();
        // A listener from an earlier call still holds the old item list. Removing it stops the
        // wheel from inserting stale items into the new menu.
        for (MouseWheelListener listener : popup.getMouseWheelListeners()) {
            if (listener instanceof ScrollMenu) {
                popup.removeMouseWheelListener(listener);
            }
        }
        // With 20 items or fewer, the items go straight in. With 21 or more, the ScrollMenu
        // constructor fills the menu and its listener takes the wheel.
        if (items.size() <= SCROLL_MENU_ROWS) {
            items.forEach(menu::add);
        } else {
            popup.addMouseWheelListener(new ScrollMenu(menu, items));
        }
    }

    /**
     * Menu showing a window of {@value #SCROLL_MENU_ROWS} items between two arrows.
     */
    private static final class ScrollMenu implements MouseWheelListener {

        private final JPopupMenu POPUP;

        private final List<JMenuItem> ITEMS;

        private final JLabel UP, DOWN;

        /**
         * Index of the first item shown.
         */
        private int first = 0;

        /**
         * The caller guarantees more than SCROLL_MENU_ROWS items. Copying the list keeps later
         * changes to the caller's list out of the menu.
         */
        ScrollMenu(JMenu menu, List<JMenuItem> items) {
            POPUP = menu.getPopupMenu();
            ITEMS = new ArrayList<>(items);
            // The step is -1 for the up arrow and +1 for the down arrow. Each timer tick moves the
            // window one item.
            UP = makeArrow("\u25B2", -1);
            DOWN = makeArrow("\u25BC", 1);
            // Arrows as wide as the widest item keep the menu's width while scrolling.
            int width = 0;
            for (JMenuItem item : ITEMS) {
                width = Math.max(width, item.getPreferredSize().width);
            }
            for (JLabel arrow : new JLabel[]{UP, DOWN}) {
                final int height = arrow.getPreferredSize().height;
                arrow.setPreferredSize(new Dimension(width, height));
                // The height stays fixed, while the very large maximum width lets the popup's
                // layout stretch the arrow across the menu.
                arrow.setMaximumSize(new Dimension(Short.MAX_VALUE, height));
            }
            menu.add(UP);
            // The menu starts at items 0 to 19, with first at 0. Only the down arrow starts
            // enabled.
            for (int i = 0; i < SCROLL_MENU_ROWS; i++) {
                menu.add(ITEMS.get(i));
            }
            menu.add(DOWN);
            UP.setEnabled(false);
        }

        private JLabel makeArrow(String text, final int step) {
            final JLabel out = new JLabel(text, SwingConstants.CENTER);
            // The timer repeats every 60 ms, which scrolls about 16 items a second while the
            // pointer rests on an arrow.
            final Timer timer = new Timer(60, null);
            timer.addActionListener((ActionEvent event) -> {
                // A timer whose arrow is no longer on screen stops at its next tick, even if no
                // mouse-exit event came.
                if (out.isShowing()) {
                    scroll(step);
                } else {
                    timer.stop();
                }
            });
            out.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    timer.start();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    timer.stop();
                }
            });
            return out;
        }

        private void scroll(int step) {
            // The window start is clamped to 0 through size - 20. With 25 items, first ranges from
            // 0 to 5, and a step from 5 returns at once with no relayout.
            final int newFirst = Math.max(0, Math.min(ITEMS.size() - SCROLL_MENU_ROWS, first + step));
            if (newFirst == first) {
                return;
            }
            first = newFirst;
            // The items sit between the up arrow at index 0 and the down arrow.
            for (int i = 0; i < SCROLL_MENU_ROWS; i++) {
                // Each removal at index 1 shifts the next item down. Twenty removals leave the up
                // arrow at index 0 and the down arrow at index 1.
                POPUP.remove(1);
            }
            for (int i = 0; i < SCROLL_MENU_ROWS; i++) {
                // The new window goes in at indices 1 to 20, which puts the down arrow back after
                // it.
                POPUP.insert(ITEMS.get(first + i), i + 1);
            }
            UP.setEnabled(first > 0);
            DOWN.setEnabled(first + SCROLL_MENU_ROWS < ITEMS.size());
            // Components changed while the popup may be showing, so the layout and painting must
            // be redone.
            POPUP.revalidate();
            POPUP.repaint();
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            // getUnitsToScroll can be several rows per notch and is negative upwards. A value of 3
            // moves three items, subject to the clamp in scroll.
            scroll(event.getUnitsToScroll());
        }
    }

    /**
     * Makes a table.
     *
     * @param sortable {@code true} to sort the rows by a click on a column header
     * @return the table
     */
    public static Table makeTable(boolean sortable) {
        final Table out = new Table();
        // With auto-created sorting, a header click sorts by the cell values' own order.
        // TableDouble cells sort by number, not by text.
        out.setAutoCreateRowSorter(sortable);
        return out;
    }

    /**
     * Sets the preferred width of each column to fit its header and cells, within the column's
     * minimum and maximum width.
     *
     * @param table the table
     */
    public static void packTable(JTable table) {
        for (int column = 0; column < table.getColumnCount(); column++) {
            final TableColumn tableColumn = table.getColumnModel().getColumn(column);
            // A column's own header renderer wins. Failing that, the header's default is used, and
            // a table without a header gets 0 as the header width.
            TableCellRenderer renderer = tableColumn.getHeaderRenderer();
            if (renderer == null && table.getTableHeader() != null) {
                renderer = table.getTableHeader().getDefaultRenderer();
            }
            // Row -1 marks the header for the renderer.
            int width = renderer == null ? 0 : renderer.getTableCellRendererComponent(table,
                    tableColumn.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
            for (int row = 0; row < table.getRowCount(); row++) {
                // prepareRenderer sets the renderer up just as for painting, so the width includes
                // its font and text. This visits every cell, so the time grows with rows times
                // columns.
                width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column)
                        .getPreferredSize().width);
            }
            // Adds the intercell spacing plus a 4 px margin: a widest cell of 80 px with spacing 1
            // gives 85. setPreferredWidth keeps the result within the column's minimum and maximum
            // width.
            tableColumn.setPreferredWidth(width + table.getIntercellSpacing().width + 4);
        }
    }

    /**
     * Lets the Escape key dispose of a window.
     *
     * @param window a {@link RootPaneContainer} such as a JFrame or JDialog
     */
    @SuppressWarnings("serial")
    public static void addEscapeDispose(final Window window) {
        // The window must be a RootPaneContainer, or the cast throws.
        final JComponent rootPane = ((RootPaneContainer) window).getRootPane();
        // The WHEN_IN_FOCUSED_WINDOW binding makes Escape work whichever child holds the focus. A
        // second call rebinds the same name, so it adds nothing.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeDispose");
        rootPane.getActionMap().put("escapeDispose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                window.dispose();
            }
        });
    }

    /**
     * Shows a message with option buttons in a frame and returns at once. The buttons act
     * through their own actions, which also close the frame. The frame's content pane is a
     * {@link JComponent}, to which key bindings can be added.
     *
     * @param frame frame to show the message in
     * @param message message; lines are separated by '\n'
     * @param buttons option buttons, from left to right
     * @param icon icon beside the message, or {@code null} for a question icon
     * @param parent component to place the frame over, or {@code null} for the screen centre
     */
    public static void showOptionDialog(JFrame frame, String message, JButton[] buttons, Icon icon,
            Component parent) {
        final JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
        messagePanel.setOpaque(false);
        // One label per line keeps line breaks without HTML. String.split drops trailing empty
        // lines.
        for (String line : message.split("\n")) {
            final JLabel label = new JLabel(line);
            // The labels take the theme foreground, so they stay readable on the gradient panel.
            label.setForeground(getForeground());
            messagePanel.add(label);
        }
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonPanel.setOpaque(false);
        for (JButton button : buttons) {
            buttonPanel.add(button);
        }
        final JPanel content = makePanel(messagePanel);
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        // When no icon is given, the look and feel's question icon is used.
        final JLabel iconLabel = new JLabel(icon == null ? UIManager.getIcon("OptionPane.questionIcon") : icon);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        content.add(iconLabel, BorderLayout.LINE_START);
        content.add(buttonPanel, BorderLayout.PAGE_END);

        frame.setContentPane(content);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Icons already set on the frame are kept. Only a frame without icons gets the
        // application's.
        if (frame.getIconImages().isEmpty()) {
            frame.setIconImages(iconImages());
        }
        // The frame is packed before placing, because setLocationRelativeTo needs the final size.
        // A null parent centres the frame on the screen.
        frame.pack();
        frame.setLocationRelativeTo(parent);
        frame.setVisible(true);
    }

    /**
     * Shows an "About" window. Links open in the browser.
     *
     * @param html HTML text
     * @param component component above the text, such as a logo, or {@code null}
     * @param icons window icons
     */
    public static void showAboutDialog(String html, JComponent component, List<Image> icons) {
        final JFrame frame = new JFrame("About");
        final JEditorPane text = new JEditorPane("text/html", html);
        text.setEditable(false);
        // Moving the caret to the start keeps the text scrolled to the top after the HTML loads.
        text.setCaretPosition(0);
        text.addHyperlinkListener((HyperlinkEvent event) -> {
            // Only clicks count, not pointer enter or exit. A link whose URL cannot be resolved
            // gives null and is ignored, as it is when the platform has no Desktop support.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null
                    && Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(event.getURL().toURI());
                } catch (IOException | URISyntaxException | UnsupportedOperationException exception) {
                    // Failures, including a platform without browse support, are logged, and the
                    // window stays open.
                    LOGGER.log(Level.WARNING, "Failure opening " + event.getURL(), exception);
                }
            }
        });
        final JPanel content = makePanel(makeScrollPane(text));
        if (component != null) {
            content.add(component, BorderLayout.PAGE_START);
        }
        frame.setContentPane(content);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImages(icons);
        addEscapeDispose(frame);
        // The preferred size is set before pack, so the window opens at 40% of the screen width
        // and 70% of its height.
        frame.setPreferredSize(getScreenSize(0.4, 0.7));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Date spinner with the pattern "dd MMM yyyy HH:mm:ss.SSS" in GMT.
     *
     * @return the spinner; its model is a {@link SpinnerDateModel}
     */
    public static JSpinner getDateSpinner() {
        return getDateSpinner("dd MMM yyyy HH:mm:ss.SSS");
    }

    /**
     * Date spinner showing GMT times. The arrows step the field at the caret.
     *
     * @param pattern {@link SimpleDateFormat} pattern
     * @return the spinner; its model is a {@link SpinnerDateModel}
     */
    public static JSpinner getDateSpinner(String pattern) {
        // A SpinnerDateModel starts at the current time and steps the calendar field at the caret.
        final JSpinner out = new JSpinner(new SpinnerDateModel());
        final JSpinner.DateEditor editor = new JSpinner.DateEditor(out, pattern);
        // The editor was created with the default time zone, so the text shown before this line
        // was not in GMT.
        editor.getFormat().setTimeZone(GMT);
        out.setEditor(editor);
        // Formats the current value again, now in GMT.
        editor.getTextField().setValue(out.getValue());
        return out;
    }

    /**
     * @return a new calendar in GMT
     */
    public static Calendar getCalendarUTC() {
        // The UK locale sets the calendar's week rules. All fields are read in GMT.
        return Calendar.getInstance(GMT, Locale.UK);
    }

    /**
     * @return new GMT format like "2011-02-25T092818Z", as used in file names
     */
    public static DateFormat getDateFormatUTC() {
        // Every call builds a new format, because SimpleDateFormat holds mutable state and must
        // not be shared between threads.
        return makeDateFormat("yyyy-MM-dd'T'HHmmss'Z'");
    }

    /**
     * @return new GMT format with milliseconds like "2011-02-25T09:28:18.123Z"
     */
    public static DateFormat getDateFormatUTCms() {
        return makeDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * @return new GMT format of days like "2011-02-25"
     */
    public static DateFormat getDayFormatUTC() {
        return makeDateFormat("yyyy-MM-dd");
    }

    private static DateFormat makeDateFormat(String pattern) {
        // The UK locale gives English month names for patterns such as "MMM", whatever the default
        // locale is.
        final DateFormat out = new SimpleDateFormat(pattern, Locale.UK);
        out.setTimeZone(GMT);
        return out;
    }

    /**
     * @param time time in ms since 1 January 1970 GMT
     * @return the time for file names, like "2011-02-25T092818Z"
     */
    public static String makeTimeString(long time) {
        // For example, 0 gives "1970-01-01T000000Z".
        return getDateFormatUTC().format(new Date(time));
    }

    /**
     * Formats a relative time as days (if any), hours, minutes, seconds and milliseconds, such as
     * "01:02:03.456" or "-2 d 01:02:03.456".
     *
     * @param time relative time in ms
     * @return the text
     */
    public static String getRelativeTime(long time) {
        final long abs = Math.abs(time);
        // The fields below are cut from the absolute value and the sign is added in front. For
        // -90,061,001 ms this gives 1 day and "-1 d 01:01:01.001".
        final long days = abs / 86_400_000L;
        return String.format("%s%s%02d:%02d:%02d.%03d", time < 0 ? "-" : "", days > 0 ? days + " d " : "",
                abs / 3_600_000L % 24, abs / 60_000L % 60, abs / 1000L % 60, abs % 1000L);
    }

    /**
     * Formats a duration.
     *
     * @param format text form
     * @param duration duration in ms
     * @return the text, such as "2 d 3 h 4 min 5 s"
     */
    public static String getDuration(DurationFormat format, long duration) {
        if (format == DurationFormat.MILLI_SECONDS) {
            // The total is shown only in milliseconds, grouped by the default locale, for example
            // "90,061,001 ms". The sign is kept.
            return String.format("%,d ms", duration);
        }
        final long abs = Math.abs(duration);
        final StringBuilder out = new StringBuilder();
        // Days, hours and minutes are shown only when not zero. 3,723,000 ms gives "1 h 2 min 3
        // s", and 60,000 ms gives "1 min".
        final long[] parts = {abs / 86_400_000L, abs / 3_600_000L % 24, abs / 60_000L % 60};
        final String[] units = {" d", " h", " min"};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) {
                out.append(' ').append(parts[i]).append(units[i]);
            }
        }
        final long seconds = abs / 1000L % 60, millis = abs % 1000L;
        // Milliseconds appear only in LONG_MILLI_SECONDS and only when not zero: 5,006 ms gives
        // "5.006 s". Otherwise whole seconds are added when not zero or when nothing else was
        // written, so 0 gives "0 s".
        if (format == DurationFormat.LONG_MILLI_SECONDS && millis > 0) {
            out.append(String.format(" %d.%03d s", seconds, millis));
        } else if (seconds > 0 || out.length() == 0) {
            out.append(' ').append(seconds).append(" s");
        }
        // Every part starts with a space, and substring(1) drops the first one before the sign is
        // added.
        return (duration < 0 ? "-" : "") + out.substring(1);
    }

    /**
     * Formats the duration of a period.
     *
     * @param format text form
     * @param period start and end in ms
     * @return the duration text, see {@link #getDuration(DurationFormat, long)}
     */
    public static String getPeriod(DurationFormat format, long[] period) {
        // The period holds the start at index 0 and the end at index 1. An end before the start
        // gives a text with a leading "-".
        return getDuration(format, period[1] - period[0]);
    }

    /**
     * Formats a number with up to seven significant digits, such as "0.3", "1.0", "1234567.0" or
     * "1.5E-5". Rounding hides floating point noise, so 0.1 * 3 gives "0.3".
     *
     * @param value the number
     * @return the text
     */
    public static String format(double value) {
        // -0.0 equals 0 too, so both zeros give "0.0".
        if (value == 0) {
            return "0.0";
        }
        // NaN and the infinities are passed through here, because a BigDecimal cannot hold them.
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        // new BigDecimal(double) holds the exact binary value, which is then rounded to 7 digits.
        // 0.1 * 3 = 0.30000000000000004 becomes 0.3000000, and Double.toString gives "0.3".
        // 1234567.8 gives "1234568.0".
        return Double.toString(new BigDecimal(value).round(SIGNIFICANT_DIGITS).doubleValue());
    }

    /**
     * Formats a size in bytes, such as "512 B" or "1.5 MiB".
     *
     * @param bytes number of bytes
     * @return the text
     */
    public static String format(long bytes) {
        // Sizes within ±1023 stay in bytes, including negative ones.
        if (Math.abs(bytes) < 1024) {
            return bytes + " B";
        }
        final String prefixes = "KMGTPE";
        double value = bytes;
        int prefix = -1;
        // The value is divided until it is below 1024 or the prefix reaches E. 1,572,864 becomes
        // 1536 and then 1.5 at M, giving "1.5 MiB". Long.MAX_VALUE gives "8.0 EiB".
        while (Math.abs(value) >= 1024 && prefix < prefixes.length() - 1) {
            value /= 1024;
            prefix++;
        }
        // %.1f uses the default locale's decimal separator.
        return String.format("%.1f %siB", value, prefixes.charAt(prefix));
    }

    /**
     * Capitalises the first letter of each word and lowers the others; underscores become
     * spaces. "IF97 block" gives "If97 Block", "BAND" gives "Band".
     *
     * @param text the text
     * @return the title case text
     */
    public static String getTitleCase(String text) {
        final StringBuilder out = new StringBuilder(text.length());
        boolean wordStart = true;
        // Underscores turn into spaces first, so they also start words: "SAMPLE_RATE" gives
        // "Sample Rate".
        for (char c : text.replace('_', ' ').toCharArray()) {
            out.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Only whitespace starts a new word, so digits and letters after the first letter are
            // lowered or left as they are.
            wordStart = Character.isWhitespace(c);
        }
        return out.toString();
    }

    /**
     * Spreadsheet column name.
     *
     * @param index column index from 0
     * @return the name: A to Z, then AA to ZZ and so on
     */
    public static String getColumnName(int index) {
        final StringBuilder out = new StringBuilder();
        // This is base 26 with digits 1 to 26 and no zero. Index 27 gives i = 28, whose last
        // letter is 'B'; then i = 1 gives 'A', so the result is "AB".
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            out.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return out.toString();
    }

    /**
     * @param map colour map
     * @param value value from 0 to 1; others are clipped
     * @return opaque colour
     */
    public static Color getColor(ColorMap map, double value) {
        // getRGB leaves the top byte 0, and the Color(int) constructor is opaque anyway.
        return new Color(map.getRGB(value));
    }

    /**
     * @param map colour map
     * @param values values from 0 to 1; others are clipped
     * @return opaque colours
     */
    public static Color[] getColor(ColorMap map, double[] values) {
        return getColor(map, values, 1f);
    }

    /**
     * @param map colour map
     * @param values values from 0 to 1; others are clipped
     * @param alpha opacity from 0 to 1
     * @return colours
     */
    public static Color[] getColor(ColorMap map, double[] values, float alpha) {
        // Alpha 0.5 gives round(127.5) = 128, which becomes 0x80000000 once shifted into the top
        // byte.
        final int alphaBits = Math.round(alpha * 255) << 24;
        final Color[] out = new Color[values.length];
        for (int i = 0; i < values.length; i++) {
            // The true flag makes Color read the top byte as alpha instead of forcing it opaque.
            out[i] = new Color(alphaBits | map.getRGB(values[i]), true);
        }
        return out;
    }

    /**
     * @param map colour map
     * @param values values from 0 to 1; others are clipped
     * @param alpha opacity from 0 to 1
     * @return colours
     */
    public static Color[][] getColor(ColorMap map, double[][] values, float alpha) {
        // Each row is mapped on its own, so ragged arrays keep their shape.
        final Color[][] out = new Color[values.length][];
        for (int i = 0; i < values.length; i++) {
            out[i] = getColor(map, values[i], alpha);
        }
        return out;
    }

    /**
     * Reads hexadecimal colour text: "#RRGGBB" is opaque, "#RRGGBBAA" carries the alpha as
     * written by {@link #getHexAlphaColor(Color)}. The '#' may be left out.
     *
     * @param text colour text
     * @return the colour
     * @throws IllegalArgumentException for other text
     */
    public static Color getHexColor(String text) {
        // Surrounding whitespace is trimmed and the whole text must match. For example, "
        // #ff000080 " gives red with alpha 0x80.
        final Matcher matcher = HEX_COLOUR.matcher(text.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a hexadecimal colour: " + text);
        }
        final int rgb = Integer.parseInt(matcher.group(1), 16);
        final int alpha = matcher.group(2) == null ? 0xFF : Integer.parseInt(matcher.group(2), 16);
        // The shift binds tighter than the |, so the alpha lands in the top byte above the 24 RGB
        // bits.
        return new Color(alpha << 24 | rgb, true);
    }

    /**
     * @param colour the colour
     * @return "#RRGGBB", without alpha
     */
    public static String getHexColor(Color colour) {
        // The mask drops the alpha, and %06X pads leading zeros, so blue gives "#0000FF".
        return String.format("#%06X", colour.getRGB() & 0xFFFFFF);
    }

    /**
     * @param colour the colour
     * @return "#RRGGBBAA"
     */
    public static String getHexAlphaColor(Color colour) {
        // The output reads back through getHexColor(String) to the same colour, alpha included.
        return String.format("#%06X%02X", colour.getRGB() & 0xFFFFFF, colour.getAlpha());
    }

    /**
     * @param colour the colour
     * @return short "#RGB" form with each channel rounded to 4 bits, for HTML
     */
    public static String getHexColor4bit(Color colour) {
        // Dividing by 17 maps 0 to 255 onto 0 to 15. A channel of 128 gives 7.53, which rounds to
        // 8, so #808080 becomes "#888".
        return String.format("#%X%X%X", Math.round(colour.getRed() / 17f), Math.round(colour.getGreen() / 17f),
                Math.round(colour.getBlue() / 17f));
    }
}

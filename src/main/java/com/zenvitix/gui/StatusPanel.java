package com.zenvitix.gui;

import com.zenvitix.Main;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/** Displays status information and logging messages. */
public class StatusPanel extends JComponent implements MouseListener {

    /** Margins for the logo image. */
    private static final Insets INSETS = new Insets(5, 10, 5, 10);

    /** This JRE's standard logging.properties file. */
    private static Path logProps = Paths.get(System.getProperty("java.home"), "conf", "logging.properties");

    /** The file handler for logging. */
    private static FileHandler fileHandler;

    /** The default filename pattern for the file handler. */
    private static String filePattern = "%h/log/" + Main.getLogger().getName() + ".%u.%g.xml";

    /** The file formatter. */
    private static final Formatter FORMATTER = new XMLFormatter();

    /** The log levels. */
    private static final Level[] LEVELS = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST, Level.ALL};

    /** Map from log level to log level name. */
    private static final Map<Level, String> LEVEL_NAMES = new HashMap<>();

    static {
        // Turns localized names such as "WARNING" into "Warning" for menus, the combo box and the
        // table.
        for (Level level : LEVELS) {
            String name = level.getLocalizedName();
            LEVEL_NAMES.put(level, name.substring(0, 1) + name.substring(1).toLowerCase());
        }
    }

    /** The capacity of the log table. */
    private static final int LOG_TABLE_LIMIT = 10_000;

    /** The table model. */
    private static final LogRecordTableModel MODEL = new LogRecordTableModel(LOG_TABLE_LIMIT);

    /** The table. */
    private static final JTable TABLE = new JTable(MODEL) {
        // fancy layout
        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            // A fresh renderer is made per cell. Column 0 is opaque white, the others white with
            // alpha 0xEE.
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            switch (column) {
                case 0:
                    renderer.setBackground(Color.WHITE);
                    break;
                default:
                    renderer.setBackground(new Color(0xEEFFFFFF, true));
                    break;
            }
            return renderer;
        }

        // with tooltips
        /** {@inheritDoc} */
        @Override
        public String getToolTipText(MouseEvent event) {
            Point point = event.getPoint();
            int row = rowAtPoint(point);
            int column = columnAtPoint(point);
            if (row < 0 || column < 0) {
                return null;
            }

            // The sorter hides filtered rows, so the view row has to be converted before indexing
            // the model.
            return MODEL.getToolTipText(convertRowIndexToModel(row));
        }
    };

    static {
        TableColumnModel columnModel = TABLE.getColumnModel();
        columnModel.getColumn(0).setMaxWidth(60);
        columnModel.getColumn(0).setPreferredWidth(60);
        columnModel.getColumn(1).setMaxWidth(60);
        columnModel.getColumn(1).setPreferredWidth(60);
        columnModel.getColumn(2).setMaxWidth(200);
        columnModel.getColumn(2).setPreferredWidth(200);

        // Automatic sorter creation is off because a sorter with the level filter is installed
        // below.
        TABLE.setAutoCreateRowSorter(false);
        TABLE.setOpaque(false);
        TABLE.setPreferredScrollableViewportSize(new Dimension(600, 400));

        TableRowSorter<LogRecordTableModel> sorter = new TableRowSorter<>(MODEL);
        sorter.setRowFilter(new RowFilter<LogRecordTableModel, Integer>() {
            @Override
            public boolean include(RowFilter.Entry<? extends LogRecordTableModel, ? extends Integer> entry) {
                // The identifier is the model row index, which is what filter() expects.
                return MODEL.filter(entry.getIdentifier());
            }
        });
        TABLE.setRowSorter(sorter);
    }

    /** The log table window. */
    private static JFrame logFrame;

    /** The progress indicator. */
    private float progress = Float.NaN;

    /** The range of the progress indicator. */
    private final float[] RANGE = {Float.NaN, Float.NaN};

    /** An alternative text to display on the progress bar. */
    private String altMsg = null;

    /** The record whose message is shown. */
    private LogRecord logRecord;

    /** The image displayed on the progress bar. */
    private BufferedImage image;

    /** The image to paint. */
    private Image scaledImage;

    /** Indeterminate pulsating animation. */
    private ScheduledExecutorService indeterminate = null;

    /** Forwards records of the application logger to this panel. */
    private final Handler handler;

    /** Lazily created progress bar that forwards to this panel. */
    private JProgressBar progressBar;

    /** Constructs a {@code StatusPanel}. */
    public StatusPanel() {
        super();

        // The panel height is 30, so the default image is 100 by 20, the height inside the top and
        // bottom insets.
        int h = 30;
        image = new BufferedImage(100, h - INSETS.top - INSETS.bottom, BufferedImage.TYPE_INT_ARGB);
        // The component has no size yet at this point. The scaled image is recomputed in
        // componentResized once it is laid out.
        scaledImage = scaleImage(image);

        Graphics2D g = image.createGraphics();
        g.setRenderingHints(Skin.RENDERING_HINTS);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3f));
        // The 3-pixel stroke is centred on y = image height, just below the last pixel row, so
        // only its upper part lands in the image.
        g.drawLine(0, image.getHeight(), 100, image.getHeight());

        // ensure that the indeterminate animation stops when the panel is removed
        super.addAncestorListener(new AncestorListener() {

            @Override
            public void ancestorAdded(AncestorEvent event) {
                // do nothing
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
                // do nothing
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // Stops the repaint executor and resets the cursor when the panel leaves its
                // hierarchy, so no animation thread outlives the panel.
                setIndeterminate(false);
            }
        });

        // the logo image has to stretch when the component stretches
        super.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                scaledImage = scaleImage(image);
            }
        });

        super.addMouseListener(this);

        super.setBackground(Skin.transparent);
        super.setForeground(Skin.foreground);
        super.setOpaque(false);
        super.setMinimumSize(new Dimension(50, h));
        super.setPreferredSize(new Dimension(150, h));
        // A non-null tooltip registers the component with the tooltip manager, so the
        // getToolTipText() override below is consulted.
        super.setToolTipText("");

        // forward the application logger's records to this panel
        handler = new Handler() {
            @Override
            public void close() throws SecurityException {
                // Closing detaches this handler from the application logger.
                Main.getLogger().removeHandler(this);
            }

            @Override
            public void flush() {
                // do nothing
            }

            @Override
            public void publish(LogRecord logRecord) {
                StatusPanel.this.publish(logRecord);
            }
        };
        // From here on, every record of the application logger also reaches this panel and the log
        // table.
        Main.getLogger().addHandler(handler);
    }

    /**
     * Clears the status panel by clearing the progress, removing the
     * message and removing any pulsating animation.
     */
    public void clear() {
        // NaN progress means no progress image is painted.
        progress = Float.NaN;
        setIndeterminate(false);

        logRecord = null;
        altMsg = null;
        repaint();
    }

    /**
     * Returns the directory that will be used for file logging.
     * @return the directory that will be used for file logging
     */
    private static File getDirectory() {
        // Only %h is resolved, to user.home, or left as "%h" if that property is unset. The
        // remaining tokens stay in the file name. With the default pattern the result is
        // "<home>/log".
        return new File(filePattern.replace("%h", System.getProperty("user.home", "%h"))).getParentFile();
    }

    Level getLevel() {
        return logRecord == null ? null : logRecord.getLevel();
    }

    /** Returns a {@code JProgressBar} for display in a {@code JToolBar}. */
    public JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar();
        }
        // Created once. Later calls return the same bar.
        return progressBar;
    }

    /** {@inheritDoc} */
    @Override
    public String getToolTipText() {
        // Shows the full message of the displayed record. With no record there is no tooltip.
        return logRecord == null ? null : logRecord.getMessage();
    }

    /** {@inheritDoc} */
    @Override
    public void mouseClicked(MouseEvent event) {
        Point point = event.getPoint();
        switch (event.getButton()) {
            case MouseEvent.BUTTON3:
                // right click
                JPopupMenu menu = new JPopupMenu();
                menu.add(new AbstractAction("Clear") {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        clear();
                    }
                });
                menu.add(new AbstractAction("Log Viewer...") {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        showLog(getTopLevelAncestor());
                    }
                });

                JMenu mainMenu = new JMenu("Logger Level");
                menu.add(mainMenu);

                ButtonGroup mainGroup = new ButtonGroup();
                Logger logger = Main.getLogger();
                for (Level level : LEVELS) {
                    AbstractAction action = new AbstractAction(LEVEL_NAMES.get(level)) {
                        @Override
                        public void actionPerformed(ActionEvent ee) {
                            logger.setLevel(level);
                        }
                    };
                    // Logger.getLevel() is null when the level is inherited, in which case no item
                    // is selected.
                    action.putValue(Action.SELECTED_KEY, level.equals(logger.getLevel()));
                    action.putValue(Action.SHORT_DESCRIPTION, "Level " + level.intValue());

                    JMenuItem menuItem = new JRadioButtonMenuItem(action);
                    mainGroup.add(menuItem);
                    mainMenu.add(menuItem);
                }

                JMenu handlerMenu = new JMenu("Show Level");
                menu.add(handlerMenu);

                ButtonGroup handlerGroup = new ButtonGroup();
                for (Level level : LEVELS) {
                    AbstractAction action = new AbstractAction(LEVEL_NAMES.get(level)) {
                        @Override
                        public void actionPerformed(ActionEvent ee) {
                            handler.setLevel(level);
                        }
                    };
                    // Handlers start at Level.ALL, so "All" is selected until changed.
                    action.putValue(Action.SELECTED_KEY, level.equals(handler.getLevel()));
                    action.putValue(Action.SHORT_DESCRIPTION, "Level " + level.intValue());

                    JMenuItem menuItem = new JRadioButtonMenuItem(action);
                    handlerGroup.add(menuItem);
                    handlerMenu.add(menuItem);
                }

                AbstractAction fileAction = new AbstractAction("Log To File") {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        try {
                            if (((AbstractButton) event.getSource()).isSelected()) {
                                File dir = getDirectory();
                                // A failed mkdirs is reported, but the FileHandler is still
                                // attempted. Its IOException is then reported as well.
                                if (!dir.exists() && !dir.mkdirs()) {
                                    publish(new IOException("Failure creating " + dir));
                                }
                                // A new file handler is created each time the item is checked. The
                                // checkbox state comes from fileHandler != null when the popup is
                                // built.
                                fileHandler = new FileHandler(filePattern);
                                fileHandler.setFormatter(FORMATTER);
                                Main.getLogger().addHandler(fileHandler);
                            } else if (fileHandler != null) {
                                Main.getLogger().removeHandler(fileHandler);
                                fileHandler.close();
                                fileHandler = null;
                            }
                        } catch (IOException | SecurityException exception) {
                            publish(exception);
                        }
                    }
                };
                // The popup is rebuilt on each right click, so the checkbox and radio selections
                // reflect the current state.
                fileAction.putValue(Action.SELECTED_KEY, fileHandler != null);
                fileAction.putValue(Action.SHORT_DESCRIPTION, "Directory: " + getDirectory());
                menu.add(new JCheckBoxMenuItem(fileAction));
                menu.show(this, point.x, point.y);
                break;
            default:
        }
    }

    /** {@inheritDoc} */
    @Override
    public void mouseEntered(MouseEvent event) {
        // do nothing
    }

    /** {@inheritDoc} */
    @Override
    public void mouseExited(MouseEvent event) {
        // do nothing
    }

    /** {@inheritDoc} */
    @Override
    public void mousePressed(MouseEvent event) {
        // do nothing
    }

    /** {@inheritDoc} */
    @Override
    public void mouseReleased(MouseEvent event) {
        // do nothing
    }

    /** {@inheritDoc} */
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

        int height = getHeight();
        int width = getWidth();
        int w = width - INSETS.left - INSETS.right;
        int h = height - INSETS.top - INSETS.bottom;
        int arc = 12;
        RoundRectangle2D content = new RoundRectangle2D.Double(INSETS.left, INSETS.top, w, h, arc, arc);

        g.setColor(getBackground());
        g.fill(content);

        Level level = getLevel();
        // WARNING up to, but not including, SEVERE gets a thin warning outline. SEVERE and above
        // first get a translucent 3-pixel red border, then the fail colour.
        if (level != null && level.intValue() >= Level.WARNING.intValue()) {
            if (level.intValue() < Level.SEVERE.intValue()) {
                g.setColor(Skin.warning);
                g.setStroke(new BasicStroke(1f));
            } else {
                g.setColor(new Color(0x66BB0000, true));
                g.setStroke(new BasicStroke(3f));
                g.draw(content);
                g.setColor(Skin.fail);
                g.setStroke(new BasicStroke(0.5f));
            }
        } else {
            g.setColor(getForeground());
            g.setStroke(new BasicStroke(0.5f));
        }
        g.draw(content);

        // Later clipRect calls intersect with this rounded shape, so the image never paints
        // outside the rounded content.
        g.setClip(content);
        if (indeterminate != null) {
            int clipWidth = w / 16;
            // polynomial to bounce back and forth smoothly
            int x = INSETS.left + (int) ((polynomial((0.001 * System.currentTimeMillis()) % 2.0 - 1.0) + 1.0) * w - clipWidth) / 2;
            g.clipRect(x, 0, clipWidth, height);
            g.drawImage(scaledImage, INSETS.left, INSETS.top, null);
        } else if (progress > 0) {
            // The clip starts at x = 0 rather than at the inset, so the left inset is added back.
            // With progress 0.5 and w = 130 the image shows up to x = 10 + 65 = 75. Progress NaN
            // or 0 draws nothing.
            int clipWidth = INSETS.left + (int) (progress * w);
            g.clipRect(0, 0, clipWidth, height);
            g.drawImage(scaledImage, INSETS.left, INSETS.top, null);
        }

        // An alternative message from setString takes precedence over the record's message.
        String message = altMsg == null ? (logRecord == null ? null : logRecord.getMessage()) : altMsg;

        if (message != null && !message.isEmpty()) {
            g.setClip(content);
            g.setColor(getForeground());
            // The text baseline sits 5 pixels below the vertical middle, indented by twice the
            // left inset.
            g.drawString(message, 2 * INSETS.left, height / 2 + 5);
        }
    }

    /** Returns a piecewise quadratic that is zero at {@code -1}, {@code 0} and {@code 1}, with extremes {@code 1} at {@code -0.5} and {@code -1} at {@code 0.5}. */
    private double polynomial(double x) {
        return 4 * (Math.abs(x) - 1.0) * x;
    }

    /**
     * Publishes a message to the status panel.
     * @param logRecord determines the visible message
     */
    public void publish(LogRecord logRecord) {
        // The handler level, set through the "Show Level" menu, filters both the log table and the
        // panel message.
        if (handler.isLoggable(logRecord)) {
            // The table reads the model on the event thread, so records from other threads are
            // added there.
            if (SwingUtilities.isEventDispatchThread()) {
                MODEL.addRecord(logRecord);
            } else {
                SwingUtilities.invokeLater(() -> MODEL.addRecord(logRecord));
            }
            // Only a record at least as severe as the one shown replaces it. A warning therefore
            // stays visible while later info records go only to the table, until clear() resets
            // the shown record.
            if (logRecord == null || this.logRecord == null || logRecord.getLevel().intValue() >= this.logRecord.getLevel().intValue()) {
                this.logRecord = logRecord;
                altMsg = null;
                repaint();
            }
        }
    }

    /**
     * Publishes an exception to the status panel.
     * @param exception the exception
     */
    public void publish(Throwable exception) {
        setIndeterminate(false);
        // Pulsing is stopped so the error is not shown as ongoing activity. A null exception gives
        // a SEVERE record with no message.
        publish(new LogRecord(Level.SEVERE, exception == null ? null : exception.getMessage()));
    }

    /** Scales the image to the area inside the insets. */
    private Image scaleImage(Image image) {
        int width = getWidth() - INSETS.left - INSETS.right;
        int height = getHeight() - INSETS.top - INSETS.bottom;
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }

    /**
     * Sets the image to paint.
     * @param image the image to paint (such as a company logo)
     */
    public void setImage(BufferedImage image) {
        this.image = image;
        scaledImage = scaleImage(image);
        repaint();
    }

    /**
     * Makes the status bar pulsate to indicate indeterminate activity.
     * @param newValue whether the status bar should pulsate indefinitely
     */
    public void setIndeterminate(boolean newValue) {
        // Any running animation is shut down first, so at most one executor ever repaints. Calling
        // with true restarts the animation.
        if (indeterminate != null) {
            indeterminate.shutdownNow();
            indeterminate = null;
            repaint();
        }

        if (newValue) {
            indeterminate = Executors.newSingleThreadScheduledExecutor();
            // Repaints every 10 ms from the executor thread to move the pulsating window. Swing's
            // repaint() only queues a paint request, so it may be called off the event thread.
            indeterminate.scheduleAtFixedRate(() -> {
                repaint();
            }, 0, 10, TimeUnit.MILLISECONDS);
            // propagate also to the top level ancestor
        }

        // The wait cursor is set on the enclosing window. null restores the cursor inherited from
        // the parent.
        Container ancestor = getTopLevelAncestor();
        if (ancestor != null && ancestor instanceof Window) {
            ((Window) ancestor).setCursor(newValue ? Skin.WAIT_CURSOR : null);
        }
    }

    /**
     * Sets the progress of the progress indicator.
     * @param fraction the fraction of the progress indicator that should be shown ({@code [0, 1]})
     */
    public void setProgress(float fraction) {
        // Clamps to [0, 1] and cancels any range. A NaN fraction stays NaN and paints no progress.
        progress = Math.min(Math.max(0f, fraction), 1f);
        RANGE[0] = RANGE[1] = Float.NaN;
        repaint();
    }

    /**
     * Sets the range of the progress indicator.
     * @param fraction1 one end of the range is this fraction of the progress indicator filled ({@code [0, 1]})
     * @param fraction2 one end of the range is this fraction of the progress indicator filled ({@code [0, 1]})
     */
    public void setRange(float fraction1, float fraction2) {
        // Rejects an inverted range before clamping, so the comparison uses the raw values.
        if (fraction1 > fraction2) {
            throw new IllegalArgumentException("The low value can't be higher than the high value.");
        }
        progress = Float.NaN;
        RANGE[0] = Math.min(Math.max(0f, fraction1), 1f);
        RANGE[1] = Math.min(Math.max(0f, fraction2), 1f);
        repaint();
    }

    /**
     * Sets an alternative message for the status bar.
     * @param altMsg the alternative message
     */
    public void setString(String altMsg) {
        this.altMsg = altMsg;
        repaint();
    }

    /**
     * Displays a severe error.
     * @param message the message that is displayed
     */
    public void severe(String message) {
        // The message is trimmed. null is passed through as a record without a message.
        publish(new LogRecord(Level.SEVERE, message == null ? null : message.trim()));
    }

    /**
     * Displays the log table.
     * @param ancestor the top-level ancestor if appropriate or {@code null}
     */
    public static synchronized void showLog(Container ancestor) {
        // The frame is built once and reused. The method is synchronized so concurrent callers
        // cannot build it twice.
        if (logFrame == null) {
            Runnable create = () -> {
                // scroll pane
                JScrollPane scrollPane = new JScrollPane(TABLE);
                scrollPane.getViewport().setOpaque(false);
                scrollPane.setBorder(null);
                scrollPane.setOpaque(false);
                scrollPane.setViewportBorder(null);

                // frame
                logFrame = new JFrame("Log");
                logFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent event) {
                        logFrame.setVisible(false);
                        logFrame.dispose();

                        // exit if there are no displayable frames left
                        for (Frame frame : Frame.getFrames()) {
                            if (frame.isDisplayable()) {
                                return;
                            }
                        }
                        System.exit(0);
                    }
                });
                logFrame.setContentPane(Skin.makePanel(scrollPane));
                // Closing is left to the window listener, which disposes the frame.
                logFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                logFrame.setPreferredSize(Skin.getScreenSize(0.5));

                // toolbar
                JToolBar toolBar = new JToolBar(logFrame.getTitle() + " Tool Bar");
                toolBar.setBorderPainted(false);
                toolBar.setFloatable(false);
                toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
                toolBar.setOpaque(false);

                final JComboBox<Level> comboBox = new JComboBox<>(LEVELS);
                comboBox.addActionListener((event) -> {
                    // This listener is added before setSelectedItem below, so the initial
                    // selection also sets the table filter to the logger's level. An inherited
                    // (null) logger level selects nothing and leaves the filter as it is.
                    if (comboBox.getSelectedIndex() >= 0) {
                        MODEL.setFilterLevel(comboBox.getItemAt(comboBox.getSelectedIndex()));
                    }
                });
                comboBox.setMaximumRowCount(LEVELS.length);
                comboBox.setMaximumSize(comboBox.getPreferredSize());
                comboBox.setRenderer((list, level, index, isSelected, cellHasFocus) -> new JLabel(LEVEL_NAMES.get(level)));
                comboBox.setSelectedItem(Main.getLogger().getLevel());
                toolBar.add(comboBox);

                // icon?
                ArrayList<Image> iconImages = Skin.iconImages();
                if (!iconImages.isEmpty()) {
                    toolBar.addSeparator();
                    toolBar.add(Box.createHorizontalGlue());
                    toolBar.addSeparator(new Dimension(6, 0));
                    Image image = iconImages.get(0);
                    int height = image.getHeight(null);
                    // The first skin icon is shown in the toolbar only if its height is between 1
                    // and 39 pixels.
                    if (0 < height && height < 40) {
                        toolBar.add(new JLabel(new ImageIcon(image)));
                        toolBar.addSeparator(new Dimension(6, 0));
                    }
                }

                // ancestor?
                if (ancestor != null && ancestor instanceof Window) {
                    List<Image> images = ((Window) ancestor).getIconImages();
                    logFrame.setIconImages(images);
                    // The log frame opens at the ancestor window's location and uses its icons.
                    logFrame.setLocation(ancestor.getLocation());
                }
                
                logFrame.add(toolBar, BorderLayout.PAGE_START);

                logFrame.pack();
            };

            // The frame is built on the event thread. invokeAndWait blocks until it exists, so
            // setVisible below sees it.
            if (SwingUtilities.isEventDispatchThread()) {
                create.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(create);
                } catch (InterruptedException | InvocationTargetException exception) {
                }
            }
        }
        logFrame.setVisible(true);
    }

    /**
     * Displays a warning.
     * @param message the message that is displayed
     */
    public void warning(String message) {
        publish(new LogRecord(Level.WARNING, message == null ? null : message.trim()));
    }

    /**
     * Displays a warning.
     * @param exception the exception to be displayed
     */
    public void warning(Throwable exception) {
        publish(new LogRecord(Level.WARNING, exception == null ? null : exception.getMessage()));
    }

    /** The model for the log table. */
    private static class LogRecordTableModel extends AbstractTableModel {

        /** The column names. */
        private static final String[] columnNames = {"#", "level", "time", "message"};

        /** The minimum level of the records that are shown. */
        private static Level filterLevel = Level.ALL;

        /** The maximum number of records that fit in the table. */
        private final int capacity;

        /** The logging data. */
        private final List<LogRecord> data;

        /**
         * Constructs a {@code LogRecordTableModel}, that keeps track of logging
         * messages.
         * @param capacity the maximum number of log records that is kept (the
         * oldest records are discarded)
         */
        private LogRecordTableModel(int capacity) {
            super();

            this.capacity = capacity;
            // The list is synchronized, and addRecord and getRowCount also lock the model itself.
            data = Collections.<LogRecord>synchronizedList(new ArrayList<>(capacity));
        }

        /**
         * Records a new event for display. If the model is
         * at capacity, then the oldest record is dropped.
         * @param logRecord the log record
         */
        synchronized void addRecord(LogRecord logRecord) {
            // A record already in the table, by equals, is not added twice.
            if (data.contains(logRecord)) {
                return;
            }
            // The newest record is at index 0 and the oldest at the end. At capacity the last
            // index is the oldest, which is dropped before the insert.
            if (data.size() >= capacity) {
                data.remove(capacity - 1);
            }
            data.add(0, logRecord);
            // A full data change also makes the row sorter re-run the level filter.
            fireTableDataChanged();
        }

        /** Remove all log records. */
        void clear() {
            data.clear();
            fireTableDataChanged();
        }

        /**
         * Returns {@code true} if the record at the given row index is to be
         * included.
         * @param rowIndex the row index
         * @return {@code true} iff the record at the given row index is to be
         * included
         */
        boolean filter(int rowIndex) {
            return data.get(rowIndex).getLevel().intValue() >= filterLevel.intValue();
        }

        /** {@inheritDoc} */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Long.class;
                case 1:
                    return Level.class;
                case 2:
                    return Date.class;
                default:
                    return String.class;
            }
        }

        /** {@inheritDoc} */
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /** {@inheritDoc} */
        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        /** {@inheritDoc} */
        @Override
        public synchronized int getRowCount() {
            return data.size();
        }

        /**
         * Returns a tooltip.
         * @param rowIndex the row index
         * @return a tooltip
         */
        String getToolTipText(int rowIndex) {
            LogRecord logRecord = data.get(rowIndex);
            Throwable thrown = logRecord.getThrown();
            return String.format("<html><table>"
                    + "<tr><td>sequence:</td><td>%d</td></tr>"
                    + "<tr><td>level:</td><td>%s</td></tr>"
                    + "<tr><td>time:</td><td>%s</td></tr>"
                    + "<tr><td>message:</td><td>%s</td></tr>"
                    + "<tr><td>logger:</td><td>%s</td></tr>"
                    + "<tr><td>source class:</td><td>%s</td></tr>"
                    + "<tr><td>source method:</td><td>%s</td></tr>"
                    + "<tr><td>thrown:</td><td>%s</td></tr>"
                    + "</table></html>",
                    logRecord.getSequenceNumber(),
                    logRecord.getLevel().toString().toLowerCase(),
                    new Date(logRecord.getMillis()),
                    logRecord.getMessage(),
                    logRecord.getLoggerName(),
                    logRecord.getSourceClassName(),
                    logRecord.getSourceMethodName(),
                    thrown);
        }

        /** {@inheritDoc} */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            LogRecord logRecord = data.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return logRecord.getSequenceNumber();
                case 1:
                    Object level = logRecord.getLevel();
                    // Levels outside LEVELS, for example custom ones, are shown by their numeric
                    // value.
                    if (LEVEL_NAMES.containsKey(level)) {
                        level = LEVEL_NAMES.get(level);
                    } else {
                        level = Integer.toString(((Level) level).intValue());
                    }
                    return level;
                case 2:
                    return new Date(logRecord.getMillis());
                case 3:
                    return logRecord.getMessage();
                default:
                    return null;
            }
        }

        /** {@inheritDoc} */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        void setFilterLevel(Level level) {
            // Skips the table refresh when the level is unchanged. The level is static, so it is
            // shared by every model instance.
            if (filterLevel.equals(level)) {
                return;
            }
            filterLevel = level;
            fireTableDataChanged();
        }
    }

    /** {@code JProgressBar} that passes the calls to its method to the {@code StatusPanel}. */
    private class ProgressBar extends JProgressBar {

        /** The minimum and maximum values of the value range. */
        int[] range = {0, 100};

        /** The reciprocal of the value range. */
        float part = 0.01f;

        ProgressBar() {
            // Matches the initial range {0, 100} and part 0.01.
            super(0, 100);
        }

        /** {@inheritDoc} */
        @Override
        public void setIndeterminate(boolean newValue) {
            StatusPanel.this.setIndeterminate(newValue);
        }

        /** {@inheritDoc} */
        @Override
        public void setMaximum(int n) {
            super.setMaximum(n);
            range[1] = n;
            // Scales a bar value into a fraction. With minimum 0 and maximum 200, part = 0.005 and
            // setValue(50) gives 0.25. Equal minimum and maximum make this a division by zero in
            // float.
            part = 1f / (range[1] - range[0]);
        }

        /** {@inheritDoc} */
        @Override
        public void setMinimum(int n) {
            super.setMinimum(n);
            range[0] = n;
            part = 1f / (range[1] - range[0]);
        }

        /** {@inheritDoc} */
        @Override
        public void setString(String s) {
            StatusPanel.this.setString(s);
        }

        /** {@inheritDoc} */
        @Override
        public void setValue(int n) {
            // The value is sent to the panel as a fraction, which clamps it to [0, 1]. The bar's
            // own value is never set.
            StatusPanel.this.setProgress(part * (n - range[0]));
        }

    }
}

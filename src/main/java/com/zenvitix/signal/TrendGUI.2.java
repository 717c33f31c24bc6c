package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.signal.blocks.BlockDiagramGUI;
import com.zenvitix.signal.blocks.SignalBlock;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The main trend window. It shows loaded signals on time axes above a table with one row per
 * signal, and it keeps the two in step through its actions, listeners and drag and drop.
 */
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    /**
     * The application name, used in log messages.
     */
    public static final String APP_NAME;
    /**
     * Shared by all windows. The signal event listener hands it out as the working directory.
     */
    static volatile File lastDir;
    /**
     * Groups for loading data.
     */
    private static final Map<String, Group> GROUPS;
    /**
     * Logger for debugging and notifications.
     */
    private static final Logger logger;
    private static final Comparator<File> FILE_COMPARATOR;
    /**
     * When set, the block diagram shortcut is bound for the whole window.
     */
    private static boolean allowAllActions;

    /**
     * Written from SwingWorker background threads as well as the event thread, hence volatile.
     */
    private volatile boolean hasChanged;
    /**
     * Set by the abort action on the event thread; volatile so the new value is visible to other
     * threads that read it.
     */
    private volatile boolean abort = false;
    public final AxesSignal AXES;
    private volatile File lastFile = null;
    private volatile File openDir;
    /**
     * Takes the value lastDir has when this window is constructed.
     */
    private volatile File storeDir = lastDir;
    // ACTIONS
    private final AbstractStandardAction dupliAction;
    private final AbstractStandardAction openAction;
    private final AbstractStandardAction ADD_ACTION;
    private final AbstractStandardAction saveAction;
    private final AbstractStandardAction saveAsAction;
    private final AbstractStandardAction closeAction;
    private final AbstractStandardAction exportDataAction;
    private final AbstractStandardAction exportGraphAction;
    private final AbstractStandardAction pageSetupAction;
    private final AbstractStandardAction printAction;
    private final AbstractStandardAction loadAction;
    private final AbstractStandardAction newGroupAction;
    private final AbstractStandardAction editAction;
    private final AbstractStandardAction cropAction;
    private final AbstractStandardAction removeNaNsAction;
    private final AbstractStandardAction removeAction;
    private final AbstractStandardAction DIVIDER_UP_ACTION;
    private final AbstractStandardAction DIVIDER_DOWN_ACTION;
    private final AbstractStandardAction resetAction;
    private final AbstractStandardAction selectAllAction;
    private final AbstractStandardAction selectNoneAction;
    private final AbstractStandardAction showAllAction;
    private final AbstractStandardAction showAnnsAction;
    private final AbstractStandardAction addNanAnnsAction;
    private final AbstractStandardAction removeNanAnnsAction;
    private final AbstractStandardAction percAction;
    private final AbstractStandardAction xGridAction;
    private final AbstractStandardAction yGridAction;
    private final AbstractStandardAction toggleShowAction;
    private final AbstractStandardAction darkModeAction;
    private final AbstractStandardAction showLinesAction;
    private final AbstractStandardAction showMarkersAction;
    private final AbstractStandardAction antiAliasAction;
    private final AbstractStandardAction openDirAction;
    private final AbstractStandardAction statsAction;
    private final AbstractStandardAction selectAction;
    private final AbstractStandardAction blockDiagramAction;
    // MENUS
    private final JMenu RECENT_FILES_MENU;
    private final JMenu ACTIVE_GROUP_MENU;
    private final JMenu EDIT_GROUP_MENU;
    private final JMenu DELETE_GROUP_MENU;
    private final JMenu VIEWS_MENU;
    // COMPONENTS
    private final JToggleButton[] VIEW_BUTTONS;
    private final Map<FileIO.Type, File> STORE_FILES;
    private String selectedGroup;
    private final JButton abortButton;
    private final CheckBoxHeaderRenderer CHECK_BOX_HEADER;
    private final JList<Signal.Quantity> filterList;
    private final JList<Integer> fontSizeList;
    private final JPanel VIEWS_PANEL;
    public final JProgressBar PROGRESS_BAR;
    public final StatusPanel STATUS_PANEL;
    private final JScrollPane TABLE_SCROLL;
    private final JScrollPane VIEWS_SCROLL;
    private final JSpinner[] TIME_SPINNERS;
    private final JSplitPane SPLIT_PANE;
    public final Skin.Table TABLE;
    // MODELS
    private final SignalTableModel MODEL;
    final SignalEvent.Listener SIGNAL_EVENT_LISTENER;
    private final Set<String> ACTIVE_VIEWS;

    public TrendGUI() {
        // Construction stops before any component is built if the license check fails.
        if (!SignalMeta.checkLicense()) {
            throw new IllegalStateException("License not valid, quitting.");
        }

        logger.fine("EDT: " + SwingUtilities.isEventDispatchThread());

        STATUS_PANEL = new StatusPanel();
        PROGRESS_BAR = STATUS_PANEL.getProgressBar();
        STORE_FILES = new HashMap<>();

        Dimension size = Skin.getScreenSize();
        // The height is scaled to 610/987 of the screen height, and the width is then derived from
        // that height alone, using integer division. Example: a height of 1080 gives 667, and the
        // width becomes 667 * 987 / 610 = 1079.
        size.height = size.height * 610 / 987;
        size.width = size.height * 987 / 610;

        AXES = new AxesSignal(size);

        // Only status updates are acted on; they keep the time spinners in step with the axes.
        AXES.addAxesListener(new Axes.Listener() {
            @Override
            public void firePaintingInterruptedEvent() {
                // Do nothing.
            }

            @Override
            public void firePaintingStartedEvent() {
                // Do nothing.
            }

            @Override
            public void fireStatusUpdateEvent(String message) {
                logger.config(String.format("Signal axes status update: %s", message));
                updateTimeRange();
            }
        });

        // These defaults apply when the configuration lacks an attribute or cannot be read.
        boolean showAnnotations = true, showLines = false, showMarkers = false, antiAliasing = false;
        int fontSize = 12;

        openDir = lastDir;

        // Each attribute overrides its default only when present. If loading fails partway, for
        // example on a non-numeric font size, values read earlier are kept and the rest stay at
        // their defaults.
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();
            // Only the exact text "true" enables the option; any other value disables it.
            showAnnotations = config.hasAttributeNS(null, "show-annotations") ? config.getAttributeNS(null, "show-annotations").equals("true") : showAnnotations;
            antiAliasing = config.hasAttributeNS(null,
                    "anti-aliasing") ? config.getAttributeNS(null, "anti-aliasing").equals("true") : antiAliasing;
            fontSize = config.hasAttributeNS(null, "font-size") ? Integer.parseInt(config.getAttributeNS(null, "font-size")) : fontSize;
            openDir = config.hasAttributeNS(null, "last-open-dir") ? new File(config.getAttributeNS(null, "last-open-dir")) : openDir;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure loading configuration at " + APP_NAME + " construction.", ex);
        }

        Skin.setFontSize(fontSize);
        fontSizeList = new JList<>(new Integer[]{8, 9, 10, 11, 12, 14, 16, 18, 21, 24});
        fontSizeList.setBackground(Skin.transparent);
        fontSizeList.setOpaque(false);
        // A configured size that is not in the list leaves nothing selected. The selection
        // listener is added afterwards, so this initial selection does not call setFontSize.
        fontSizeList.setSelectedValue(fontSize, false);
        fontSizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fontSizeList.addListSelectionListener((ListSelectionEvent e) -> {
            setFontSize(((JList<Integer>) e.getSource()).getSelectedValue());
        });

        SIGNAL_EVENT_LISTENER = new SignalEvent.Listener() {
            @Override
            public void busy() {
                STATUS_PANEL.setIndeterminate(true);
            }

            @Override
            public void fireIssue(Throwable issue) {
                logger.log(Level.SEVERE, issue.getLocalizedMessage(), issue);
            }

            @Override
            public File getDirectory() {
                return lastDir;
            }

            @Override
            public List<Signal> getSignals() {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Getting signals: " + AXES.SIGNALS.size());

                return AXES.SIGNALS;
            }

            @Override
            public void message(String message) {
                logger.info(message);
            }

            @Override
            public void noIssues() {
                STATUS_PANEL.clear();
            }

            @Override
            public void ready() {
                STATUS_PANEL.setIndeterminate(false);
            }

            // Only true is acted on; passing false never clears hasChanged.
            @Override
            public void setChanged(boolean changed) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Setting changed: " + changed);

                if (changed) {
                    hasChanged = true;
                    updateTitle();
                }
            }

            @Override
            public void showWindow(boolean show) {
                TrendGUI.this.setVisible(show);
            }

            // Rows are found by comparing the event's hash code with each signal's hash code.
            // Columns 3 and 4 receive the tag and name. If no row matches, nothing is updated and
            // the change flag stays as it was.
            @Override
            public void signalEdited(SignalEvent event) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Signal edited with hash code: " + event.hashCode());

                Object source = event.getSource();
                if (source instanceof EditGUI) {
                    Signal signal = ((EditGUI) source).getSignal();
                    int row = -1;
                    for (int i = 0; i < AXES.SIGNALS.size(); i++) {
                        if (event.hashCode() == AXES.SIGNALS.get(i).hashCode()) {
                            row = i;
                            break;
                        }
                    }
                    if (row < 0) {
                        logger.warning("Signal not found with hash code: " + event.hashCode());
                        return;
                    }
                    MODEL.setValueAt(signal.getTag(), row, 3);
                    MODEL.setValueAt(signal.getName(), row, 4);
                    MODEL.setValueAt(signal.getUnit(), row, MODEL.unit);
                } else if (source instanceof Signal) {
                    Signal signal = (Signal) source;
                    for (int i = 0; i < AXES.SIGNALS.size(); i++) {
                        if (AXES.SIGNALS.get(i).isMergeable(signal)) {
                            AXES.SIGNALS.set(i, signal);
                            break;
                        }
                    }
                }

                updateValues();

                hasChanged = true;
                updateTitle();
            }

            // Each incoming signal replaces the first loaded signal it is mergeable with, keeping
            // that table row and refreshing its unit. Only signals with no such match are
            // appended, all together, by addData.
            @Override
            public void signalsUpdated(Collection<Signal> signals) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Signals updated: " + signals.size());

                List<Signal> list = new ArrayList<>();

                bloop:
                for (Signal signal : signals) {
                    for (int i = 0; i < AXES.SIGNALS.size(); i++) {
                        if (AXES.SIGNALS.get(i).isMergeable(signal)) {
                            AXES.SIGNALS.set(i, signal);
                            MODEL.setValueAt(signal.getUnit(), i, MODEL.unit);
                            updateValues();
                            AXES.updateValueLabel();
                            // Skips the append for a signal that has already replaced an existing
                            // row.
                            continue bloop;
                        }
                    }
                    list.add(signal);
                }
                addData(list);
            }
        };
        dupliAction = new AbstractStandardAction(AbstractStandardAction.Type.COPY) {
            @Override
            public void actionPerformed(ActionEvent e) {
                duplicate();
            }
        };
        ADD_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent e) {
                open(true);
            }
        };
        openAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent e) {
                open(false);
            }
        };
        newGroupAction = new AbstractStandardAction(AbstractStandardAction.Type.ADD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                groupDialog(null);
            }
        };
        closeAction = new AbstractStandardAction(AbstractStandardAction.Type.CLOSE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "EDT: " + SwingUtilities.isEventDispatchThread());
                clear(new TaskListener() {
                });
            }
        };
        saveAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                store(FileIO.Type.ASZ, false, false, false, Signal.Precision.DOUBLE, "22.12", new TaskListener() {
                });
            }
        };
        saveAsAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE_AS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showStoreDialog(FileIO.Type.ASZ, true, false, false, Signal.Precision.DOUBLE);
            }
        };
        exportDataAction = new AbstractStandardAction(AbstractStandardAction.Type.EXPORT) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Do nothing.
            }
        };
        exportGraphAction = new AbstractStandardAction(AbstractStandardAction.Type.EXPORT) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showExportGraphicsDialog();
            }
        };
        pageSetupAction = new AbstractStandardAction(AbstractStandardAction.Type.PAGE_SETUP) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileIO.pageDialog(TrendGUI.this);
            }
        };
        loadAction = new AbstractStandardAction(AbstractStandardAction.Type.PLAY) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty selectedGroup means no group is active.
                if (selectedGroup.isEmpty()) {
                    STATUS_PANEL.setString("Select a group to load more data");
                    return;
                }
                Group group = GROUPS.get(selectedGroup);
                if (group == null) {
                    STATUS_PANEL.setString("Unknown group: " + selectedGroup);
                    return;
                }
                // timeRanges is a long[][] with one slot per side. A null slot means nothing needs
                // loading on that side.
                long[] axesLims = AXES.getTimeLimits(), timeRanges[];
                timeRanges = new long[2][];
                try {
                    // Only the parts of the axes range outside the time common to all loaded
                    // signals are fetched. Example: axes 0..100 and common range 20..80 give the
                    // ranges [0, 20] and [80, 100]. When there is no common range, the whole axes
                    // range is fetched.
                    long[] commonTime = Signal.getCommonTimeRange(AXES.SIGNALS);

                    if (axesLims[0] < commonTime[0]) {
                        timeRanges[0] = new long[]{axesLims[0], commonTime[0]};
                    }
                    if (axesLims[1] > commonTime[1]) {
                        timeRanges[1] = new long[]{commonTime[1], axesLims[1]};
                    }
                } catch (IllegalArgumentException exception) {
                    STATUS_PANEL.warning(exception);
                    timeRanges[0] = axesLims;
                }
                // A file found for both ranges or in several directories is opened once, in the
                // order it was first found.
                Set<File> files = new LinkedHashSet<>();
                for (long[] timeRange : timeRanges) {
                    if (timeRange != null) {
                        for (Path dir : group.DIRS) {
                            // A failing directory is reported and skipped; the other directories
                            // are still searched.
                            try {
                                files.addAll(Signal.getFiles(dir, group.PREFIXES, timeRange));
                            } catch (IOException exception) {
                                STATUS_PANEL.warning(exception);
                            }
                        }
                    }
                }
                if (files.isEmpty()) {
                    STATUS_PANEL.setString("No files found in requested time range");
                } else {
                    open(files, Collections.EMPTY_SET, true);
                }
            }
        };
        printAction = new AbstractStandardAction(AbstractStandardAction.Type.PRINT) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileIO.print(TrendGUI.this, STATUS_PANEL.getProgressBar());
            }
        };
        DIVIDER_UP_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.UP) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Moves the divider back to its previous position when that position is higher.
                // Otherwise it collapses the upper pane to location 1. A previous location of zero
                // or less is ignored.
                int prevLocation = SPLIT_PANE.getLastDividerLocation();
                int location = SPLIT_PANE.getDividerLocation();
                logger.fine(String.format("Divider location: %d (previous location: %d)", location, prevLocation));
                if (0 < prevLocation && prevLocation < location) {
                    SPLIT_PANE.setDividerLocation(prevLocation);
                } else if (location > 1) {
                    SPLIT_PANE.setDividerLocation(1);
                }
            }
        };
        DIVIDER_DOWN_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.DOWN) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int prevLocation = SPLIT_PANE.getLastDividerLocation();
                int location = SPLIT_PANE.getDividerLocation();
                // This is the lowest divider position that still keeps the whole divider inside
                // the split pane.
                int maxLocation = SPLIT_PANE.getHeight() - SPLIT_PANE.getDividerSize();
                logger.fine(String.format("Divider location: %d (previous location: %d)", location, prevLocation));
                // Returns to a lower previous position if there is one; otherwise the divider
                // moves all the way down.
                if (prevLocation > location) {
                    SPLIT_PANE.setDividerLocation(prevLocation);
                } else if (location < maxLocation) {
                    SPLIT_PANE.setDividerLocation(maxLocation);
                }
            }
        };
        resetAction = new AbstractStandardAction(AbstractStandardAction.Type.RELOAD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                AXES.resetTimeLimits();
                updateTimeRange();
            }
        };
        selectAllAction = new AbstractStandardAction("Select All", 0, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK),
                "Selects all signals") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TABLE.selectAll();
            }
        };
        selectNoneAction = new AbstractStandardAction("Select None", 0, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                "Selects no signals") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TABLE.clearSelection();
            }
        };
        showAllAction = new AbstractStandardAction(AbstractStandardAction.Type.STOP) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The header check box state applies to every loaded signal at once and is also
                // handed to SignalTableModel.setDefaultVisibility.
                boolean checked = (boolean) showAllAction.getValue(Action.SELECTED_KEY);
                SignalTableModel.setDefaultVisibility(checked);

                boolean[] show = new boolean[AXES.SIGNALS.size()];
                Arrays.fill(show, checked);
                MODEL.setVisibility(show);
                updateTimeRange();
            }
        };
        CHECK_BOX_HEADER = new CheckBoxHeaderRenderer(showAllAction);
        toggleShowAction = new AbstractStandardAction("Toggle Visibility", KeyEvent.VK_V,
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK),
                "Inverts the visibility of selected signals") {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean[] show = AXES.getVisibility();

                // Visibility is indexed like AXES.SIGNALS, so selected rows are taken as model
                // indices.
                for (int row : getSelectedRows()) {
                    show[row] = !show[row];
                }
                MODEL.setVisibility(show);
                updateTimeRange();
            }
        };
        showAnnsAction = new AbstractStandardAction("Annotations", KeyEvent.VK_A, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK),
                "Shows or hides annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean show = ((AbstractButton) e.getSource()).isSelected();
                setShowAnnotations(show);
            }
        };
        showAnnsAction.putValue(AbstractStandardAction.SELECTED_KEY, showAnnotations);
        addNanAnnsAction = new AbstractStandardAction(
                "Add NaN Annotations", 0, null,
                "Adds annotations where not-a-number (NaN) values are present in all signals") {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrendGUI.this.setCursor(Skin.WAIT_CURSOR);
                new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        return Annotation.addNanAnnotations(AXES.SIGNALS);
                    }

                    @Override
                    protected void done() {
                        try {
                            // The flag takes the worker's result, and the axes are repainted only
                            // when annotations were added.
                            if (hasChanged = get()) {
                                AXES.repaint(AXES.box);
                                updateTitle();
                            } else {
                                STATUS_PANEL.setString("No annotations added; no (new) NaNs found");
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                        }
                        // The wait cursor is reset whether or not get() succeeded.
                        TrendGUI.this.setCursor(null);
                    }
                }.execute();
            }
        };
        removeNanAnnsAction = new AbstractStandardAction(
                "Delete NaN Annotations", 0, null,
                "Deletes not-a-number (NaN) annotations from all signals") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (hasChanged = Annotation.removeNanAnnotations(AXES.SIGNALS)) {
                    AXES.repaint(AXES.box);
                    updateTitle();
                } else {
                    STATUS_PANEL.setString("No NaN annotations deleted; none found");
                }
            }
        };
        percAction = new AbstractStandardAction(AbstractStandardAction.Type.PERCENTAGE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean isPerc = ((AbstractButton) e.getSource()).isSelected();
                setPercentageScale(isPerc);
            }
        };
        xGridAction = new AbstractStandardAction("X Grid", KeyEvent.VK_X, KeyStroke.getKeyStroke(KeyEvent.VK_X,
                KeyEvent.ALT_DOWN_MASK), "Shows or hides time-axis grid") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The event source is cast to JCheckBoxMenuItem, so this action only works from
                // such a menu item. Any other source throws ClassCastException.
                AXES.grid.X = ((JCheckBoxMenuItem) e.getSource()).getState();
                AXES.repaint();
            }
        };
        yGridAction = new AbstractStandardAction("Y Grid", KeyEvent.VK_Y, KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                KeyEvent.ALT_DOWN_MASK), "Shows or hides value-axis grid") {
            @Override
            public void actionPerformed(ActionEvent e) {
                AXES.grid.Y = ((JCheckBoxMenuItem) e.getSource()).getState();
                AXES.repaint();
            }
        };
        editAction = new AbstractStandardAction("Editing Mode", KeyEvent.VK_E, KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK),
                "Toggles editing of signal legends, tags, and descriptions") {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean edit = ((AbstractButton) e.getSource()).isSelected();
                MODEL.setEditable(edit);
            }
        };
        cropAction = new AbstractStandardAction("Crop Signals", KeyEvent.VK_C, null,
                "Crops all signals to visible time range") {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.fine("Cropping.");
                // Every signal is cut to the visible time limits, and the current visibility flags
                // are kept.
                setData(Signal.getSubRange(AXES.SIGNALS, AXES.getTimeLimits()), AXES.getVisibility());
                hasChanged = true;
                updateTitle();
            }
        };
        removeNaNsAction = new AbstractStandardAction(AbstractStandardAction.Type.DISCARD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                STATUS_PANEL.setIndeterminate(true);

                // Filled in doInBackground and read in done() only after get() has returned, which
                // orders the reads after the background writes.
                final List<Boolean> vis = new ArrayList<>();

                new SwingWorker<List<Signal>, Void>() {
                    @Override
                    protected List<Signal> doInBackground() throws Exception {
                        logger.info("Removing NaN samples from selected signals.");
                        int[] indices = getSelectedRows();
                        int n = AXES.SIGNALS.size();
                        List<Signal> signals = new ArrayList<>(n);
                        boolean[] visibility = AXES.getVisibility();

                        for (int i = 0; i < n; i++) {
                            Signal signal = AXES.SIGNALS.get(i);
                            // binarySearch only finds rows when indices is sorted ascending.
                            // Signals are kept or replaced in their original order.
                            if (Arrays.binarySearch(indices, i) >= 0) {
                                Signal newSignal = DSP.discardNaN(signal);
                                // A deleted (null) signal is never equal to the original, so
                                // deletion also counts as a change.
                                hasChanged |= !signal.equals(newSignal);
                                // A null result means too few samples remain. The signal and its
                                // visibility entry are both skipped, so the two lists stay the
                                // same length.
                                if (newSignal == null) {
                                    logger.warning(String.format("Deleted signal (not enough samples left): %s: %s",
                                            signal.getTag(), signal.getName()));
                                    continue;
                                } else {
                                    signal = newSignal;
                                }
                            }
                            signals.add(signal);
                            vis.add(visibility[i]);
                        }
                        return signals;
                    }

                    @Override
                    protected void done() {
                        List<Signal> signals;
                        try {
                            signals = get();
                        } catch (InterruptedException | ExecutionException exception) {
                            STATUS_PANEL.clear();
                            logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            return;
                        }
                        boolean[] visibility = new boolean[vis.size()];

                        for (int i = 0; i < visibility.length; i++) {
                            visibility[i] = vis.get(i);
                        }
                        setData(signals, visibility);
                        updateTitle();
                        STATUS_PANEL.setIndeterminate(false);
                    }
                }.execute();
            }
        };
        removeAction = new AbstractStandardAction(AbstractStandardAction.Type.DISCARD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new visibility array is shorter by the number of selected rows, so rows must
                // be distinct, valid and sorted ascending for binarySearch. Example: 5 signals
                // with rows {1, 3} leaves the visibility of signals 0, 2 and 4.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        logger.fine("Removing signals.");

                        TrendGUI.this.setCursor(Skin.WAIT_CURSOR);

                        int[] rows = getSelectedRows();
                        List<Signal> newSignals = new ArrayList<>(AXES.SIGNALS);
                        Iterator<Signal> it = newSignals.iterator();
                        boolean[] visibility = AXES.getVisibility(),
                                newVisibility = new boolean[visibility.length - rows.length];
                        // i tracks the position in the original list and j the position in the
                        // kept list; they differ by the number of rows removed so far.
                        int i = -1, j = 0;
                        while (it.hasNext()) {
                            it.next();
                            i++;
                            if (Arrays.binarySearch(rows, i) < 0) {
                                newVisibility[j++] = visibility[i];
                            } else {
                                hasChanged = true;
                                it.remove();
                            }
                        }
                        setData(newSignals, newVisibility);
                        updateTitle();
                        TrendGUI.this.setCursor(null);
                        return null;
                    }
                }.execute();
            }
        };
        showLinesAction = new AbstractStandardAction("Data Lines", KeyEvent.VK_L, KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_DOWN_MASK)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean show = ((AbstractButton) e.getSource()).isSelected();
                setShowLines(show);
            }
        };
        showLinesAction.putValue(AbstractStandardAction.SELECTED_KEY, showLines);
        showMarkersAction = new AbstractStandardAction("Data Markers", KeyEvent.VK_M, KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.ALT_DOWN_MASK)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean show = ((AbstractButton) e.getSource()).isSelected();
                setShowMarkers(show);
            }
        };
        showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, showMarkers);
        antiAliasAction = new AbstractStandardAction("Anti-Aliasing", 0, null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean show = ((AbstractButton) e.getSource()).isSelected();
                setAntiAliasing(show);
                logger.fine("Anti-aliasing turned " + (show ? "on" : "off"));
            }
        };
        antiAliasAction.putValue(AbstractStandardAction.SELECTED_KEY, antiAliasing);
        darkModeAction = new AbstractStandardAction("Dark Mode", KeyEvent.VK_D, null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean selected = ((AbstractButton) e.getSource()).isSelected();
                setDarkMode(selected);
            }
        };
        openDirAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    if (openDir != null) {
                        FileIO.openNative(openDir);
                    }
                } catch (IOException exception) {
                    STATUS_PANEL.warning(exception);
                }
            }
        };
        statsAction = new AbstractStandardAction("Signal Statistics", KeyEvent.VK_S, null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showStatisticsDialog();
            }
        };
        selectAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                new SelectionGUI().setVisible(true);
            }
        };

        Set<SignalEvent.Listener> listeners = new HashSet<>();

        listeners.add(SIGNAL_EVENT_LISTENER);

        blockDiagramAction = BlockDiagramGUI.getNewAction(listeners);

        AbstractStandardAction abortAction = new AbstractStandardAction(AbstractStandardAction.Type.CANCEL) {
            @Override
            public void actionPerformed(ActionEvent e) {
                abort = true;
            }
        };
        abortAction.putValue(Action.NAME, "Abort");
        abortAction.putValue(Action.SHORT_DESCRIPTION, "Abort current process");
        abortButton = abortAction.makeButton();
        initActions();

        // MENUS.
        RECENT_FILES_MENU = new JMenu(new AbstractStandardAction(AbstractStandardAction.Type.RECENT) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Do nothing.
            }
        });
        ACTIVE_GROUP_MENU = new JMenu("Active");
        EDIT_GROUP_MENU = new JMenu("Edit...");
        EDIT_GROUP_MENU.setMnemonic(KeyEvent.VK_E);
        DELETE_GROUP_MENU = new JMenu("Delete");
        DELETE_GROUP_MENU.setMnemonic(KeyEvent.VK_D);
        DELETE_GROUP_MENU.setIcon(new ImageIcon(AbstractStandardAction.getImage(AbstractStandardAction.Type.DISCARD, new Dimension(20, 20))));
        VIEWS_MENU = new JMenu("Views");
        ACTIVE_VIEWS = new HashSet<>();
        // Ten view buttons are created up front and stay hidden until used.
        VIEW_BUTTONS = new JToggleButton[10];
        for (int i = 0; i < VIEW_BUTTONS.length; i++) {
            VIEW_BUTTONS[i] = new JToggleButton();
            VIEW_BUTTONS[i].setMinimumSize(new Dimension(20, 20));
            VIEW_BUTTONS[i].setVisible(false);
        }

        // VIEWS
        VIEWS_PANEL = new JPanel();
        VIEWS_PANEL.setOpaque(false);
        VIEWS_PANEL.setLayout(new BoxLayout(VIEWS_PANEL, BoxLayout.PAGE_AXIS));
        Border border = Skin.getBorder("Views");
        Insets insets = border.getBorderInsets(null);
        insets.right = insets.bottom = 0;
        VIEWS_SCROLL = new JScrollPane(VIEWS_PANEL);
        VIEWS_SCROLL.getViewport().setOpaque(false);
        VIEWS_SCROLL.setBorder(border);
        VIEWS_SCROLL.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        VIEWS_SCROLL.setViewportBorder(null);
        VIEWS_SCROLL.setVisible(false);

        // TABLE
        TABLE = Skin.makeTable(true);
        MODEL = new SignalTableModel(TABLE);
        filterList = new JList<>();
        filterList.setBackground(Skin.transparent);
        filterList.setOpaque(false);
        filterList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        filterList.addListSelectionListener((ListSelectionEvent e) -> {
            logger.fine(e.toString());

            // A signal is shown when its quantity equals any selected quantity. An empty selection
            // hides every signal. Example: selecting two quantities shows the signals of either
            // and hides the rest.
            boolean[] show = new boolean[AXES.SIGNALS.size()];
            List<Signal.Quantity> selectedValuesList = filterList.getSelectedValuesList();
            for (Signal.Quantity quantity : selectedValuesList) {
                int index = 0;
                for (Signal signal : AXES.SIGNALS) {
                    show[index++] |= signal.getQuantity().equals(quantity);
                }
            }
            MODEL.setVisibility(show);
            updateTimeRange();
        });

        TIME_SPINNERS = new JSpinner[]{Skin.getDateSpinner(), Skin.getDateSpinner()};
        final SpinnerDateModel[] spinnerModels = new SpinnerDateModel[]{
            (SpinnerDateModel) TIME_SPINNERS[0].getModel(),
            (SpinnerDateModel) TIME_SPINNERS[1].getModel()};
        // The change is ignored when the start equals the current axes start. The span is kept at
        // least 10 ms: with the end at 1000 and a new start of 995, the end is pushed to 1005 and
        // its spinner is updated.
        TIME_SPINNERS[0].addChangeListener((ChangeEvent e) -> {
            logger.logp(Level.FINER, TrendGUI.class.getName(), "", "Spinning start time: " + e);
            long[] currentLimits = AXES.getTimeLimits();
            long[] newLimits = new long[]{spinnerModels[0].getDate().getTime(), spinnerModels[1].getDate().getTime()};

            if (newLimits[0] == currentLimits[0]) {
                return;
            }
            if (currentLimits[1] - newLimits[0] < 10) {
                newLimits[1] = newLimits[0] + 10;
                TIME_SPINNERS[1].getModel().setValue(new Date(newLimits[1]));
            }
            setLimits(newLimits);
        });
        // This mirrors the start listener. An end that comes within 10 ms of the current start
        // pulls the start back to end minus 10.
        spinnerModels[1].addChangeListener((ChangeEvent e) -> {
            logger.logp(Level.FINER, TrendGUI.class.getName(), "", "Spinning end time: " + e);

            long[] currentLimits = AXES.getTimeLimits();
            long[] newLimits = new long[]{spinnerModels[0].getDate().getTime(), spinnerModels[1].getDate().getTime()};

            if (newLimits[1] == currentLimits[1]) {
                return;
            }
            if (newLimits[1] - currentLimits[0] < 10) {
                newLimits[0] = newLimits[1] - 10;
                TIME_SPINNERS[0].getModel().setValue(new Date(newLimits[0]));
            }
            setLimits(newLimits);
        });

        // SIGNAL AXES
        setActionsEnabled(false);

        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();

            selectedGroup = "";
            NodeList groupsNodes = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "groups");

            // Only the first groups element is used.
            if (groupsNodes.getLength() > 0) {
                Element groups = (Element) groupsNodes.item(0);
                if (groups.hasAttributeNS(null, "selected")) {
                    String groupID = groups.getAttributeNS(null, "selected");
                    setGroup(GROUPS.get(groupID));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure loading groups configuration at " + APP_NAME + " construction.", ex);
        }

        AXES.setFont(Skin.getFont());
        AXES.setShowAnnotations(showAnnotations);
        AXES.setShowMarkers(showMarkers);
        AXES.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                updateTimeRange();
            }
        });

        xGridAction.putValue(Action.SELECTED_KEY, AXES.grid.X);
        yGridAction.putValue(Action.SELECTED_KEY, AXES.grid.Y);
        showLinesAction.putValue(Action.SELECTED_KEY, AXES.getShowLines());

        // TABLE
        final TransferHandler transferHandler = new TransferHandler() {

            // Reused across drops and cleared on every getFiles call. The TreeSet drops files that
            // FILE_COMPARATOR ranks as equal and fixes the import order.
            private Set<File> fileSet = new TreeSet<>(FILE_COMPARATOR);

            @Override
            public boolean canImport(TransferSupport support) {
                boolean isSupported = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || support.isDataFlavorSupported(DataFlavor.stringFlavor)
                        || support.isDataFlavorSupported(Signal.DATA_FLAVOUR);

                if (isSupported) {
                    // Only drops that allow COPY are accepted, and the drop action is forced to
                    // COPY.
                    if ((support.getSourceDropActions() & TransferHandler.COPY) == TransferHandler.COPY) {
                        support.setDropAction(TransferHandler.COPY);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void exportToClipboard(JComponent comp, Clipboard clipboard, int action)
                    throws IllegalStateException {
                // Only COPY from the table puts anything on the clipboard; every other action or
                // component is ignored.
                switch (action) {
                    case TransferHandler.COPY:
                        if (comp instanceof JTable) {
                            int[] rows = TABLE.getSelectedRows();
                            if (rows.length < 1) {
                                return;
                            }
                            for (int i = 0; i < rows.length; i++) {
                                // The view may be sorted, so selected rows are converted to model
                                // indices before they index AXES.SIGNALS.
                                rows[i] = TABLE.convertRowIndexToModel(rows[i]);
                            }
                            final String outString;
                            // A single selected cell copies just its text, read with view indices.
                            // Any other selection copies one CSV line per selected row.
                            if (TABLE.getSelectedRowCount() == 1 && TABLE.getSelectedColumnCount() == 1) {
                                Object value = TABLE.getValueAt(TABLE.getSelectedRow(), TABLE.getSelectedColumn());
                                outString = value == null ? "" : value.toString();
                            } else {
                                StringBuilder builder = new StringBuilder();
                                for (final int row : rows) {
                                    builder.append(MODEL.getCSV(row)).append("\n");
                                }
                                outString = builder.toString();
                            }
                            final List<Signal> outSignals = new ArrayList<>(rows.length);
                            for (final int row : rows) {
                                Signal signal = AXES.SIGNALS.get(row);
                                if (signal != null) {
                                    outSignals.add(signal);
                                }
                            }
                            clipboard.setContents(new Transferable() {

                                @Override
                                public Object getTransferData(DataFlavor flavor)
                                        throws UnsupportedFlavorException, IOException {
                                    if (DataFlavor.stringFlavor.equals(flavor)) {
                                        return outString;
                                    } else if (Signal.DATA_FLAVOUR.equals(flavor)) {
                                        return outSignals;
                                    }
                                    // Unsupported flavours yield null instead of throwing.
                                    return null;
                                }

                                @Override
                                public DataFlavor[] getTransferDataFlavors
                                () {
                                    return new DataFlavor[]{DataFlavor.stringFlavor, Signal.DATA_FLAVOUR
                                    };
                                }

                                @Override
                                public boolean isDataFlavorSupported
                                (DataFlavor flavor) {
                                    for (DataFlavor dataFlavor : getTransferDataFlavors()) {
                                        if (dataFlavor.equals(flavor)) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            }, null);
                        }
                        break;
                }
            }

            // Fills fileSet from a file list, or else from text split on "\n" with each line taken
            // as a path. Returns true without reading anything when only signals are offered.
            // Returns false when the drop yields no files or cannot be read.
            private boolean getFiles(TransferHandler.TransferSupport support) {
                Transferable transferable = support.getTransferable();
                final List<File> files;

                try {
                    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        files = new ArrayList<>();
                        String filenames = (String) transferable.getTransferData(DataFlavor.stringFlavor);

                        for (String filename : filenames.split("\n")) {
                            files.add(new File(filename));
                        }
                    } else if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (UnsupportedFlavorException exception) {
                    return false;
                } catch (IOException exception) {
                    logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                    return false;
                }
                fileSet.clear();
                fileSet.addAll(files);
                return !fileSet.isEmpty();
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                if (!canImport(support) || !getFiles(support)) {
                    return false;
                }
                // A signal list takes precedence over files. getFiles returns true for this
                // flavour without filling fileSet, so signal drops are handled entirely here.
                if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                    Transferable transferable = support.getTransferable();
                    List<Signal> list;

                    try {
                        list = (List<Signal>) transferable.getTransferData(Signal.DATA_FLAVOUR);
                    } catch (UnsupportedFlavorException exception) {
                        return false;
                    } catch (IOException exception) {
                        logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                        return false;
                    }
                    if (list.isEmpty()) {
                        return false;
                    }
                    addData(list);
                    return true;
                }

                List<File> ascFiles = new ArrayList<>();
                List<File> aszFiles = new ArrayList<>();
                List<File> csvFiles = new ArrayList<>();

                // Files are taken in FILE_COMPARATOR order. The first TDC, MES or spreadsheet file
                // is imported alone and ends the drop right away, so any other files in the same
                // drop are ignored. Otherwise only one list is opened, in priority order: ASZ-type
                // files, then ASC, then CSV.
                for (File file : fileSet) {
                    if (FileIO.Type.ASZ.FILE_FILTER.accept(file) || FileIO.Type.LTM.FILE_FILTER.accept(file)
                            || FileIO.Type.NC.FILE_FILTER.accept(file) || FileIO.Type.XML.FILE_FILTER.accept(file)
                            || FileIO.Type.XMLZ.FILE_FILTER.accept(file)) {
                        aszFiles.add(file);
                    } else if (FileIO.Type.ASC.FILE_FILTER.accept(file)) {
                        ascFiles.add(file);
                    } else if (FileIO.Type.CSV.FILE_FILTER.accept(file)) {
                        csvFiles.add(file);
                    } else if (FileIO.Type.TDC.FILE_FILTER.accept(file) || FileIO.Type.MES.FILE_FILTER.accept(file)) {
                        importBinary(file);
                        return true;
                    } else if (FileIO.Type.XLS_XLSX.FILE_FILTER.accept(file)) {
                        importXLS(file);
                        return true;
                    }
                }
                if (!aszFiles.isEmpty()) {
                    open(aszFiles, Collections.EMPTY_SET);
                } else if (!ascFiles.isEmpty()) {
                    importASC(ascFiles);
                } else if (!csvFiles.isEmpty()) {
                    importCSV(csvFiles);
                }
                updateTitle();
                return true;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return TransferHandler.COPY;
            }

            @Override
            public Transferable createTransferable(JComponent component) {
                int[] rows = TABLE.getSelectedRows();
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = TABLE.convertRowIndexToModel(rows[i]);
                }
                // Sorting puts the dragged signals and their icons in model order, whatever the
                // view sort.
                Arrays.sort(rows);

                final List<Signal> out = new ArrayList<>();
                for (int row : rows) {
                    Signal signal = AXES.SIGNALS.get(row);
                    if (signal != null) {
                        out.add(signal);
                    }
                }
                if (!out.isEmpty()) {
                    // Leaves room for one 20-pixel icon row per signal. Example: 3 signals give a
                    // 70 x 120 image, with icons drawn at y = 5, 25 and 45.
                    BufferedImage image = new BufferedImage(70, 60 + 20 * out.size(), BufferedImage.TYPE_INT_ARGB);
                    Graphics g = image.getGraphics();
                    for (int i = out.size() - 1; i >= 0; i--) {
                        Signal signal = out.get(i);
                        SignalBlock input
                                = new SignalBlock(signal.getTag(), signal.getName());
                        input.paintIcon(component, g, 5, 5 + 20 * i);
                    }
                    g.dispose();
                    setDragImage(image);
                }

                return new Transferable() {
                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{Signal.DATA_FLAVOUR};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return flavor.equals(Signal.DATA_FLAVOUR);
                    }

                    @Override
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        // The same list is returned whatever flavour is asked for.
                        return out;
                    }
                };
            }
        };

        ListSelectionModel selectionModel = TABLE.getSelectionModel();
        selectionModel.addListSelectionListener((ListSelectionEvent e) -> {
            logger.fine(e.toString());
            // Waits for the selection to settle, so highlights and action states update once per
            // completed change.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int[] selectedRows = getSelectedRows();
            boolean hasSelection = selectedRows.length > 0;
            boolean[] highlights = new boolean[AXES.SIGNALS.size()];
            for (int selectedRow : selectedRows) {
                // Highlights are indexed like AXES.SIGNALS, so the selected rows must be model
                // indices within that list.
                highlights[selectedRow] = true;
            }
            AXES.setHighlight(highlights);

            toggleShowAction.setEnabled(hasSelection);
            removeNaNsAction.setEnabled(hasSelection);
            removeAction.setEnabled(hasSelection);
        });
        Action copyAction = TransferHandler.getCopyAction();
        TABLE.getActionMap().put(copyAction.getValue(Action.NAME), copyAction);
        TABLE.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), copyAction.getValue(Action.NAME));

        AXES.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                logger.fine(e.toString());

                // A single click copies the axes highlights into the table selection. A double
                // click resyncs the time spinners.
                switch (e.getClickCount()) {
                    case 1: {
                        int[] h = AXES.getHighlights();
                        TABLE.clearSelection();
                        addSelectedRows(h);
                    }
                    break;
                    case 2: {
                        updateTimeRange();
                    }
                    break;
                }
            }
        });

        SignalTableListener signalTableListener = new SignalTableListener();

        MODEL.addTableModelListener(signalTableListener);
        TABLE.setModel(MODEL);
        TABLE.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                logger.finest(e.toString());
                TrendGUI.this.repaint();
            }
        });

        TABLE.addMouseListener(signalTableListener);
        TABLE.setBackground(Skin.getBackground());
        TABLE.setColumnSelectionAllowed(false);
        TABLE.setDefaultEditor(LineStyle.class, new LineStyle.Editor(TrendGUI.this));
        JTextField textField = new JTextField();
        textField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        TABLE.setDefaultEditor(Skin.TableDouble.class, new DefaultCellEditor(textField));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        TABLE.setDefaultRenderer(Boolean.class, new CheckBoxCellRenderer());
        TABLE.setDefaultRenderer(LineStyle.class, new LineStyle.Renderer());
        TABLE.setDefaultRenderer(Skin.TableDouble.class, renderer);
        TABLE.setDoubleBuffered(true);
        TABLE.setDragEnabled(true);
        TABLE.setFillsViewportHeight(true);
        TABLE.setRowSelectionAllowed(true);
        TABLE.setRowSorter(new SignalTableModel.SignalRowSorter(MODEL));
        TABLE.setTransferHandler(transferHandler);

        TABLE_SCROLL = Skin.makeScrollPane(TABLE);
        TABLE_SCROLL.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                logger.finest(e.toString());
                TABLE.repaint();
                TABLE.getTableHeader().repaint();
            }
        });
        TABLE_SCROLL.setBackground(Skin.getBackground());
        TABLE_SCROLL.setOpaque(true);

        JTableHeader header = TABLE.getTableHeader();

        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    logger.finest(e.toString());
                    // Clicking model column 1 of the header toggles the show-all check box, which
                    // runs showAllAction.
                    switch (TABLE.convertColumnIndexToModel(TABLE.columnAtPoint(e.getPoint()))) {
                        case 1:
                            CHECK_BOX_HEADER.doClick();
                            break;
                    }
                }
            });
            header.setForeground(Skin.foreground);
            header.setReorderingAllowed(false);
        }

        SPLIT_PANE = new JSplitPane(JSplitPane.VERTICAL_SPLIT, AXES, TABLE_SCROLL);

        SPLIT_PANE.setContinuousLayout(false);
        SPLIT_PANE.setDividerLocation(Skin.getScreenSize(0.5).height);
        SPLIT_PANE.setDividerSize(12);
        SPLIT_PANE.setOneTouchExpandable(true);
        SPLIT_PANE.setOpaque(false);
        SPLIT_PANE.setResizeWeight(0.5);

        JPanel contentPane = Skin.makePanel(SPLIT_PANE);

        // The block diagram shortcut is bound at window level. Mapping the same keystroke to
        // "none" on the split pane and the table overrides any default binding they have for it,
        // so the keystroke reaches the window binding.
        if (allowAllActions) {
            KeyStroke keyStroke = (KeyStroke) blockDiagramAction.getValue(Action.ACCELERATOR_KEY);

            ((JComponent) contentPane).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "newBlockDiagram");
            ((JComponent) contentPane).getActionMap().put("newBlockDiagram", blockDiagramAction);
            SPLIT_PANE.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "none");
            TABLE.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "none");
        }
        updateTitle();
        updateViews();

        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                logger.fine("EDT: " + SwingUtilities.isEventDispatchThread());
                exit();
            }
        });
        super.setContentPane(contentPane);
        super.add(makeToolBar(), BorderLayout.PAGE_START);
        super.add(VIEWS_SCROLL, BorderLayout.LINE_START);
        // Closing the window is handled only by exit(), called from the window listener.
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        super.setJMenuBar(makeMenuBar());
        super.setTransferHandler(transferHandler);
        super.pack();
        super.setLocationByPlatform(true);
        // Starts with no signals and with the default visibility, after the frame is packed.
        setData(Collections.EMPTY_LIST, true);
        AXES.requestFocusInWindow();
    }

    /**
     * One check box is reused to paint every Boolean cell. A null value is shown as unchecked.
     */
    private class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

        private CheckBoxCellRenderer() {
            super.setHorizontalAlignment(CENTER);
            super.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            this.setSelected(value != null && (Boolean) value);
            return this;
        }
    }

    /**
     * Always returns the same check box, whatever the cell. Its state comes from showAllAction's
     * selected value.
     */
    private class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {

        private CheckBoxHeaderRenderer(Action action) {
            super(action);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return this;
        }
    }

}

/*
 * Builds the main plotting window for time signals: a vertical split pane with the signal axes on
 * top and a table with one row per signal below, plus menus, a tool bar with time spinners, and a
 * side panel of named views. The static block reads the shared configuration once to fill the
 * views, the groups and the starting directory, and it creates the actions that every window
 * shares. Each constructor wires its own actions and listeners to AXES and MODEL, whose row
 * indices always follow the positions in AXES.SIGNALS. Data arrives through open, the import
 * methods, drag and drop or the signal event listener, and it always ends in setData, which
 * rebuilds axes and table on the event thread while keeping rulers, sort keys and column widths.
 * Settings changes are written into the shared configuration document and mostly stored at once,
 * so later windows start from them.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Axes3D;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.signal.blocks.BlockDiagramGUI;
import com.zenvitix.signal.blocks.BlockLibraryGUI;
import com.zenvitix.signal.blocks.SignalBlock;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import org.apache.commons.net.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main window. Configuration, views, groups and the shared actions are set up once in the static
 * block and shared by every window.
 * <p>
 * Each window shows loaded signals on time axes above a table with one row per signal, and it
 * keeps the two in step through its actions, listeners and drag and drop.
 */
@SuppressWarnings("HardcodedLineSeparator")
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    /**
     * Table header renderer showing a check box bound to an action. The same check box is returned
     * for every cell and the cell value is ignored. The tick state is set from updateVisibility,
     * and clicks go to the action.
     */
    private class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {

        /**
         * Passing the action to JCheckBox binds the box's text, enabled state and tick to
         * showAllAction, so the header box and the Show All menu item share one selected state and
         * a click runs the action.
         */
        private CheckBoxHeaderRenderer(Action action) {
            super(action);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Handing back the same component for every header cell is enough here because only
            // the visibility column installs this renderer, in fixColumnWidths.
            return this;
        }

    }

    /**
     * Show all GUI objects if {@code true}. Enables the extended menu and tool bar items, and
     * binds the block diagram shortcut for the whole window.
     */
    private static boolean allowAllActions = true;
    /**
     * The visual name of the application, shown in the window title and used in log messages.
     */
    public static final String APP_NAME = "Trends";
    /**
     * Date format strings.
     */
    private static final String[] DATE_FORMATS;
    /**
     * The default directory being the entrance point for each open- or store-action. The signal
     * event listener hands it out as the working directory.
     * Shared by all windows and written from more than one place, hence volatile.
     */
    static volatile File lastDir = null;
    /** Extra menus appended to the menu bar. */
    private static Set<JMenu> MENUS;
    /** The <i>New</i> action. */
    public static final AbstractStandardAction NEW_ACTION;
    /** The <i>Options</i> action. */
    public static final Action OPTIONS_ACTION;
    /** User defined actions shown in the Tools menu. */
    private static Set<Action> userActions = new LinkedHashSet<>();
    /**
     * Groups for loading data, keyed by name. A deletion removes the entry whose key is the
     * group's NAME.
     */
    private static final Map<String, Group> GROUPS;
    /**
     * Named views from the configuration, in document order; a LinkedHashMap keeps that order,
     * which updateViews uses to give the first ten views their tool bar buttons and Alt+digit
     * shortcuts. fireViewsChanged replaces the whole content.
     */
    private static final Map<String, View> VIEWS;
    /**
     * The file type used when exporting graphics.
     */
    private static FileIO.Type exportFormat = null;
    /**
     * Logger for debugging and notifications.
     */
    private static final Logger logger;
    /**
     * Created on first use by showOptionsDialog and then reused by every window of this class.
     */
    private static OptionsGUI optionsGUI = null;
    /**
     * Scaled copy made by setLogo, 24 pixels high; addLogo places it in each tool bar.
     */
    private static Image logoImage;
    /**
     * Unscaled image read from the class path in the static block; it stays null when reading
     * fails.
     */
    static final BufferedImage LOGO_IMAGE;
    /**
     * Orders files by their absolute path strings. TreeSets built with it open chosen or dropped
     * files in a stable order and hold each path only once.
     */
    private static final Comparator<File> FILE_COMPARATOR;
    /**
     * Manual limits per signal, keyed by the signal's hash code.
     */
    private static final Map<Integer, double[]> MANUAL_LIMS;
    private static final Map<Integer, LineStyle> MANUAL_STYLES;
    private static final List<String> ARGS = new ArrayList<>();
    /**
     * True while the loaded signals differ from what was last saved as ASZ or NC. It is cleared
     * after a binary or SQL import has loaded fresh data.
     * Written from SwingWorker background threads as well as the event thread, hence volatile.
     */
    private volatile boolean hasChanged;
    /**
     * User abort of data loading tasks. Set by the abort action on the event thread and read by
     * the worker between files and merge rounds; volatile so the new value is visible to other
     * threads that read it.
     */
    private volatile boolean abort;
    /**
     * The plotting canvas.
     */
    public final AxesSignal AXES;
    /**
     * Set by a binary import and reset to null after any ASC import.
     */
    private volatile File lastFile;
    /**
     * The folder that import file choosers start in.
     */
    private volatile File openDir;
    /**
     * Last directory for storing signals. Takes the value lastDir has when this window is
     * constructed.
     */
    private volatile File storeDir = lastDir;
    // ACTIONS
    /** The <i>Duplicate</i> action. */
    private final AbstractStandardAction dupliAction;
    /** The <i>Open ...</i> action. */
    private final AbstractStandardAction openAction;
    /** The <i>Add ...</i> action. */
    private final AbstractStandardAction ADD_ACTION;
    /** The <i>Save</i> action. */
    private final AbstractStandardAction saveAction;
    /** The <i>Save <b>as</b> ...</i> action. */
    private final AbstractStandardAction saveAsAction;
    /** The <i>Close</i> action. */
    private final AbstractStandardAction closeAction;
    /** The <i>Export data</i> action. */
    private final AbstractStandardAction exportDataAction;
    /** The <i>Export graphics</i> action. */
    private final AbstractStandardAction exportGraphAction;
    /**
     * Opens the page setup dialog through FileIO.pageDialog, whose settings Print then uses.
     */
    private final AbstractStandardAction pageSetupAction;
    /** The <i>Print</i> action. */
    private final AbstractStandardAction printAction;
    /** The load group action. */
    private final AbstractStandardAction loadAction;
    /** The new group action. */
    private final AbstractStandardAction newGroupAction;
    /** The <i>Edit</i> action. */
    private final AbstractStandardAction editAction;
    /** The <i>Crop</i> action. */
    private final AbstractStandardAction cropAction;
    /** The <i>Remove NaNs</i> action. */
    private final AbstractStandardAction removeNaNsAction;
    /** The <i>Remove</i> action. */
    private final AbstractStandardAction removeAction;
    /** Moves the divider up. */
    private final AbstractStandardAction DIVIDER_UP_ACTION;
    /** Moves the divider down. */
    private final AbstractStandardAction DIVIDER_DOWN_ACTION;
    /** The <i>Reset</i> action. */
    private final AbstractStandardAction resetAction;
    /** The <i>Select All</i> and <i>Select None</i> actions. */
    private final AbstractStandardAction selectAllAction, selectNoneAction;
    /** The <i>Show All</i> action. */
    private final AbstractStandardAction showAllAction;
    /** Shows or hides annotations. */
    private final AbstractStandardAction showAnnsAction;
    /**
     * Adds annotations where NaN values occur, computed in a background worker; the window is
     * marked changed only when something was added.
     */
    private final AbstractStandardAction addNanAnnsAction;
    /**
     * Deletes NaN annotations on the event thread and marks the window changed only when some were
     * found.
     */
    private final AbstractStandardAction removeNanAnnsAction;
    /** Toggles percentage display. */
    private final AbstractStandardAction percAction;
    /** Toggles the x grid. */
    private final AbstractStandardAction xGridAction;
    /** Toggles the y grid. */
    private final AbstractStandardAction yGridAction;
    /**
     * Inverts the visibility of the selected rows. It is enabled only while the table has a
     * selection, which the selection listener in the constructor keeps up to date.
     */
    private final AbstractStandardAction toggleShowAction;
    /** Toggles dark mode. */
    private final AbstractStandardAction darkModeAction;
    /** Toggles drawing of lines. */
    private final AbstractStandardAction showLinesAction;
    /** Toggles drawing of markers. */
    private final AbstractStandardAction showMarkersAction;
    /**
     * Toggles anti-aliased rendering of the axes and stores the choice in the configuration for
     * later windows.
     */
    private final AbstractStandardAction antiAliasAction;
    /** Opens a directory. */
    private final AbstractStandardAction openDirAction;
    /**
     * Opens the statistics view for the loaded signals; it is enabled together with the other data
     * actions.
     */
    private final AbstractStandardAction statsAction;
    /**
     * Opens a new selection window; it does not depend on the loaded signals.
     */
    private final AbstractStandardAction selectAction;
    /** Opens the block diagram. */
    private final AbstractStandardAction blockDiagramAction;
    // MENUS
    /** The menu of all recent files. */
    private final JMenu RECENT_FILES_MENU;
    /** The menu for selecting the active group. */
    private final JMenu ACTIVE_GROUP_MENU;
    /** The menu for editing a group. */
    private final JMenu EDIT_GROUP_MENU;
    /** The menu for deleting a group. */
    private final JMenu DELETE_GROUP_MENU;
    /** The menu for view switching. */
    private final JMenu VIEWS_MENU;
    // COMPONENTS
    /** The buttons for view switching. */
    private final JToggleButton[] VIEW_BUTTONS;
    /**
     * Contains the last used storage file of every type, reused so repeated stores can skip the
     * chooser.
     */
    private final Map<FileIO.Type, File> STORE_FILES;
    /**
     * Name of the active group, or the empty string for none. It is set in the constructor and by
     * setGroup and serves as the key into GROUPS for Load More, duplicate and the group menus.
     */
    private String selectedGroup;
    /** The button for aborting the current operation. */
    private final JButton abortButton;
    /**
     * Header check box of the visibility column. updateVisibility ticks it only when every signal
     * is visible, and a click on that header runs showAllAction through it.
     */
    private final CheckBoxHeaderRenderer CHECK_BOX_HEADER;
    /** Allows filtering on quantities. */
    private final JList<Signal.Quantity> filterList;
    /** Allows selecting the graphics font size. */
    private final JList<Integer> fontSizeList;
    /**
     * Side panel holding one toggle button per view; updateViews empties and refills it whenever
     * the views change.
     */
    private final JPanel VIEWS_PANEL;
    /**
     * The status panel's own progress bar, made public so other code can report progress in this
     * window.
     */
    public final JProgressBar PROGRESS_BAR;
    /**
     * The status bar. Displays status messages to the user.
     */
    public final StatusPanel STATUS_PANEL;
    /**
     * Scroll pane around the table; it forms the lower half of SPLIT_PANE and is repainted when
     * visibility changes.
     */
    private final JScrollPane TABLE_SCROLL;
    /** The scroll pane containing the Views. */
    private final JScrollPane VIEWS_SCROLL;
    /** The time spinners. */
    private final JSpinner[] TIME_SPINNERS;
    /**
     * Split the GUI between a signal plot and a table with details of the
     * signals plotted.
     */
    private final JSplitPane SPLIT_PANE;
    /**
     * Presents details of plotted signals.
     */
    public final Skin.Table TABLE;
    // MODELS
    private final SignalTableModel MODEL;
    /**
     * Bridge to other windows such as edit dialogs and block diagrams: they read AXES.SIGNALS
     * through it, get lastDir as working directory, and report edits, new signals and busy states
     * back into this window.
     */
    final SignalEvent.Listener SIGNAL_EVENT_LISTENER;
    /**
     * Names of the views currently applied. setActiveViews replaces its content, and setData
     * re-applies it after each data change so new rows get the same view settings.
     */
    private final Set<String> ACTIVE_VIEWS;

    static {
        logger = Logger.getLogger(TrendGUI.class.getName());
        DATE_FORMATS = new String[]{"dd MMM yyyy HH:mm:ss", "dd MMM yyyy HH:mm:ss.SSS", "HH:mm:ss.SSS"};
        MENUS = new LinkedHashSet<>();
        // Comparing absolute path strings makes the order case-sensitive and platform-specific,
        // but it is deterministic for a given set of files.
        FILE_COMPARATOR = (file1, file2) -> file1.getAbsolutePath().compareTo(file2.getAbsolutePath());

        // Load the stored configuration, if any.
        Element config = null;
        // A failure to read the configuration leaves config null, so views, groups and the start
        // directory simply stay empty and the class still finishes initialising.
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            config = confDoc.getDocumentElement();
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure loading configuration.", exception);
        }
        VIEWS = new LinkedHashMap<>();
        if (config != null) {
            // Views are collected from anywhere below the root in the library namespace; a later
            // view with the same name replaces an earlier one in the map but keeps the earlier
            // position.
            NodeList viewList = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "view");
            for (int i = 0; i < viewList.getLength(); i++) {
                View view = new View(viewList.item(i));
                VIEWS.put(view.name, view);
            }
        }
        NEW_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.NEW) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // invokeLater builds the new window on the event thread after the current event
                // has finished, whichever thread fires the action.
                SwingUtilities.invokeLater(() -> new TrendGUI().setVisible(true));
            }
        };
        OPTIONS_ACTION = new AbstractAction("Options") {
            @Override
            public void actionPerformed(ActionEvent event) {
                TrendGUI.showOptionsDialog("");
            }
        };
        // Ctrl+T opens the options dialog from any window whose menu shows this shared action.
        OPTIONS_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
        OPTIONS_ACTION.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
        OPTIONS_ACTION.putValue(Action.SHORT_DESCRIPTION, "Opens the options dialog");
        BufferedImage image = null;
        // The logo is read from the class path. Any failure, including a missing resource or an
        // unreadable image, is logged and leaves LOGO_IMAGE null.
        try (InputStream stream = TrendGUI.class.getClassLoader().getResourceAsStream("img/signal.png")) {
            image = ImageIO.read(stream);
            setLogo(image);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
        }
        LOGO_IMAGE = image;

        // Start in the directory of the most recent file.
        if (config != null) {
            // Only the first recent-files child of the root counts, and only the first file its
            // iterator yields; lastDir becomes that file's parent so file choosers start there.
            NodeList children = config.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if ("recent-files".equals(child.getLocalName())) {
                    Iterator iterator = FileIO.getRecentFiles((Element) child).iterator();
                    if (iterator.hasNext()) {
                        File file = (File) iterator.next();
                        lastDir = file.getParentFile();
                    }
                    break;
                }
            }
        }
        MANUAL_STYLES = new HashMap<>();
        MANUAL_LIMS = new HashMap<>();
        GROUPS = new LinkedHashMap<>();
        if (config != null) {
            // Groups are keyed by their id attribute, in the order getInstances finds them in the
            // configuration.
            GROUPS.putAll(Group.getInstances(config));
        }
        // Sets one margin for all 3D axes: 60 pixels top and bottom, 100 pixels left and right.
        Axes3D.setMargin(new Insets(60, 100, 60, 100));
    }

    /**
     * Builds one window. When the license check fails, it throws IllegalStateException before any
     * component or action is created.
     */
    public TrendGUI() {
        if (!SignalMeta.checkLicense()) {
            throw new IllegalStateException("License not valid, quitting.");
        }

        logger.fine("EDT: " + SwingUtilities.isEventDispatchThread());

        STATUS_PANEL = new StatusPanel();
        PROGRESS_BAR = STATUS_PANEL.getProgressBar();
        STORE_FILES = new HashMap<>();

        // Skin.getScreenSize is read into a local Dimension and then reshaped, so the axes start
        // with a width-to-height ratio of 987 to 610, about 1.618.
        Dimension size = Skin.getScreenSize();
        // Integer arithmetic: for a 1080 pixel high screen the height becomes 1080 * 610 / 987 =
        // 667, and the next line makes the width 667 * 987 / 610 = 1079.
        size.height = size.height * 610 / 987;
        size.width = size.height * 987 / 610;

        AXES = new AxesSignal(size);

        // Only status updates matter here: each one refreshes the time spinners and the limit
        // columns through updateTimeRange, so the table follows changes made on the axes.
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

        // Defaults used when the configuration lacks an attribute or cannot be read.
        boolean showAnnotations = true, showLines = false, showMarkers = false, antiAliasing = false;
        int fontSize = 12;

        openDir = lastDir;

        // Attributes are read in order; an exception part way, such as a non-numeric font-size,
        // jumps to the catch and leaves every later attribute at its default, for example openDir
        // stays lastDir.
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();
            showAnnotations = config.hasAttributeNS(null, "show-annotations") ? config.getAttributeNS(null, "show-annotations").equals("true") : showAnnotations;
            antiAliasing = config.hasAttributeNS(null,
                    "anti-aliasing") ? config.getAttributeNS(null, "anti-aliasing").equals("true") : antiAliasing;
            fontSize = config.hasAttributeNS(null, "font-size") ? Integer.parseInt(config.getAttributeNS(null, "font-size")) : fontSize;
            openDir = config.hasAttributeNS(null, "last-open-dir") ? new File(config.getAttributeNS(null, "last-open-dir")) : openDir;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure loading configuration at " + APP_NAME + " construction.", ex);
        }

        Skin.setFontSize(fontSize);
        // Fixed font size choices. When the stored size is not among them, setSelectedValue ends
        // with nothing selected.
        fontSizeList = new JList<>(new Integer[]{8, 9, 10, 11, 12, 14, 16, 18, 21, 24});
        fontSizeList.setBackground(Skin.transparent);
        fontSizeList.setOpaque(false);
        fontSizeList.setSelectedValue(fontSize, false);
        fontSizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting a size applies it to the skin and the axes and stores it in the configuration
        // via setFontSize.
        fontSizeList.addListSelectionListener((ListSelectionEvent e) -> {
            setFontSize(((JList<Integer>) e.getSource()).getSelectedValue());
        });

        // The listener hands this window's live data to other windows and applies what they send
        // back: edits update rows in place and new signals are merged through addData.
        SIGNAL_EVENT_LISTENER = new SignalEvent.Listener() {
            @Override
            public void busy() {
                STATUS_PANEL.setIndeterminate(true);
            }

            @Override
            public void fireIssue(Throwable issue) {
                logger.log(Level.SEVERE, issue.getLocalizedMessage(), issue);
            }

            // Hands out the shared lastDir, not this window's openDir, so tools started from here
            // open where any window last loaded or stored.
            @Override
            public File getDirectory() {
                return lastDir;
            }

            @Override
            public List<Signal> getSignals() {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Getting signals: " + AXES.SIGNALS.size());

                // Returns the live list held by the axes, not a copy, so callers read and share
                // the very signals this window plots.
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

            @Override
            public void setChanged(boolean changed) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Setting changed: " + changed);

                // Only true is acted on; passing false never clears hasChanged, which only stores
                // and fresh imports do.
                if (changed) {
                    hasChanged = true;
                    updateTitle();
                }
            }

            @Override
            public void showWindow(boolean show) {
                TrendGUI.this.setVisible(show);
            }

            @Override
            public void signalEdited(SignalEvent event) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Signal edited with hash code: " + event.hashCode());

                // Two kinds of source are handled: an EditGUI, whose signal's tag, name and unit
                // are copied into the matching table row, and a Signal, which replaces the first
                // loaded signal it can be merged with.
                Object source = event.getSource();
                if (source instanceof EditGUI) {
                    Signal signal = ((EditGUI) source).getSignal();
                    // The row is the first model index whose signal has the event's hash code.
                    // Without a match the method returns early, so nothing is updated and the
                    // window is not marked changed.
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
                    // Columns 3 and 4 hold tag and name. Writing them through MODEL fires
                    // tableChanged, which copies the values back into the signal in AXES.SIGNALS.
                    MODEL.setValueAt(signal.getTag(), row, 3);
                    MODEL.setValueAt(signal.getName(), row, 4);
                    // The unit column index comes from the model, since ruler and limit columns
                    // shift the later columns.
                    MODEL.setValueAt(signal.getUnit(), row, MODEL.unit);
                } else if (source instanceof Signal) {
                    Signal signal = (Signal) source;
                    for (int i = 0; i < AXES.SIGNALS.size(); i++) {
                        // A mergeable match replaces only the first such signal; no other row is
                        // touched and the table text is left as it was.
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

            @Override
            public void signalsUpdated(Collection<Signal> signals) {
                logger.logp(Level.FINE, TrendGUI.class.getName(),
                        new Object() {
                }.getClass().getEnclosingMethod().getName(), "Signals updated: " + signals.size());

                List<Signal> list = new ArrayList<>();

                // Each incoming signal replaces the first loaded signal it can be merged with,
                // updating that row's unit and the value labels; the label lets a replaced signal
                // skip straight to the next incoming one so it is never also appended.
                bloop:
                for (Signal signal : signals) {
                    for (int i = 0; i < AXES.SIGNALS.size(); i++) {
                        if (AXES.SIGNALS.get(i).isMergeable(signal)) {
                            AXES.SIGNALS.set(i, signal);
                            MODEL.setValueAt(signal.getUnit(), i, MODEL.unit);
                            updateValues();
                            AXES.updateValueLabel();
                            continue bloop;
                        }
                    }
                    // Signals without a mergeable partner are collected and appended together
                    // below.
                    list.add(signal);
                }
                // addData returns at once for an empty list, so an update that only replaced
                // signals adds no rows.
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
                // The listener overrides nothing, so after clearing there is no follow-up;
                // clearing may first ask whether to store changes.
                clear(new TaskListener() {
                });
            }
        };
        saveAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Saves as ASZ with double precision and the newest version offered by the save
                // dialog. store only shows a chooser when no ASZ target is remembered or that file
                // no longer exists.
                store(FileIO.Type.ASZ, false, false, false, Signal.Precision.DOUBLE, "22.12", new TaskListener() {
                });
            }
        };
        saveAsAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE_AS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Always shows the options dialog and then the file chooser; the options start at
                // all signals, the complete time range and double precision.
                showStoreDialog(FileIO.Type.ASZ, true, false, false, Signal.Precision.DOUBLE);
            }
        };
        // Does nothing itself; it only names and enables the Export submenu, whose entries store
        // CSV, MAT and spreadsheet files.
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
                // Without an active group there are no directories to search, so only a status
                // message is shown.
                if (selectedGroup.isEmpty()) {
                    STATUS_PANEL.setString("Select a group to load more data");
                    return;
                }
                Group group = GROUPS.get(selectedGroup);
                if (group == null) {
                    STATUS_PANEL.setString("Unknown group: " + selectedGroup);
                    return;
                }
                // timeRanges[0] is the part of the axes window before the range all loaded signals
                // share, timeRanges[1] the part after it; either stays null when there is no gap.
                // Example: axes 0..100 and common range 20..80 give 0..20 and 80..100.
                long[] axesLims = AXES.getTimeLimits(), timeRanges[];
                timeRanges = new long[2][];
                try {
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
                // A LinkedHashSet drops files found twice, through both ranges or several
                // directories, and keeps the order in which they were found.
                Set<File> files = new LinkedHashSet<>();
                for (long[] timeRange : timeRanges) {
                    if (timeRange != null) {
                        for (Path dir : group.DIRS) {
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
                    // The third argument adds the files to the current signals instead of
                    // replacing them; the empty set means no signal is skipped.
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
                // Divider Up goes back to the previous position when that lies above the current
                // one, otherwise to 1, the top. Example: last 200 and now 450 moves to 200;
                // pressing again sees last 450 and now 200 and moves to 1.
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
                // Mirror of Divider Up: back to the previous position when that lies lower,
                // otherwise down to the bottom.
                int prevLocation = SPLIT_PANE.getLastDividerLocation();
                int location = SPLIT_PANE.getDividerLocation();
                // The lowest position is the split pane height minus the divider size, so the
                // divider stays fully visible. Example: height 800 and divider 12 give 788.
                int maxLocation = SPLIT_PANE.getHeight() - SPLIT_PANE.getDividerSize();
                logger.fine(String.format("Divider location: %d (previous location: %d)", location, prevLocation));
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
                // Resets the axes to the signals' own time range, then shows the new limits in the
                // spinners and table.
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
                // By the time this runs the check box or menu item has already flipped
                // SELECTED_KEY, so it holds the new state.
                boolean checked = (boolean) showAllAction.getValue(Action.SELECTED_KEY);
                // The same state becomes the default visibility for signals that are added later
                // through addData.
                SignalTableModel.setDefaultVisibility(checked);

                // Every row gets the same visibility, one entry per loaded signal.
                boolean[] show = new boolean[AXES.SIGNALS.size()];
                Arrays.fill(show, checked);
                MODEL.setVisibility(show);
                updateTimeRange();
            }
        };
        // The header check box shares this action, so a header click, the menu item and Alt+S all
        // flip the same state.
        CHECK_BOX_HEADER = new CheckBoxHeaderRenderer(showAllAction);
        toggleShowAction = new AbstractStandardAction("Toggle Visibility", KeyEvent.VK_V,
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK),
                "Inverts the visibility of selected signals") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only selected rows are inverted; the others keep their current visibility.
                // getSelectedRows gives model indices, which are the positions in the visibility
                // array.
                boolean[] show = AXES.getVisibility();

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
                // The new state is read from the source button, so the action expects to be fired
                // by a toggle button or check box menu item.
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
                // The wait cursor covers the background search; done() resets it whether or not
                // annotations were added.
                TrendGUI.this.setCursor(Skin.WAIT_CURSOR);
                // Annotation.addNanAnnotations runs off the event thread; done() runs on it again
                // and reads the result with get().
                new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        return Annotation.addNanAnnotations(AXES.SIGNALS);
                    }

                    @Override
                    protected void done() {
                        try {
                            // The flag is set and the axes are repainted only when annotations
                            // were added.
                            if (get()) {
                                hasChanged = true;
                                AXES.repaint(AXES.box);
                                updateTitle();
                            } else {
                                STATUS_PANEL.setString("No annotations added; no (new) NaNs found");
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                        }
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
                // Runs on the event thread; the window is marked changed only when at least one
                // annotation was deleted.
                if (Annotation.removeNanAnnotations(AXES.SIGNALS)) {
                    hasChanged = true;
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
                // Reads the new toggle state from the source button and applies it through
                // setPercentageScale, which also keeps the action's selected state in step.
                boolean isPerc = ((AbstractButton) e.getSource()).isSelected();
                setPercentageScale(isPerc);
            }
        };
        xGridAction = new AbstractStandardAction("X Grid", KeyEvent.VK_X, KeyStroke.getKeyStroke(KeyEvent.VK_X,
                KeyEvent.ALT_DOWN_MASK), "Shows or hides time-axis grid") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getState of the menu check box gives the new grid state; the axes are repainted
                // at once.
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
                // Switches the table between editable and read-only for legends, tags and
                // descriptions.
                boolean edit = ((AbstractButton) e.getSource()).isSelected();
                MODEL.setEditable(edit);
            }
        };
        cropAction = new AbstractStandardAction("Crop Signals", KeyEvent.VK_C, null,
                "Crops all signals to visible time range") {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.fine("Cropping.");
                // Replaces each signal by its part inside the current axes time limits and keeps
                // each row's visibility. When the cropped list has another length than the
                // visibility array, setData uses the first visibility value for every signal.
                setData(Signal.getSubRange(AXES.SIGNALS, AXES.getTimeLimits()), AXES.getVisibility());
                hasChanged = true;
                updateTitle();
            }
        };
        removeNaNsAction = new AbstractStandardAction(AbstractStandardAction.Type.DISCARD) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The status bar spins until done() has put the reduced signals in place.
                STATUS_PANEL.setIndeterminate(true);

                // vis is filled in the worker and read in done(), so it carries the visibility of
                // exactly the signals that survive.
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
                            // getSelectedRows returns sorted model indices, which binarySearch
                            // needs. Signals not selected pass through unchanged.
                            if (Arrays.binarySearch(indices, i) >= 0) {
                                Signal newSignal = DSP.discardNaN(signal);
                                // A signal that changed marks the window changed; a null result
                                // counts as changed as well, since equals with null is false.
                                hasChanged |= !signal.equals(newSignal);
                                // A null result means too few samples remained. The signal and its
                                // visibility entry are both dropped, so the two lists stay the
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
                        // Turns the collected Boolean list into the primitive array setData takes.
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
                // Deletes the selected signals and keeps the visibility of the others, then
                // rebuilds axes and table through setData.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        logger.fine("Removing signals.");

                        // The cursor is set here and reset after setData, so it covers the whole
                        // removal.
                        TrendGUI.this.setCursor(Skin.WAIT_CURSOR);

                        int[] rows = getSelectedRows();
                        List<Signal> newSignals = new ArrayList<>(AXES.SIGNALS);
                        Iterator<Signal> it = newSignals.iterator();
                        // Rows are sorted model indices, so walking the list with index i and
                        // binarySearch removes exactly the selected signals. Example: 5 signals
                        // with rows {1, 3} leave a visibility array of 3 taken from entries 0, 2
                        // and 4.
                        boolean[] visibility = AXES.getVisibility(),
                                newVisibility = new boolean[visibility.length - rows.length];
                        int i = -1, j = 0;
                        while (it.hasNext()) {
                            it.next();
                            i++;
                            // j counts only the kept signals, so newVisibility is filled without
                            // gaps.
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
        // The stored default for lines is false; further down the selected state is set again from
        // the axes' own line state.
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
                    // Does nothing while no open directory is known.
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

        // The block diagram action gets this window's listener, so diagrams can read AXES.SIGNALS
        // and push results back through signalsUpdated.
        Set<SignalEvent.Listener> listeners = new HashSet<>();

        listeners.add(SIGNAL_EVENT_LISTENER);

        blockDiagramAction = BlockDiagramGUI.getNewAction(listeners);

        AbstractStandardAction abortAction = new AbstractStandardAction(AbstractStandardAction.Type.CANCEL) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only raises the flag; open's worker checks it before each file and each merge
                // round, and open's done() lowers it again.
                abort = true;
            }
        };
        abortAction.putValue(Action.NAME, "Abort");
        abortAction.putValue(Action.SHORT_DESCRIPTION, "Abort current process");
        abortButton = abortAction.makeButton();
        // Must run after every action and abortButton exist, since it sets their names, keys,
        // tooltips and enabled states.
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
        // Ten buttons are made up front and hidden; updateViews shows one for each of at most the
        // first ten views, and makeMenuBar places them in the menu bar.
        VIEW_BUTTONS = new JToggleButton[10];
        for (int i = 0; i < VIEW_BUTTONS.length; i++) {
            VIEW_BUTTONS[i] = new JToggleButton();
            VIEW_BUTTONS[i].setMinimumSize(new Dimension(20, 20));
            VIEW_BUTTONS[i].setVisible(false);
        }

        // VIEWS
        VIEWS_PANEL = new JPanel();
        VIEWS_PANEL.setOpaque(false);
        // Views are stacked top to bottom, one toggle button per view.
        VIEWS_PANEL.setLayout(new BoxLayout(VIEWS_PANEL, BoxLayout.PAGE_AXIS));
        Border border = Skin.getBorder("Views");
        Insets insets = border.getBorderInsets(null);
        insets.right = insets.bottom = 0;
        VIEWS_SCROLL = new JScrollPane(VIEWS_PANEL);
        VIEWS_SCROLL.getViewport().setOpaque(false);
        VIEWS_SCROLL.setBorder(border);
        VIEWS_SCROLL.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        VIEWS_SCROLL.setViewportBorder(null);
        // The views panel starts hidden; the View menu's Views Panel item, bound to F3, shows it.
        VIEWS_SCROLL.setVisible(false);

        // TABLE
        TABLE = Skin.makeTable(true);
        // The model receives the table and is installed on it later, after its listener has been
        // attached.
        MODEL = new SignalTableModel(TABLE);
        filterList = new JList<>();
        filterList.setBackground(Skin.transparent);
        filterList.setOpaque(false);
        filterList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A signal becomes visible when its quantity is among the selected quantities; with
        // nothing selected every signal is hidden.
        filterList.addListSelectionListener((ListSelectionEvent e) -> {
            logger.fine(e.toString());

            boolean[] show = new boolean[AXES.SIGNALS.size()];
            List<Signal.Quantity> selectedValuesList = filterList.getSelectedValuesList();
            for (Signal.Quantity quantity : selectedValuesList) {
                int index = 0;
                for (Signal signal : AXES.SIGNALS) {
                    // The |= keeps a signal visible once any selected quantity matches it.
                    show[index++] |= signal.getQuantity().equals(quantity);
                }
            }
            MODEL.setVisibility(show);
            updateTimeRange();
        });

        // Both spinners show dates; their formats switch between absolute and relative time in
        // setData.
        TIME_SPINNERS = new JSpinner[]{Skin.getDateSpinner(), Skin.getDateSpinner()};
        final SpinnerDateModel[] spinnerModels = new SpinnerDateModel[]{
            (SpinnerDateModel) TIME_SPINNERS[0].getModel(),
            (SpinnerDateModel) TIME_SPINNERS[1].getModel()};
        TIME_SPINNERS[0].addChangeListener((ChangeEvent e) -> {
            logger.logp(Level.FINER, TrendGUI.class.getName(), "", "Spinning start time: " + e);
            long[] currentLimits = AXES.getTimeLimits();
            long[] newLimits = new long[]{spinnerModels[0].getDate().getTime(), spinnerModels[1].getDate().getTime()};

            // Changes that equal the current start are ignored. This also stops the echo when
            // updateTimeRange writes the axes' own limits back into the spinners.
            if (newLimits[0] == currentLimits[0]) {
                return;
            }
            // Keeps the window at least 10 milliseconds wide: a start within 10 of the current end
            // pushes the end to start + 10. Example: end 1000 and new start 995 give end 1005.
            if (currentLimits[1] - newLimits[0] < 10) {
                newLimits[1] = newLimits[0] + 10;
                // Writing the end spinner's model fires the end listener as well before this
                // listener applies the pair.
                TIME_SPINNERS[1].getModel().setValue(new Date(newLimits[1]));
            }
            setLimits(newLimits);
        });
        // Registered on the model, not the spinner. It mirrors the start listener: an end within
        // 10 of the current start pulls the start down to end - 10. Example: start 1000 and new
        // end 1004 give start 994.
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

            // Set before the configuration is read, so selectedGroup is never null even when
            // reading fails.
            selectedGroup = "";
            // Only the selected attribute of the first groups element is used here; the groups
            // themselves were read in the static block.
            NodeList groupsNodes = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "groups");

            // Only the first groups element is used.
            if (groupsNodes.getLength() > 0) {
                Element groups = (Element) groupsNodes.item(0);
                if (groups.hasAttributeNS(null, "selected")) {
                    String groupID = groups.getAttributeNS(null, "selected");
                    // An id not in GROUPS gives null, which setGroup treats as no active group.
                    // setGroup also rewrites the stored groups element.
                    setGroup(GROUPS.get(groupID));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure loading groups configuration at " + APP_NAME + " construction.", ex);
        }

        AXES.setFont(Skin.getFont());
        AXES.setShowAnnotations(showAnnotations);
        AXES.setShowMarkers(showMarkers);
        AXES.setAntiAliasing(antiAliasing);
        // Each drag on the axes refreshes the time spinners and limit columns from the axes'
        // current limits.
        AXES.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                updateTimeRange();
            }
        });

        // The menu check boxes start from the axes' own grid and line state rather than from the
        // configuration.
        xGridAction.putValue(Action.SELECTED_KEY, AXES.grid.X);
        yGridAction.putValue(Action.SELECTED_KEY, AXES.grid.Y);
        showLinesAction.putValue(Action.SELECTED_KEY, AXES.getShowLines());

        // TABLE
        final TransferHandler transferHandler = new TransferHandler() {

            // One transfer handler serves both the table and the frame: it accepts dropped or
            // pasted file lists, newline-separated file names and signal lists, and it exports
            // selected rows as text and as signals. fileSet holds the files of the current import,
            // sorted by absolute path.
            private Set<File> fileSet = new TreeSet<>(FILE_COMPARATOR);

            @Override
            public boolean canImport(TransferSupport support) {
                // Three flavours count: file lists, plain text and this library's signal flavour.
                boolean isSupported = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || support.isDataFlavorSupported(DataFlavor.stringFlavor)
                        || support.isDataFlavorSupported(Signal.DATA_FLAVOUR);

                if (isSupported) {
                    // A paste carries no drop actions and is accepted as is.
                    if (!support.isDrop()) {
                        return true;
                    }
                    // A drop is accepted only when the source offers COPY, and the drop action is
                    // set to COPY, the only action getSourceActions offers too.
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
                // Only COPY from the JTable is handled; other actions or components put nothing on
                // the clipboard.
                switch (action) {
                    case TransferHandler.COPY:
                        if (comp instanceof JTable) {
                            // With no row selected the clipboard is left as it was.
                            int[] rows = TABLE.getSelectedRows();
                            if (rows.length < 1) {
                                return;
                            }
                            // View rows are converted to model rows because the table may be
                            // sorted.
                            for (int i = 0; i < rows.length; i++) {
                                rows[i] = TABLE.convertRowIndexToModel(rows[i]);
                            }
                            final String outString;
                            // A single selected cell copies just that cell's text; otherwise each
                            // selected row becomes one CSV line from the model, ending in a
                            // newline.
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
                            // The same rows are also offered as signal objects, so pasting into
                            // another window of this class adds the signals themselves.
                            final List<Signal> outSignals = new ArrayList<>(rows.length);
                            for (final int row : rows) {
                                Signal signal = AXES.SIGNALS.get(row);
                                if (signal != null) {
                                    outSignals.add(signal);
                                }
                            }
                            // The second argument is the clipboard owner; null means nothing is
                            // told when other contents replace these.
                            clipboard.setContents(new Transferable() {

                                @Override
                                public Object getTransferData(DataFlavor flavor)
                                        throws UnsupportedFlavorException, IOException {
                                    if (DataFlavor.stringFlavor.equals(flavor)) {
                                        return outString;
                                    } else if (Signal.DATA_FLAVOUR.equals(flavor)) {
                                        return outSignals;
                                    }
                                    // Any other flavour yields null instead of an
                                    // UnsupportedFlavorException.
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

            // Fills fileSet from the transfer and reports whether there is something to import.
            // File lists come first, then text with one file name per line; a signal list returns
            // true at once without touching fileSet, since importData reads it itself.
            private boolean getFiles(TransferHandler.TransferSupport support) {
                Transferable transferable = support.getTransferable();
                final List<File> files;

                try {
                    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        files = new ArrayList<>();
                        String filenames = (String) transferable.getTransferData(DataFlavor.stringFlavor);

                        // Each line becomes a File. A trailing newline adds no entry because split
                        // drops trailing empty strings.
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
                // fileSet is replaced, not extended, so files from an earlier drop never come
                // back.
                fileSet.clear();
                fileSet.addAll(files);
                return !fileSet.isEmpty();
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                // Rejects unsupported flavours and empty file lists before anything is loaded.
                if (!canImport(support) || !getFiles(support)) {
                    return false;
                }
                // Signal lists take precedence over files and are merged into the current data
                // through addData.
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
                    // An empty signal list counts as a failed import.
                    if (list.isEmpty()) {
                        return false;
                    }
                    addData(list);
                    return true;
                }

                List<File> ascFiles = new ArrayList<>();
                List<File> aszFiles = new ArrayList<>();
                List<File> csvFiles = new ArrayList<>();

                // Files are sorted into three batches by extension filter. A binary or spreadsheet
                // file starts its own import at once and ends the method, so files after it in
                // path order are not read.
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
                // Only one batch is loaded, in this order of preference: the native formats, then
                // ASC, then CSV.
                if (!aszFiles.isEmpty()) {
                    // open without an add flag adds to the signals already shown and replaces
                    // nothing when the window is empty.
                    open(aszFiles, Collections.EMPTY_SET);
                } else if (!ascFiles.isEmpty()) {
                    importASC(ascFiles);
                } else if (!csvFiles.isEmpty()) {
                    importCSV(csvFiles);
                }
                // The title is refreshed at once; the loaders refresh it again when they finish.
                updateTitle();
                return true;
            }

            @Override
            public int getSourceActions(JComponent c) {
                // Only COPY is offered, matching what canImport accepts from other components.
                return TransferHandler.COPY;
            }

            @Override
            public Transferable createTransferable(JComponent component) {
                // Dragged rows are model rows in ascending order, the same order as the copy on
                // the clipboard.
                int[] rows = TABLE.getSelectedRows();
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = TABLE.convertRowIndexToModel(rows[i]);
                }
                Arrays.sort(rows);

                final List<Signal> out = new ArrayList<>();
                for (int row : rows) {
                    Signal signal = AXES.SIGNALS.get(row);
                    if (signal != null) {
                        out.add(signal);
                    }
                }
                if (!out.isEmpty()) {
                    // The drag image stacks one signal block per dragged signal, 20 pixels apart,
                    // in a 70 pixel wide image of height 60 + 20 per signal. Example: 3 signals
                    // give a 70 by 120 image with blocks at y 5, 25 and 45.
                    BufferedImage image = new BufferedImage(70, 60 + 20 * out.size(), BufferedImage.TYPE_INT_ARGB);
                    Graphics g = image.getGraphics();
                    // Blocks are painted from the last to the first; their positions depend only
                    // on i, so the order only decides which block is painted over which.
                    for (int i = out.size() - 1; i >= 0; i--) {
                        Signal signal = out.get(i);
                        SignalBlock input
                                = new SignalBlock(signal.getTag(), signal.getName());
                        input.paintIcon(component, g, 5, 5 + 20 * i);
                    }
                    g.dispose();
                    setDragImage(image);
                }

                // The transferable offers only the signal flavour.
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
                        // Returns the list for any requested flavour; callers check
                        // isDataFlavorSupported first.
                        return out;
                    }
                };
            }
        };

        ListSelectionModel selectionModel = TABLE.getSelectionModel();
        selectionModel.addListSelectionListener((ListSelectionEvent e) -> {
            logger.fine(e.toString());
            // Events while the selection is still changing are skipped, so highlights are set once
            // per finished selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int[] selectedRows = getSelectedRows();
            boolean hasSelection = selectedRows.length > 0;
            // Highlights are indexed by model row, matching AXES.SIGNALS; unselected rows are
            // false.
            boolean[] highlights = new boolean[AXES.SIGNALS.size()];
            for (int selectedRow : selectedRows) {
                highlights[selectedRow] = true;
            }
            AXES.setHighlight(highlights);

            // The three row actions are enabled only while something is selected.
            toggleShowAction.setEnabled(hasSelection);
            removeNaNsAction.setEnabled(hasSelection);
            removeAction.setEnabled(hasSelection);
        });
        // Binds Ctrl+C on the table to the standard copy action, which calls exportToClipboard
        // above.
        Action copyAction = TransferHandler.getCopyAction();
        TABLE.getActionMap().put(copyAction.getValue(Action.NAME), copyAction);
        TABLE.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), copyAction.getValue(Action.NAME));

        AXES.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                logger.fine(e.toString());

                // A single click selects in the table the rows of the signals the axes now
                // highlight; a double click refreshes the time range display.
                switch (e.getClickCount()) {
                    case 1: {
                        // getHighlights gives model rows, which addSelectedRows converts to view
                        // rows.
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

        // One listener serves both model changes and table clicks; it is added to the model before
        // the model is installed on the table.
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
        // Line styles are edited in a dialog owned by this window; limit cells use a centred text
        // field with a black border.
        TABLE.setDefaultEditor(LineStyle.class, new LineStyle.Editor(TrendGUI.this));
        JTextField textField = new JTextField();
        textField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        textField.setHorizontalAlignment(SwingConstants.CENTER);
        TABLE.setDefaultEditor(Skin.TableDouble.class, new DefaultCellEditor(textField));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        // Boolean cells, such as the visibility column, are drawn by the check box renderer
        // defined at the end of this class.
        TABLE.setDefaultRenderer(Boolean.class, new CheckBoxCellRenderer());
        TABLE.setDefaultRenderer(LineStyle.class, new LineStyle.Renderer());
        TABLE.setDefaultRenderer(Skin.TableDouble.class, renderer);
        TABLE.setDoubleBuffered(true);
        TABLE.setDragEnabled(true);
        TABLE.setFillsViewportHeight(true);
        TABLE.setRowSelectionAllowed(true);
        // The row sorter lets the table be sorted; every row index from the table is converted to
        // a model index before it reaches AXES.
        TABLE.setRowSorter(new SignalTableModel.SignalRowSorter(MODEL));
        TABLE.setTransferHandler(transferHandler);

        TABLE_SCROLL = Skin.makeScrollPane(TABLE);
        // Resizing the scroll pane repaints table and header so their cells follow the new size.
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

        // The header is checked for null because a table without one has nowhere to click.
        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    logger.finest(e.toString());
                    // A click on the header of model column 1, the visibility column, clicks the
                    // header check box, which runs showAllAction.
                    switch (TABLE.convertColumnIndexToModel(TABLE.columnAtPoint(e.getPoint()))) {
                        case 1:
                            CHECK_BOX_HEADER.doClick();
                            break;
                    }
                }
            });
            header.setForeground(Skin.foreground);
            // Columns cannot be reordered, so view and model column indices stay the same; the
            // header click above and the width copy in duplicate go by index.
            header.setReorderingAllowed(false);
        }

        SPLIT_PANE = new JSplitPane(JSplitPane.VERTICAL_SPLIT, AXES, TABLE_SCROLL);

        SPLIT_PANE.setContinuousLayout(false);
        // The divider starts at half the screen height; resize weight 0.5 shares later size
        // changes equally between axes and table.
        SPLIT_PANE.setDividerLocation(Skin.getScreenSize(0.5).height);
        SPLIT_PANE.setDividerSize(12);
        SPLIT_PANE.setOneTouchExpandable(true);
        SPLIT_PANE.setOpaque(false);
        SPLIT_PANE.setResizeWeight(0.5);

        JPanel contentPane = Skin.makePanel(SPLIT_PANE);

        // With all actions allowed, the block diagram accelerator is bound for the whole window.
        if (allowAllActions) {
            KeyStroke keyStroke = (KeyStroke) blockDiagramAction.getValue(Action.ACCELERATOR_KEY);

            ((JComponent) contentPane).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "newBlockDiagram");
            ((JComponent) contentPane).getActionMap().put("newBlockDiagram", blockDiagramAction);
            // Mapping the key to "none" on the split pane and table masks any binding of theirs
            // for that key, so it falls through to the window-wide binding.
            SPLIT_PANE.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "none");
            TABLE.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "none");
        }
        updateTitle();
        updateViews();

        // Closing the window runs exit, which may ask to store changes first; DO_NOTHING_ON_CLOSE
        // below keeps Swing from closing it on its own.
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
        // The window is hidden and disposed only by exit, after clearing has completed.
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        super.setJMenuBar(makeMenuBar());
        super.setTransferHandler(transferHandler);
        super.pack();
        super.setLocationByPlatform(true);
        // Runs last, once every component exists, since clearing touches the axes, model, scroll
        // pane and actions; it leaves the data actions disabled.
        setData(Collections.EMPTY_LIST, true);
        AXES.requestFocusInWindow();
    }

    /**
     * Constructor, {@code signals} are loaded in a new window.
     *
     * @param signals data to be loaded in new window
     */
    public TrendGUI(List<Signal> signals) {
        this();
        // setData without a visibility argument makes every signal visible.
        setData(signals);
        // The Quantity Filter lists the quantities of these signals, as after opening a file.
        final DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<>();
        // The filter list shows each quantity among these signals once, in enum order.
        getQuantities().forEach(quantity -> listModel.addElement(quantity));
        filterList.setModel(listModel);
    }

    /**
     * Adds actions offered by all frames of this class.
     *
     * @param actions actions to add
     */
    public static void addActions(Set<Action> actions) {
        // Windows read this set while building their menu bar, so only windows created afterwards
        // show newly added actions.
        userActions.addAll(actions);
    }

    /**
     * Adds signals to the current data, merging them with the existing signals.
     */
    public void addData(List<Signal> signals) {
        // Null or empty input changes nothing, not even the title.
        if (signals == null || signals.isEmpty()) {
            return;
        }
        // Old and new signals go through one merge, so an incoming signal may combine with a
        // loaded one and the result can be shorter than the two lists together.
        List<Signal> newSignals = new ArrayList<>(AXES.SIGNALS);
        newSignals.addAll(signals);
        newSignals = Signal.merge(newSignals);

        // Existing rows keep their visibility by position; rows after the old count take the
        // default visibility. Example: 3 loaded signals and 2 new ones with default false give
        // [v0, v1, v2, false, false].
        boolean[] visibility = Arrays.copyOf(AXES.getVisibility(), newSignals.size());
        Arrays.fill(visibility, AXES.SIGNALS.size(), newSignals.size(), SignalTableModel.getDefaultVisibility());

        // The selection is read before setData rebuilds the model, which clears it, and is
        // restored afterwards by model row.
        int[] selectedRows = getSelectedRows();

        setData(newSignals, visibility);

        addSelectedRows(selectedRows);

        updateTitle();
    }

    /**
     * Adds the logo to a toolbar.
     */
    public static void addLogo(final JToolBar toolBar) {
        // The logo sits between two 6 pixel gaps at the end of the tool bar.
        toolBar.addSeparator(new Dimension(6, 0));
        toolBar.add(new JLabel(new ImageIcon(logoImage)));
        toolBar.addSeparator(new Dimension(6, 0));
    }

    /**
     * Add a menu to the default menu list for all frames of this class.
     * @param menu menu to add
     */
    public static void addMenu(JMenu menu) {
        // Menus are appended after Tools in the menu bars of windows built afterwards; open
        // windows keep their menus.
        MENUS.add(menu);
    }

    /**
     * Selects rows.
     *
     * @param rows array of rows to select
     */
    private void addSelectedRows(int[] rows) {
        // Rows are model indices; each is converted to the current sorted view position before
        // being added to the selection, and the existing selection is kept.
        for (int row : rows) {
            row = TABLE.convertRowIndexToView(row);
            TABLE.addRowSelectionInterval(row, row);
        }
    }

    /**
     * Adds a bitmap and a table with the values of the visible signals.
     *
     * @param doc document to be modified
     * @param size size of the bitmap with graph
     * @param fontSize font size
     * @param caption caption to be used
     * @return modified document
     */
    public Document addToReport(
            final Document doc, Dimension size, final float fontSize, final String caption) {

        // Root node
        Element report = doc.getDocumentElement();

        // Always true, so the unit column is always written.
        final boolean showUnit = true;

        // Get bitmap in PNG format and store in bytearray
        BufferedImage image = AXES.makeImage(FileIO.Type.PNG, size, fontSize);

        // The image is encoded as PNG in memory; on a write failure the error is shown and the
        // document is returned unchanged.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", stream);
            stream.flush();
            stream.close();
        } catch (IOException ex) {
            STATUS_PANEL.publish(ex);
            return doc;
        }

        // Bitmap to String using BASE64 encoding
        String base64 = Base64.encodeBase64String(stream.toByteArray(), false);

        // Bitmap figure in table
        final Element figure = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "figure");
        // The figure element holds the PNG as Base64 text and, appended further down, the value
        // table.
        figure.setAttributeNS(null, "caption", caption);
        final Element png = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "png");
        png.setTextContent(base64);
        figure.appendChild(png);
        report.appendChild(figure);

        // Table head and table body
        List<Integer> colWidths = new ArrayList<>();
        // The table head has legend, tag and description, one column per ruler and the unit
        // column. colWidths holds one width per column, starting at the header text length and
        // growing to the longest tag and name.
        final Element table = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "table");
        final Element thead = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "thead");
        final Element tbody = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "tbody");

        // Line style, tag and description
        for (final String label : new String[]{"legend", "tag", "description"}) {
            // Widths count characters, not pixels.
            colWidths.add(label.length());
            final Element entry = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
            entry.setAttributeNS(null, "text-align", "center");
            entry.setTextContent(label);
            thead.appendChild(entry);
        }

        // Ruler columns
        for (AxesSignal.Ruler ruler : AXES.getRulers()) {
            // Each ruler column is headed by the ruler's ID and holds values at that ruler's time.
            String label = ruler.ID;
            colWidths.add(label.length());
            final Element entry = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
            entry.setAttributeNS(null, "text-align", "center");
            entry.setTextContent(label);
            thead.appendChild(entry);
        }

        // Optional unit column
        if (showUnit) {
            String label = "unit";
            colWidths.add(label.length());
            final Element entry = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
            entry.setAttributeNS(null, "text-align", "center");
            entry.setTextContent(label);
            thead.appendChild(entry);
        }

        // Signal rows
        boolean[] vis = AXES.getVisibility();
        // Only visible signals get a row; index i addresses AXES.SIGNALS, LINE_STYLES and
        // highlights, which run parallel.
        for (int i = 0; i < vis.length; i++) {
            if (vis[i]) {
                Signal signal = AXES.SIGNALS.get(i);
                Element row = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "row");

                LineStyle lineStyle = AXES.LINE_STYLES.get(i);
                // With markers shown on the axes, a style without a marker gets a dot before it is
                // written. The assignment changes the style object held in AXES.LINE_STYLES.
                switch (lineStyle.marker == null ? LineStyle.Marker.NONE : lineStyle.marker) {
                    case NONE:
                        if (AXES.showMarkers) {
                            lineStyle.marker = LineStyle.Marker.DOT;
                        }
                        break;
                    default:
                        break;
                }
                // The legend entry also records whether the signal is highlighted on the axes.
                row.appendChild(lineStyle.makeElement(doc, AXES.highlights[i]));

                // Indices 1 and 2 are the tag and description widths; ruler and unit widths keep
                // their header lengths.
                colWidths.set(1, Math.max(signal.getTag().length(), colWidths.get(1)));
                colWidths.set(2, Math.max(signal.getName().length(), colWidths.get(2)));
                Element tag = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
                tag.setTextContent(signal.getTag());
                row.appendChild(tag);
                Element desc = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
                desc.setTextContent(signal.getName());
                row.appendChild(desc);
                for (AxesSignal.Ruler ruler : AXES.getRulers()) {
                    Element entry = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
                    entry.setAttributeNS(null, "text-align", "center");
                    // Each ruler cell holds the signal's value at the ruler's time, formatted by
                    // Skin.
                    entry.setTextContent(Skin.format(signal.getValue(ruler.getTime())));
                    row.appendChild(entry);
                }
                if (showUnit) {
                    Element entry = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
                    entry.setAttributeNS(null, "text-align", "center");
                    entry.setTextContent(signal.getUnit().LABEL);
                    row.appendChild(entry);
                }
                tbody.appendChild(row);
            }
        }

        // Column widths for head and body
        for (int width : colWidths) {
            // The column width elements come first in the table, before thead and tbody.
            final Element colWidth = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "column");
            colWidth.setAttributeNS(null, "width", Integer.toString(width));
            table.appendChild(colWidth);
        }

        table.appendChild(thead);
        table.appendChild(tbody);
        // The table is nested inside the figure, after the PNG.
        figure.appendChild(table);

        return doc;
    }

    /**
     * Clears this {@code TrendGUI}. Asks to store changes if necessary.
     *
     * @param listener listener processing response
     */
    private void clear(final TaskListener listener) {
        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object() {
        }
                .getClass().getEnclosingMethod().getName(), "Clearing.");

        // CLEAR empties the axes and table, forgets the remembered file and store targets, clears
        // the quantity filter and the changed flag, and then reports completion to the listener.
        // abort is true only while CLEAR runs, so a loading worker that checks it meanwhile stops.
        final Runnable CLEAR = () -> {
            setData(Collections.EMPTY_LIST);
            abort = true;
            lastFile = null;
            STORE_FILES.clear();
            hasChanged = false;
            updateTitle();
            filterList.setModel(new DefaultListModel<>());
            STATUS_PANEL.clear();
            abort = false;
            listener.taskCompleted();
        };

        // The question is asked only when there are unsaved changes and at least one signal;
        // otherwise clearing is queued straight away.
        if (hasChanged && !AXES.SIGNALS.isEmpty()) {
            // A plain JFrame serves as the question window; the key bindings are added after
            // Skin.showOptionDialog has set up its content.
            final JFrame dialog = new JFrame(APP_NAME);
            dialog.setMinimumSize(new Dimension(300, 100));
            AbstractAction okAction = new AbstractAction("OK") {

                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                    // OK saves as ASZ through store. The window is cleared only when storing
                    // completes; an aborted store, such as a cancelled chooser, aborts the clear
                    // too and the data stay.
                    TrendGUI.this.store(FileIO.Type.ASZ, false, false, false,
                            Signal.Precision.DOUBLE, "22.12", new TaskListener() {
                                @Override
                                public void taskAborted(String cause) {
                                    listener.taskAborted(cause);
                                }

                                @Override
                                public void taskCompleted() {
                                    // Clearing is queued on the event thread rather than run
                                    // inside the store callback.
                                    SwingUtilities.invokeLater(CLEAR);
                                }
                            });
                }
            };
            AbstractAction noAction = new AbstractAction("No") {

                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                    // No discards the changes and clears at once.
                    SwingUtilities.invokeLater(CLEAR);
                }
            };
            AbstractAction cancelAction = new AbstractAction("Cancel") {

                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                    // Cancel reports an abort, so callers such as exit leave the window open.
                    listener.taskAborted("Cancelled");
                }
            };
            AbstractAction enterAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Enter clicks whichever button has focus, so Enter after tabbing to No
                    // answers No.
                    Component focusOwner = dialog.getFocusOwner();
                    if (focusOwner != null && focusOwner instanceof AbstractButton) {
                        ((AbstractButton) focusOwner).doClick();
                    }
                }
            };

            JButton okButton = new JButton(okAction);
            JButton noButton = new JButton(noAction);
            JButton cancelButton = new JButton(cancelAction);

            okButton.setDefaultCapable(true);
            okButton.setMnemonic(KeyEvent.VK_O);
            noButton.setMnemonic(KeyEvent.VK_N);
            cancelButton.setMnemonic(KeyEvent.VK_C);

            // The message names the remembered file when there is one.
            String msg = "Store changes?\n";
            if (lastFile != null) {
                msg += lastFile.getName();
            }
            Skin.showOptionDialog(dialog, msg, new JButton[]{okButton, noButton, cancelButton}, null, this);
            // OK gets the focus, so pressing Enter at once saves.
            okButton.requestFocusInWindow();
            JComponent contentPane = ((JComponent) dialog.getContentPane());
            // Escape maps to Cancel, which keeps the data.
            contentPane.getActionMap().put("cancelAction", cancelAction);
            contentPane.getActionMap().put("enterAction", enterAction);

            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelAction"
            );
            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction"
            );
        } else {
            // With nothing to save, clearing still runs later on the event thread, so callers see
            // the listener called after this method returns.
            SwingUtilities.invokeLater(CLEAR);
        }
    }

    /**
     * Deletes all rulers on the current window.
     */
    public void deleteRulers() {
        // The table's ruler columns are not refreshed here; callers update them with
        // updateRulerColumns.
        AXES.deleteRulers();
    }

    @Override
    public void done() {
        // Called when an import started with this window as listener finishes; it clears the
        // status and resets the cursor.
        STATUS_PANEL.clear();
        setCursor(null);
    }

    /**
     * Opens a new window with copies of the signals and the settings of the
     * current window.
     */
    private void duplicate() {
        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object() {
        }
                .getClass().getEnclosingMethod().getName(), "Duplicating (EDT: "
                + SwingUtilities.isEventDispatchThread() + ")");

        // Each signal goes through the Signal copy constructor before the new window receives the
        // list.
        List<Signal> list = new ArrayList<>(AXES.SIGNALS.size());
        for (Signal signal : AXES.SIGNALS) {
            list.add(new Signal(signal));
        }
        TrendGUI trend = new TrendGUI(list);
        // The copy takes the axes size, window size and divider position of this window.
        trend.AXES.setDimension(AXES.getSize());
        trend.setSize(this.getSize());
        trend.setDividerLocation(SPLIT_PANE.getDividerLocation());
        // Limits and display flags are set after construction, overriding what the new window read
        // from the configuration.
        trend.setLimits(AXES.getTimeLimits());
        trend.setPercentageScale(AXES.percScale);
        trend.setShowAnnotations(AXES.showAnns);
        trend.setShowLines(AXES.showLines);
        trend.setShowMarkers(AXES.showMarkers);
        trend.MODEL.setVisibility(AXES.getVisibility());
        // The new window starts with its own default ruler; that is removed, this window's rulers
        // are added by time, and then the ruler columns are filled.
        trend.AXES.deleteRulers();
        for (AxesSignal.Ruler ruler : AXES.getRulers()) {
            trend.AXES.addRuler(ruler.time);
        }
        trend.updateRulerColumns();

        // Widths are copied by column index, over this table's column count.
        TableColumnModel columnModel = TABLE.getColumnModel();
        TableColumnModel trendColumnModel = trend.TABLE.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            trendColumnModel.getColumn(i).setPreferredWidth(
                    columnModel.getColumn(i).getWidth()
            );
        }

        // Sort keys are copied so the new table shows rows in the same order.
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.addAll(TABLE.getRowSorter().getSortKeys());
        RowSorter<SignalTableModel> rowSorter
                = (RowSorter<SignalTableModel>) trend.TABLE.getRowSorter();
        rowSorter.setSortKeys(sortKeys);
        trend.TABLE.setRowSorter(rowSorter);

        // View menu items are matched by position, since both menus are built from the same VIEWS
        // order.
        for (int i = 0; i < VIEWS.size(); i++) {
            AbstractButton item = (AbstractButton) VIEWS_MENU.getMenuComponent(i);
            AbstractButton item2 = (AbstractButton) trend.VIEWS_MENU.getMenuComponent(i);
            item2.setSelected(item.isSelected());
        }
        // setActiveViews applies the views to the new rows; updateViews then rebuilds buttons and
        // menu from the selected items.
        trend.setActiveViews(ACTIVE_VIEWS);
        trend.updateViews();
        // The selected model rows are selected in the new window too.
        trend.addSelectedRows(getSelectedRows());
        // A stored active group is copied; setGroup also rewrites the stored groups element.
        if (GROUPS.containsKey(selectedGroup)) {
            trend.setGroup(GROUPS.get(selectedGroup));
        }
        trend.setVisible(true);
    }

    /**
     * Hide window, store data if necessary and exit on last window.
     */
    private void exit() {
        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object() {
        }
                .getClass().getEnclosingMethod().getName(), "Exiting.");

        // Only after clearing completes, possibly after saving, is the window hidden and disposed;
        // cancelling the store question leaves it open.
        clear(new TaskListener() {
            @Override
            public void taskCompleted() {
                SignalMeta.hideHelp();
                setVisible(false);
                dispose();
                // The process ends only when no other frame is visible: the JavaFX platform is
                // shut down first, then the JVM.
                for (Frame frame : Frame.getFrames()) {
                    if (frame.isVisible()) {
                        return;
                    }
                }
                Platform.exit();
                System.exit(0);
            }
        });
    }

    /**
     * Writes the current plot to an image file. The x axis shows absolute
     * dates.
     *
     * @param file file to be written
     * @param fileType image file type
     *
     * @throws IOException if the file cannot be written
     */
    public void exportGraphics(File file, FileIO.Type fileType) throws IOException {

        // Only formats supported by ImageIO
        if (!Arrays.asList(ImageIO.getWriterFormatNames()).contains(fileType.name())) {
            // The type's enum name must equal one of ImageIO's writer format names, and the
            // comparison is case-sensitive.
            throw new IllegalArgumentException("Unsupported export format: " + fileType.name());
        }

        // When the divider is below its maximum, part of the table is visible, so the image grows
        // by the header and the packed table height.
        int loc = SPLIT_PANE.getDividerLocation();
        int max = SPLIT_PANE.getMaximumDividerLocation();

        // The width always follows the axes; only the height depends on the table.
        Dimension size = new Dimension(AXES.getWidth(), AXES.getHeight());

        if (loc < max) {
            Skin.packTable(TABLE);
            TABLE.repaint();
            size.height += TABLE.getTableHeader().getHeight() + TABLE.getHeight();
        }

        // Get thumbnail and write image to file. The window is painted on the event thread:
        // painting it from the export worker while it repaints deadlocks on its renderers.
        final BufferedImage[] image = new BufferedImage[1];
        try {
            // The window is painted on the event thread and the caller waits for it; an
            // interruption or a painting failure becomes an IOException.
            SwingUtilities.invokeAndWait(() -> image[0] = makeImage(fileType, size));
        } catch (InterruptedException | InvocationTargetException ex) {
            throw new IOException(ex);
        }
        // Writing the file happens on the calling thread once the image exists.
        ImageIO.write(image[0], fileType.name(), file);
        // The file is remembered per type, so the next export of this type proposes it.
        STORE_FILES.put(fileType, file);
    }

    /**
     * View changes are applied to all open TrendGUI frames and stored in the
     * configuration. Package friendly.
     *
     * @param views the new views
     */
    static void fireViewsChanged(Collection<View> views) {
        // Replaces the shared views, rebuilds the views of every open window and writes the new
        // set to the configuration.
        logger.config("Views changed event is fired.");

        // Update constant map
        VIEWS.clear();
        // The map is cleared and refilled in the order of the given collection, which sets the
        // order of buttons and shortcuts.
        views.stream()
                .forEach((view) -> {
                    VIEWS.put(view.name, view);
                });

        // Update views menu of current frames
        for (Frame frame : TrendGUI.getFrames()) {
            // Every open window of this class rebuilds its views; only names still present in
            // VIEWS are applied to its rows.
            if (frame instanceof TrendGUI) {
                ((TrendGUI) frame).updateViews();
            }
        }

        // Update views menu of future frames
        try {
            // Old views elements are removed, one new views element with every view is appended to
            // the root, and the configuration is stored.
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();
            NodeList viewsList
                    = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "views");
            for (int i = 0; i < viewsList.getLength(); i++) {
                config.removeChild(viewsList.item(i));
            }
            // The new element is appended last under the root.
            Element viewsNode = confDoc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "views");
            config.appendChild(viewsNode);
            for (View view : VIEWS.values()) {
                viewsNode.appendChild(view.makeElement(confDoc));
            }

            // Storing makes the new views available to windows built later through the static
            // block of a new run.
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure storing changed views.", ex);
        }
    }

    /**
     * Sets the widths of the first three table columns.
     */
    public void fixColumnWidths() {
        // Called after every model change, because a structure change rebuilds the table columns
        // and with them loses these widths and the header renderer.
        final TableColumnModel colModel = TABLE.getColumnModel();

        TableColumn column0 = colModel.getColumn(0);
        // Column 0 may shrink to 20 and grow to 60 pixels.
        column0.setMaxWidth(60);
        column0.setMinWidth(20);

        // Check boxes
        TableColumn column1 = colModel.getColumn(1);
        // The visibility column is fixed at 18 pixels, just wide enough for a check box.
        column1.setMaxWidth(18);
        column1.setMinWidth(18);
        // The header renderer for this column is the Show All check box.
        column1.setHeaderRenderer(CHECK_BOX_HEADER);
        // The header value is the current tick; the renderer itself ignores it.
        column1.setHeaderValue(CHECK_BOX_HEADER.isSelected());

        TableColumn column2 = colModel.getColumn(2);
        // The line style column is fixed at 55 pixels.
        column2.setMaxWidth(55);
        column2.setMinWidth(55);
    }

    /**
     * Creates a new {@code NEW_ACTION} with modifications.
     */
    public static AbstractStandardAction getNewAction() {
        AbstractStandardAction out;
        try {
            // A clone is changed so the shared NEW_ACTION keeps its accelerator and icons; if
            // cloning is not supported, the shared action itself is changed.
            out = NEW_ACTION.clone();
        } catch (CloneNotSupportedException ex) {
            out = NEW_ACTION;
        }
        // The returned action has no accelerator and no icons, and is named after the application
        // for use in other windows' menus.
        out.putValue(Action.ACCELERATOR_KEY, null);
        out.putValue(Action.LARGE_ICON_KEY, null);
        out.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
        out.putValue(Action.NAME, APP_NAME);
        out.putValue(Action.SHORT_DESCRIPTION, "Opens new " + APP_NAME + " window");
        out.putValue(Action.SMALL_ICON, null);
        return out;
    }

    /**
     * Helper method to get the {@code Quantity}s of the signals.
     */
    private EnumSet<Signal.Quantity> getQuantities() {
        // An EnumSet keeps enum declaration order and drops duplicates, giving one filter entry
        // per quantity present.
        EnumSet<Signal.Quantity> out = EnumSet.noneOf(Signal.Quantity.class);
        for (final Signal signal : AXES.SIGNALS) {
            out.add(signal.getQuantity());
        }
        return out;
    }

    /**
     * Translate view coordinates to model indices, at the same time sorting.
     */
    private int[] getSelectedRows() {
        // The view rows are converted to model rows in place.
        int[] out = TABLE.getSelectedRows();
        for (int i = 0; i < out.length; i++) {
            out[i] = TABLE.convertRowIndexToModel(out[i]);
        }
        // Sorting lets the remove actions look up rows with binarySearch.
        Arrays.sort(out);
        return out;
    }

    /**
     * Helper method to get visibility state of signals.
     * @return array that indicates which signals are active
     */
    public boolean[] getVisibility() {
        // The array comes from the axes and has one entry per loaded signal.
        return AXES.getVisibility();
    }

    /**
     * Shows a window to create a group, when group is null, or to edit one. Prefixes and
     * directories live in two lists shared with custom list models; Add Group checks them and
     * hands a new Group to setGroup, which stores it under the entered name.
     */
    private void groupDialog(Group group) {
        final ArrayList<String> PREFIXES;
        final ArrayList<Path> PATHS;
        final JFrame dialog = new JFrame(APP_NAME + " >> Group");

        // Editing works on copies of the group's lists, so cancelling leaves the group as it was.
        if (group == null) {
            PREFIXES = new ArrayList<>();
            PATHS = new ArrayList<>();
        } else {
            PATHS = new ArrayList<>(group.DIRS);
            PREFIXES = new ArrayList<>(group.PREFIXES);
        }

        // The name field starts with the group's name when editing.
        final JTextField nameField = new JTextField(group == null ? "" : group.NAME, 20),
                prefixField = new JTextField(),
                pathField = new JTextField();

        // The list models read PREFIXES and PATHS instead of keeping their own elements, so the
        // checks in Add Group see exactly what the lists show.
        final DefaultListModel<String> prefixModel = new DefaultListModel<String>() {

            @Override
            public String getElementAt(int index) {
                return PREFIXES.get(index);
            }

            @Override
            public int getSize() {
                return PREFIXES.size();
            }

            @Override
            public void insertElementAt(String element, int index) {
                // Empty and duplicate prefixes are dropped without a message.
                if (element == null || element.isEmpty() || PREFIXES.contains(element)) {
                    return;
                }

                PREFIXES.add(index, element);
                fireIntervalAdded(element, index, index);
            }

            @Override
            public boolean removeElement(Object object) {
                // The index is taken before removal so the event reports where the element was.
                final int index = PREFIXES.indexOf(object);
                final boolean out = PREFIXES.remove((String) object);

                fireIntervalRemoved(object, index, index);

                return out;
            }
        };
        final JList<String> prefixList = new JList<>(prefixModel);
        final JScrollPane prefixScroll = Skin.makeScrollPane(prefixList);

        prefixField.addActionListener(event -> {
            final JTextField textField = (JTextField) event.getSource();

            prefixModel.insertElementAt(textField.getText(), prefixModel.getSize());
            textField.setText("");
        });

        prefixField.setColumns(20);

        final DefaultListModel<Path> pathModel = new DefaultListModel<Path>() {

            // addElement goes through insertElementAt so that null and duplicate paths are dropped
            // there as well.
            @Override
            public void addElement(Path element) {
                insertElementAt(element, PATHS.size());
            }

            @Override
            public Path getElementAt(int index) {
                return PATHS.get(index);
            }

            @Override
            public int getSize() {
                return PATHS.size();
            }

            @Override
            public void insertElementAt(Path element, int index) {
                // A path already in the list is not added again.
                if (element == null || PATHS.contains(element)) {
                    return;
                }

                PATHS.add(index, element);
                fireIntervalAdded(element, index, index);
            }

            @Override
            public boolean removeElement(Object object) {
                final int index = PATHS.indexOf(object);
                final boolean out = PATHS.remove((Path) object);

                fireIntervalRemoved(object, index, index);

                return out;
            }
        };
        final JList<Path> pathList = new JList<>(pathModel);
        final JScrollPane pathScroll = Skin.makeScrollPane(pathList);

        pathField.addActionListener(event -> {
            final JTextField textField = (JTextField) event.getSource();

            // Typed text becomes a path with Paths.get and is appended at the end.
            pathModel.insertElementAt(Paths.get(textField.getText()), pathModel.getSize());
            textField.setText("");
        });

        final JButton addDirButton = new JButton("Add..."),
                openDirButton = new JButton("Open..."),
                remDirButton = new JButton("Delete"),
                remPrefixButton = new JButton("Delete");

        addDirButton.setToolTipText("Adds source directories");
        openDirButton.setToolTipText("Opens first selected source directory");
        remDirButton.setToolTipText("Deletes currently selected source directories");
        remPrefixButton.setToolTipText("Deletes currently selected file prefixes");

        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setMultiSelectionEnabled(true);

        // A 10 by 10 pixel box is the spacing used for rigid areas and borders below.
        final Dimension box = new Dimension(10, 10);

        final JPanel prefixPanel = new JPanel(new BorderLayout());
        prefixPanel.setBorder(Skin.getBorder("File Prefixes"));
        prefixPanel.setOpaque(false);
        prefixPanel.add(prefixScroll, BorderLayout.CENTER);

        final JPanel prefixCtrlPanel = new JPanel();
        // Half the box height above and below, the full box width to the sides.
        prefixCtrlPanel.setBorder(BorderFactory.createEmptyBorder(
                box.height / 2,
                box.width,
                box.height / 2,
                box.width));
        prefixCtrlPanel.setLayout(new BoxLayout(prefixCtrlPanel, BoxLayout.LINE_AXIS));
        prefixCtrlPanel.setOpaque(false);
        prefixCtrlPanel.add(new JLabel("Add file prefix"));
        prefixCtrlPanel.add(Box.createRigidArea(box));
        prefixCtrlPanel.add(prefixField);
        prefixCtrlPanel.add(Box.createRigidArea(box));

        prefixPanel.add(prefixCtrlPanel, BorderLayout.PAGE_END);

        // Deletes every selected prefix, one by one.
        remPrefixButton.addActionListener(event -> {
            for (Object dir : prefixList.getSelectedValuesList()) {
                prefixModel.removeElement(dir);
            }
        });
        prefixCtrlPanel.add(remPrefixButton);

        final JPanel pathPanel = new JPanel(new BorderLayout());
        pathPanel.setBorder(Skin.getBorder("Source Directories"));
        pathPanel.setOpaque(false);
        pathPanel.add(pathScroll, BorderLayout.CENTER);

        final JPanel pathCtrlPanel = new JPanel();
        pathCtrlPanel.setOpaque(false);
        pathPanel.add(pathCtrlPanel, BorderLayout.PAGE_END);

        addDirButton.addActionListener(event -> {
            // Only an approved chooser adds directories; each selected directory is appended
            // unless already listed.
            switch (fileChooser.showOpenDialog(dialog)) {
                case JFileChooser.APPROVE_OPTION:
                    for (File dir : fileChooser.getSelectedFiles()) {
                        pathModel.addElement(dir.toPath());
                    }
                    break;
            }
        });
        pathCtrlPanel.add(addDirButton);

        // Opens only the first selected directory in the desktop's file manager; with nothing
        // selected it does nothing.
        openDirButton.addActionListener(event -> {
            final Object dir = pathList.getSelectedValue();

            if (dir == null) {
                return;
            }

            try {
                FileIO.openNative(((Path) dir).toFile());
            } catch (IOException exception) {
                logger.log(Level.WARNING, exception.getLocalizedMessage(), exception);
            }

        });
        pathCtrlPanel.add(openDirButton);

        // Deletes every selected directory from the list.
        remDirButton.addActionListener(event -> {
            for (Object dir : pathList.getSelectedValuesList()) {
                pathModel.removeElement(dir);
            }
        });
        pathCtrlPanel.add(remDirButton);

        final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, prefixPanel, pathPanel);
        splitPane.setBackground(Skin.transparent);
        splitPane.setBorder(BorderFactory.createEmptyBorder(
                box.height,
                box.width,
                0,
                box.width));
        splitPane.setContinuousLayout(true);
        splitPane.setOpaque(false);
        // The prefix and directory lists share height equally.
        splitPane.setResizeWeight(0.5d);

        final JPanel bottomPanel = new JPanel();
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(
                box.height,
                box.width,
                box.height,
                box.width));
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.LINE_AXIS));
        bottomPanel.setOpaque(false);
        bottomPanel.add(new JLabel("Group name"));
        bottomPanel.add(Box.createRigidArea(box));
        bottomPanel.add(nameField);
        bottomPanel.add(Box.createRigidArea(box));

        final JLabel statusLabel = new JLabel("");
        statusLabel.setForeground(new Color(0xAA0000));
        statusLabel.setPreferredSize(new Dimension(200, 20));

        bottomPanel.add(statusLabel);
        bottomPanel.add(Box.createRigidArea(box));

        final JButton addButton = new JButton("Add Group");
        addButton.addActionListener(event -> {
            final String name = nameField.getText();

            // A group needs a name, at least one prefix and at least one directory; the first
            // missing item is named in red and the window stays open.
            if (name.isEmpty()) {
                statusLabel.setText("Enter a name for your group");
                return;
            }

            if (PREFIXES.isEmpty()) {
                statusLabel.setText("Add a prefix to your group");
                return;
            }

            if (PATHS.isEmpty()) {
                statusLabel.setText("Add a directory to your group");
                return;
            }

            // setGroup stores the group under the entered name, replacing any group of that name,
            // and makes it the active group.
            setGroup(new Group(name, PREFIXES, PATHS));
            dialog.dispose();
        });
        bottomPanel.add(addButton);
        bottomPanel.add(Box.createRigidArea(box));

        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(event -> dialog.dispose());
        bottomPanel.add(cancelButton);

        dialog.setContentPane(Skin.makePanel(splitPane));
        dialog.add(bottomPanel, BorderLayout.PAGE_END);

        // The window stays above the main window while the group is edited.
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.setIconImages(Skin.iconImages());
        dialog.pack();
        dialog.setLocationRelativeTo(TrendGUI.this);
        dialog.setVisible(true);

        // Escape closes the window without changes.
        Skin.addEscapeDispose(dialog);
    }

    /**
     * Lets the user pick one or more ASC files, starting in openDir.
     */
    private void importASC() {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setCurrentDirectory(openDir);
        fileChooser.setDialogTitle("Import Messhaus ASC");
        fileChooser.setFileFilter(FileIO.Type.ASC.FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setSelectedFile(null);

        switch (fileChooser.showDialog(this, "Import...")) {
            case JFileChooser.APPROVE_OPTION:
                // The selected files go to the list version, which imports one file into this
                // window or converts several.
                importASC(Arrays.asList(fileChooser.getSelectedFiles()));
                break;
        }
    }

    private void importASC(List<File> files) {
        // A single file is imported into this window and reported to signalsImported; several
        // files are each converted into an .asz file next to the source, without loading them.
        switch (files.size()) {
            case 1:
                try {
                    DCS.readASC(files.get(0), TrendGUI.this);
                } catch (Exception exception) {
                    STATUS_PANEL.publish(exception);
                }

                break;
            default:
                for (int i = 0; i < files.size(); i++) {
                    // Progress is the fraction of files started: with 4 files it shows 0, 0.25,
                    // 0.5 and 0.75.
                    STATUS_PANEL.setProgress(i / (float) files.size());

                    final File sourceFile = files.get(i);
                    // The target name appends .asz to the full source name, so data.asc becomes
                    // data.asc.asz.
                    final File aszFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".asz");

                    try {
                        DCS.readASC(sourceFile, new DCS.DcsImportListener() {

                            @Override
                            public void signalsImported(DCS.SignalsImportedEvent event) {
                                try {
                                    // Each converted file is written as soon as its signals are
                                    // reported; a failure is shown and the loop goes on.
                                    Signal.store(aszFile, event.getSignals());
                                } catch (Exception exception) {
                                    STATUS_PANEL.publish(exception);
                                }
                            }

                            @Override
                            public void done() {
                                // Each finished file updates the open directory and the status
                                // text, and resets the progress bar.
                                setLastOpenDir(sourceFile.getParentFile());
                                STATUS_PANEL.setString("Imported: " + sourceFile);
                                STATUS_PANEL.setProgress(0);
                            }
                        });
                    } catch (Exception exception) {
                        STATUS_PANEL.publish(exception);
                    }
                }
                break;
        }

        lastFile = null;
    }

    /**
     * Imports one binary file. On success the current signals are replaced after clear, the file
     * is remembered and the window counts as unchanged.
     */
    private void importBinary(File file) {
        setCursor(Skin.WAIT_CURSOR);

        try {
            final Document confDoc = SignalMeta.getConfig(TrendGUI.class);

            // Binary imports read their column map and conversions from the spreadsheet import
            // settings in the configuration.
            final EnumMap<DCS.XlsImport, Integer> importMap = DCS.XlsImport.getMap(confDoc);
            final DefaultListModel<DSP.Conversion> conversions = DCS.XlsImport.getConversions(confDoc);

            DCS.importBinary(file, importMap, conversions, new DCS.DcsImportListener() {

                @Override
                public void signalsImported(DCS.SignalsImportedEvent event) {
                    final Throwable exception = event.getException();

                    // An import error is shown and leaves the current signals in place.
                    if (exception != null) {
                        STATUS_PANEL.publish(exception);
                        return;
                    }

                    final List<Signal> signals = event.getSignals();

                    // The new data replace the current signals only once clear completes, which
                    // may first ask to store changes.
                    clear(new TaskListener() {

                        @Override
                        public void taskCompleted() {
                            STATUS_PANEL.setString("Rendering...");
                            setData(signals);

                            // The imported file becomes lastFile, so the title shows its name and
                            // Save proposes a name based on it.
                            lastFile = file;
                            hasChanged = false;
                            updateTitle();

                            final DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<>();
                            getQuantities().forEach(quantity -> listModel.addElement(quantity));

                            filterList.setModel(listModel);

                            // setLastOpenDir also stores the folder in the configuration for later
                            // windows.
                            setLastOpenDir(file.getParentFile());

                            openDirAction.putValue(Action.SHORT_DESCRIPTION, "Open containing folder: " + openDir);
                            setActionsEnabled(true);
                        }
                    });
                }

                @Override
                public void done() {
                    // done runs whether or not the import succeeded and resets status and cursor.
                    STATUS_PANEL.clear();
                    setCursor(null);
                }
            }, this, STATUS_PANEL);
        } catch (Exception exception) {
            STATUS_PANEL.publish(exception);
        }
    }

    /**
     * Lets the user pick a file of the given binary type, starting in openDir.
     */
    private void importBinary(FileIO.Type fileType) {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setCurrentDirectory(openDir);
        fileChooser.setDialogTitle("Import " + fileType.name());
        fileChooser.setFileFilter(fileType.FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setSelectedFile(null);

        switch (fileChooser.showDialog(this, "Import...")) {
            case JFileChooser.APPROVE_OPTION:
                STATUS_PANEL.setIndeterminate(true);
                STATUS_PANEL.setProgress(0);

                // Multiple selection is on, but only the file returned by getSelectedFile is
                // imported.
                importBinary(fileChooser.getSelectedFile());
                break;
        }
    }

    /**
     * Lets the user pick one or more CSV files, starting in openDir.
     */
    private void importCSV() {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setCurrentDirectory(openDir);
        fileChooser.setDialogTitle("Import CSV");
        fileChooser.setFileFilter(FileIO.Type.CSV.FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setSelectedFile(null);

        switch (fileChooser.showDialog(this, "Import...")) {
            case JFileChooser.APPROVE_OPTION:
                importCSV(Arrays.asList(fileChooser.getSelectedFiles()));
                break;
        }
    }

    /**
     * Like the ASC import: one file loads into this window, several are each converted into an
     * .asz file beside the source.
     */
    private void importCSV(List<File> files) {
        switch (files.size()) {
            case 1:
                try {
                    DCS.readCSV(files.get(0), TrendGUI.this);
                } catch (Exception exception) {
                    STATUS_PANEL.publish(exception);
                }

                break;
            default:
                // Each file is 1/n of the progress bar: with 5 files progress goes 0, 0.2, 0.4,
                // 0.6, 0.8, and it is reset to 0 once every file has been started.
                final float part = 1f / files.size();

                logger.info(String.format("Importing %d files", files.size()));

                for (int i = 0; i < files.size(); i++) {
                    STATUS_PANEL.setProgress(part * i);

                    final File sourceFile = files.get(i);
                    // The target name appends .asz to the full source name, for example report.csv
                    // becomes report.csv.asz.
                    final File aszFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".asz");

                    try {
                        DCS.readCSV(sourceFile, new DCS.DcsImportListener() {

                            @Override
                            public void signalsImported(DCS.SignalsImportedEvent event) {
                                // As for a single file, a file no reader knows is reported.
                                if (event.getSignals() == null) {
                                    STATUS_PANEL.severe("Unknown failure importing: " + sourceFile);
                                    return;
                                }
                                try {
                                    Signal.store(aszFile, event.getSignals());
                                } catch (Exception exception) {
                                    STATUS_PANEL.publish(exception);
                                }
                            }

                            @Override
                            public void done() {
                                setLastOpenDir(sourceFile.getParentFile());
                                logger.info("Import stored: " + aszFile);
                            }
                        });
                    } catch (Exception exception) {
                        STATUS_PANEL.publish(exception);
                    }
                }

                STATUS_PANEL.setProgress(0);
                break;
        }
    }

    /**
     * Connects to a database through a dialog and imports its signals; the connection settings are
     * stored after the import finishes.
     */
    private void importSQL() {
        STATUS_PANEL.setIndeterminate(false);
        setCursor(Skin.WAIT_CURSOR);
        // The window is disabled while connecting; the connect callback enables it again on cancel
        // or a failed connection, and the import's done() on completion.
        setEnabled(false);

        final Document confDoc;
        try {
            confDoc = SignalMeta.getConfig(TrendGUI.class);
        } catch (Exception exception) {
            STATUS_PANEL.publish(exception);
            return;
        }

        final SQL.ConnectDialog connectDialog
                = new SQL.ConnectDialog(confDoc, event -> {
                    final SQL.ConnectDialog.ConnectionEvent connEvent
                    = (SQL.ConnectDialog.ConnectionEvent) event;

                    // A cancelled dialog or a connection that did not open ends here with the
                    // window usable again.
                    if (connEvent.isCancelled() || !connEvent.isConnected()) {
                        setCursor(null);
                        setEnabled(true);

                        return;
                    }

                    try {
                        // Errors from the import are shown in the status panel and leave the
                        // current signals in place.
                        DCS.importSQL(connEvent.getConnection(), new DCS.DcsImportListener() {

                            @Override
                            public void signalsImported(DCS.SignalsImportedEvent event) {
                                final Throwable exception = event.getException();

                                if (exception != null) {
                                    STATUS_PANEL.publish(exception);
                                    return;
                                }

                                final List<Signal> signals = event.getSignals();

                                clear(new TaskListener() {

                                    @Override
                                    public void taskCompleted() {
                                        STATUS_PANEL.setString("Rendering...");
                                        setData(signals);
                                        // Data from the database count as unchanged; lastFile
                                        // stays null from clear, so the title shows just the
                                        // application name.
                                        hasChanged = false;
                                        updateTitle();

                                        final DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<>();
                                        for (Signal.Quantity quantity : getQuantities()) {
                                            listModel.addElement(quantity);
                                        }

                                        filterList.setModel(listModel);
                                        setActionsEnabled(true);
                                    }
                                });
                            }

                            @Override
                            public void done() {
                                STATUS_PANEL.clear();
                                setCursor(null);
                                setEnabled(true);

                                try {
                                    // The event's connection settings replace any stored
                                    // connection element, so the next dialog starts from them.
                                    final Document confDoc = SignalMeta.getConfig(TrendGUI.class);
                                    final Element sqlConns = SQL.ConnectDialog.getElement(confDoc);

                                    if (sqlConns != null) {
                                        confDoc.getDocumentElement().removeChild(sqlConns);
                                    }

                                    confDoc.getDocumentElement().appendChild(connEvent.makeElement(confDoc));

                                    SignalMeta.storeConfig(TrendGUI.class);
                                } catch (Exception exception) {
                                    STATUS_PANEL.publish(exception);
                                }
                            }
                        }, this, STATUS_PANEL);
                    } catch (SQLException exception) {
                        STATUS_PANEL.publish(exception);
                    }
                }, this);

        connectDialog.setVisible(true);
    }

    /**
     * Lets the user pick one text file, starting in openDir.
     */
    private void importTXT() {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setCurrentDirectory(openDir);
        fileChooser.setDialogTitle("Import Text File");
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setSelectedFile(null);

        switch (fileChooser.showDialog(this, "Import...")) {
            case JFileChooser.APPROVE_OPTION:
                importTXT(fileChooser.getSelectedFile());
                break;
        }
    }

    /**
     * Imports one text file with the stored column map and conversions, replacing the current
     * signals after clear and writing the settings used back into the configuration document.
     */
    private void importTXT(File file) {
        final File sourceFile = file;

        this.STATUS_PANEL.setString("Importing " + sourceFile.getName());
        this.STATUS_PANEL.setIndeterminate(true);
        setCursor(Skin.WAIT_CURSOR);

        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            // The column map and conversions come from the configuration and may be changed during
            // the import.
            final EnumMap<DCS.TxtImport, Integer> importMap = DCS.TxtImport.getMap(confDoc);
            final DefaultListModel<DSP.Conversion> conversions = DCS.TxtImport.getConversions(confDoc);
            DCS.importTXT(sourceFile, importMap, conversions, new DCS.DcsImportListener() {
                @Override
                public void signalsImported(DCS.SignalsImportedEvent event) {
                    Throwable exception = event.getException();

                    if (exception != null) {
                        STATUS_PANEL.publish(exception);
                    } else {
                        final List<Signal> signals = event.getSignals();

                        clear(new TaskListener() {
                            @Override
                            public void taskCompleted() {
                                setData(signals);
                                // The text file becomes lastFile, so the title shows its name
                                // without the changed mark.
                                lastFile = sourceFile;
                                hasChanged = false;
                                updateTitle();

                                DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<Signal.Quantity>();
                                for (Signal.Quantity quantity : getQuantities()) {
                                    listModel.addElement(quantity);
                                }
                                filterList.setModel(listModel);

                                // The old text import element is replaced by one built from the
                                // current map and conversions; the configuration in memory changes
                                // here and is written out when setLastOpenDir below stores it.
                                Element txtImport = DCS.TxtImport.getElement(confDoc);
                                if (txtImport != null) {
                                    confDoc.getDocumentElement().removeChild(txtImport);
                                }

                                txtImport = DCS.TxtImport.makeElement(confDoc, importMap);
                                for (int i = 0; i < conversions.size(); i++) {
                                    Element conversion = conversions.get(i).makeElement(confDoc);
                                    txtImport.appendChild(conversion);
                                }
                                confDoc.getDocumentElement().appendChild(txtImport);

                                setLastOpenDir(sourceFile.getParentFile());

                                setActionsEnabled(true);
                            }
                        });
                    }
                }

                @Override
                public void done() {
                    STATUS_PANEL.clear();
                    setCursor(null);
                }
            }, this);
        } catch (Exception exception) {
            this.STATUS_PANEL.publish(exception);
        }
    }

    /**
     * Lets the user pick one spreadsheet file, starting in openDir.
     */
    private void importXLS() {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setCurrentDirectory(this.openDir);
        fileChooser.setDialogTitle("Import Speadsheet");
        fileChooser.setFileFilter(FileIO.Type.XLS_XLSX.FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setSelectedFile(null);

        switch (fileChooser.showDialog(this, "Import...")) {
            case JFileChooser.APPROVE_OPTION:
                importXLS(fileChooser.getSelectedFile());
        }
    }

    /**
     * Imports one spreadsheet with the stored column map and conversions, replacing the current
     * signals after clear and writing the settings used back into the configuration.
     */
    private void importXLS(File file) {
        final File sourceFile = file;

        this.STATUS_PANEL.setString("Importing " + sourceFile.getName());
        this.STATUS_PANEL.setIndeterminate(true);
        setCursor(Skin.WAIT_CURSOR);

        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            final EnumMap<DCS.XlsImport, Integer> importMap = DCS.XlsImport.getMap(confDoc);
            final DefaultListModel<DSP.Conversion> conversions = DCS.XlsImport.getConversions(confDoc);
            DCS.importXLS(sourceFile, importMap, conversions, new DCS.DcsImportListener() {
                @Override
                public void signalsImported(DCS.SignalsImportedEvent event) {
                    Throwable exception = event.getException();

                    if (exception != null) {
                        STATUS_PANEL.publish(exception);
                    } else {
                        final List<Signal> signals = event.getSignals();

                        clear(new TaskListener() {
                            @Override
                            public void taskCompleted() {
                                setData(signals);
                                lastFile = sourceFile;
                                hasChanged = false;
                                updateTitle();

                                DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<Signal.Quantity>();
                                for (Signal.Quantity quantity : getQuantities()) {
                                    listModel.addElement(quantity);
                                }
                                filterList.setModel(listModel);

                                // The old spreadsheet import element is replaced by one built from
                                // the current map and conversions, then stored through
                                // setLastOpenDir below.
                                Element xlsImport = DCS.XlsImport.getElement(confDoc);
                                if (xlsImport != null) {
                                    confDoc.getDocumentElement().removeChild(xlsImport);
                                }

                                xlsImport = DCS.XlsImport.makeElement(confDoc, importMap);
                                for (int i = 0; i < conversions.size(); i++) {
                                    Element conversion = conversions.get(i).makeElement(confDoc);
                                    xlsImport.appendChild(conversion);
                                }
                                confDoc.getDocumentElement().appendChild(xlsImport);

                                setLastOpenDir(sourceFile.getParentFile());

                                setActionsEnabled(true);
                            }
                        });
                    }
                }

                @Override
                public void done() {
                    // Only the status is reset when the import finishes.
                    STATUS_PANEL.clear();
                }
            }, this, this.STATUS_PANEL);
        } catch (Exception exception) {
            this.STATUS_PANEL.publish(exception);
        }
    }

    /**
     * Overrides names, keys and tooltips on the actions built in the constructor and disables the
     * actions that need a selected row.
     */
    private void initActions() {
        // Alt+D duplicates the window.
        this.dupliAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK));
        this.dupliAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        this.dupliAction.putValue(Action.NAME, "Duplicate");
        this.dupliAction.putValue(Action.SHORT_DESCRIPTION, "Creates a duplicate of this " + APP_NAME + " window");

        this.ADD_ACTION.putValue(Action.ACCELERATOR_KEY, null);
        this.ADD_ACTION.putValue(Action.MNEMONIC_KEY, 0);
        this.ADD_ACTION.putValue(Action.NAME, "Add...");
        this.ADD_ACTION.putValue(Action.SHORT_DESCRIPTION, "Adds signals file");

        this.openAction.putValue(Action.SHORT_DESCRIPTION, "Opens signals file");

        this.newGroupAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
        this.newGroupAction.putValue(Action.NAME, "New Group...");

        this.closeAction.putValue(Action.SHORT_DESCRIPTION, "Closes current signals");

        this.saveAction.putValue(Action.MNEMONIC_KEY, 0);
        this.saveAction.putValue(Action.SHORT_DESCRIPTION, "Saves all signals");

        this.saveAsAction.putValue(Action.SHORT_DESCRIPTION, "Saves signals as ...");

        this.exportDataAction.putValue(Action.NAME, "Export Data");

        this.exportGraphAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
        this.exportGraphAction.putValue(Action.NAME, "Export Graph...");

        this.pageSetupAction.putValue(Action.MNEMONIC_KEY, 0);

        this.loadAction.putValue(Action.MNEMONIC_KEY, 0);
        this.loadAction.putValue(Action.NAME, "Load More");

        this.printAction.putValue(Action.MNEMONIC_KEY, 0);

        this.resetAction.putValue(Action.NAME, "Reset Axes");
        this.resetAction.putValue(Action.SHORT_DESCRIPTION, "Resets axes to signals time range");

        // Alt+Up and Alt+Down move the divider between plot and table.
        this.DIVIDER_UP_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
        this.DIVIDER_UP_ACTION.putValue(Action.NAME, "Divider Up");
        this.DIVIDER_UP_ACTION.putValue(Action.SHORT_DESCRIPTION, "Moves the divider to the highest position");

        this.DIVIDER_DOWN_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
        this.DIVIDER_DOWN_ACTION.putValue(Action.NAME, "Divider Down");
        this.DIVIDER_DOWN_ACTION.putValue(Action.SHORT_DESCRIPTION, "Moves the divider to the lowest position");

        this.toggleShowAction.setEnabled(false);

        // Alt+S toggles Show All; it starts ticked, matching the default of visible signals.
        this.showAllAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK));
        this.showAllAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        this.showAllAction.putValue(Action.NAME, "Show All");
        this.showAllAction.putValue(Action.SELECTED_KEY, true);
        this.showAllAction.putValue(Action.SHORT_DESCRIPTION, "Shows all signals or show none");

        this.removeNaNsAction.putValue(Action.NAME, "Delete NaN Samples");
        this.removeNaNsAction.putValue(Action.SHORT_DESCRIPTION, "Deletes NaNs from selected -not necessarily visible- signals");
        this.removeNaNsAction.setEnabled(false);

        // The Delete key removes the selected signals.
        this.removeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        this.removeAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        this.removeAction.putValue(Action.NAME, "Delete Signals");
        this.removeAction.putValue(Action.SHORT_DESCRIPTION, "Deletes selected -not necessarily visible- signals");
        this.removeAction.setEnabled(false);

        this.showLinesAction.putValue(Action.SHORT_DESCRIPTION, "Draws lines between data points");

        this.showMarkersAction.putValue(Action.SHORT_DESCRIPTION, "Draws markers at data points");

        this.antiAliasAction.putValue(Action.SHORT_DESCRIPTION, "Anti-aliasing makes graphics look better at the expense of rendering speed");

        this.openDirAction.putValue(Action.ACCELERATOR_KEY, null);
        this.openDirAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
        this.openDirAction.putValue(Action.NAME, "Open Directory");
        // The tooltip names the open directory only when one is known.
        if (this.openDir != null) {
            this.openDirAction.putValue(Action.SHORT_DESCRIPTION, "Opens containing directory (" + this.openDir + ")");
        }

        // Index 7 underlines the S of Statistics in Signal Statistics, counting from 0.
        this.statsAction.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, 7);
        this.statsAction.putValue(Action.SHORT_DESCRIPTION, "Shows signal statistics");

        this.selectAction.putValue(Action.ACCELERATOR_KEY, null);
        this.selectAction.putValue(Action.MNEMONIC_KEY, null);
        this.selectAction.putValue(Action.NAME, SelectionGUI.APP_NAME);
        this.selectAction.putValue(Action.SHORT_DESCRIPTION, "Opens new " + SelectionGUI.APP_NAME + " window");

        // The abort button stays hidden until open starts loading.
        this.abortButton.setVisible(false);
    }

    /**
     * Opens the files found in the group's directories for the group's
     * prefixes within the given time range, adding them to the current
     * signals.
     *
     * @param group    signal group
     * @param timeRange specified time range or time span
     */
    public void load(Group group, long[] timeRange) {
        // setGroup also makes the group active and stores it. Unlike Load More, the given range is
        // searched in full, whatever is loaded already.
        setGroup(group);

        Set<File> files = new LinkedHashSet<>();
        for (Path dir : group.DIRS) {
            try {
                // A failing directory is reported and the others are still searched.
                files.addAll(Signal.getFiles(dir, group.PREFIXES, timeRange));
            } catch (Exception exception) {
                STATUS_PANEL.warning(exception);
            }
        }

        if (files.isEmpty()) {
            STATUS_PANEL.setString("No files found in requested time range");
        } else {
            open(files, Collections.EMPTY_SET, true);
        }
    }

    BufferedImage makeImage(FileIO.Type fileType, Dimension size, float... fontSize) {
        int type;
        // Formats that can hold transparency get ARGB, BMP and JPEG plain RGB; any other type is
        // rejected.
        switch (fileType) {
            case GIF:
            case PNG:
            case TIFF:
                type = BufferedImage.TYPE_INT_ARGB;
                break;
            case BMP:
            case JPEG:
                type = BufferedImage.TYPE_INT_RGB;
                break;
            default:
                throw new AssertionError("Unsupported file type: " + fileType.toString());
        }

        // The table is drawn only when the requested height exceeds the axes' own height; the axes
        // then get the height left after table and header. Example: size 800 by 900, table 200 and
        // header 20 give axes of 800 by 680.
        boolean addTable = size.height > AXES.getHeight();
        JTableHeader header = TABLE.getTableHeader();

        Dimension tempSize = getSize();
        Dimension tableSize = new Dimension(size.width, TABLE.getHeight());
        Dimension headerSize = new Dimension(size.width, header.getHeight());
        Dimension axesSize = addTable ? new Dimension(size.width, size.height - tableSize.height - headerSize.height) : size;

        tempSize.width += tableSize.width - TABLE.getWidth();

        BufferedImage axesImage = AXES.makeImage(fileType, axesSize, fontSize);
        BufferedImage out = new BufferedImage(size.width, size.height, type);

        Graphics2D g = out.createGraphics();

        // formats without transparency get a white background
        switch (fileType) {
            // Formats without transparency get a white background first, so the axes image does
            // not sit on black.
            case BMP:
            case JPEG:
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, size.width, size.height);
                break;
        }
        // The axes image is drawn at the top left.
        g.drawImage(axesImage, null, 0, 0);

        if (addTable) {
            g.translate(0, axesSize.height);
            // Double buffering is switched off while header and table paint into the image and
            // restored afterwards.
            header.setDoubleBuffered(false);
            header.setSize(headerSize);
            header.paint(g);
            header.setDoubleBuffered(true);
            g.translate(0, headerSize.height);

            TABLE.setDoubleBuffered(false);
            // The table's size limits are pinned to the image width for painting and then reset to
            // null, so the window's layout takes over again.
            TABLE.setMaximumSize(tableSize);
            TABLE.setMinimumSize(tableSize);
            TABLE.setPreferredSize(tableSize);
            TABLE.revalidate();
            TABLE.repaint();
            TABLE.paint(g);
            TABLE.setMaximumSize(null);
            TABLE.setMinimumSize(null);
            TABLE.setPreferredSize(null);
            TABLE.setDoubleBuffered(true);
        }

        // The graphics context is released before the image is returned.
        g.dispose();

        return out;
    }

    private JMenuBar makeMenuBar() {
        JMenuBar out = new JMenuBar();
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        out.add(menu);
        menu.add(NEW_ACTION);
        menu.add(dupliAction);
        menu.add(ADD_ACTION);
        menu.add(openAction);
        // The recent files menu is filled before being added, so it shows the stored files from
        // the start.
        updateRecentFilesMenu();
        menu.add(RECENT_FILES_MENU);

        // The Import submenu exists only with all actions allowed; each entry opens a chooser or
        // dialog for one source format.
        if (allowAllActions) {
            // The parent action does nothing itself; it only names the submenu and sets its
            // mnemonic.
            Action importAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {

                @Override
                public void actionPerformed(ActionEvent ae) {
                }
            };
            importAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            importAction.putValue(Action.NAME, "Import");
            JMenu importMenu = new JMenu(importAction);
            menu.add(importMenu);
            Action ascAction = new AbstractStandardAction(AbstractStandardAction.Type.ASC) {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    importASC();
                }
            };
            ascAction.putValue(Action.NAME, "Messhaus Export...");
            ascAction.putValue(Action.SHORT_DESCRIPTION, "Imports a Messhaus ASCII export file");
            importMenu.add(ascAction);
            Action csvAction = new AbstractStandardAction(AbstractStandardAction.Type.CSV) {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    importCSV();
                }
            };
            csvAction.putValue(Action.NAME, "SPPA-T3000 Report...");
            csvAction.putValue(Action.SHORT_DESCRIPTION, "Imports a SPPA-T3000 Analog Grid, Sequence, or Interval Report");
            importMenu.add(csvAction);
            Action mesAction = new AbstractStandardAction(AbstractStandardAction.Type.MES) {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    importBinary(FileIO.Type.MES);
                }
            };
            mesAction.putValue(Action.NAME, "Messhaus Binary Data...");
            mesAction.putValue(Action.SHORT_DESCRIPTION, "Imports a Messhaus binary data file");
            importMenu.add(mesAction);
            Action sqlAction = new AbstractStandardAction(AbstractStandardAction.Type.SQL) {
                public void actionPerformed(ActionEvent ae) {
                    importSQL();
                }
            };
            sqlAction.putValue(Action.NAME, "SQL Database...");
            sqlAction.putValue(Action.SHORT_DESCRIPTION, "Connects to a MySQL or MariaDB database");
            importMenu.add(sqlAction);
            Action tdcAction = new AbstractStandardAction(AbstractStandardAction.Type.TDC) {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    importBinary(FileIO.Type.TDC);
                }
            };
            tdcAction.putValue(Action.NAME, "DCDAT Binary Data...");
            tdcAction.putValue(Action.SHORT_DESCRIPTION, "Imports a DataCenter data container file");
            importMenu.add(tdcAction);
            Action xlsAction = new AbstractStandardAction(AbstractStandardAction.Type.XLS) {
                public void actionPerformed(ActionEvent ae) {
                    importXLS();
                }
            };
            xlsAction.putValue(Action.NAME, "Spreadsheet...");
            xlsAction.putValue(Action.SHORT_DESCRIPTION, "Imports Excel spreadsheet data");
            importMenu.add(xlsAction);
            Action txtAction = new AbstractStandardAction(AbstractStandardAction.Type.ABOUT) {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    importTXT();
                }
            };
            txtAction.putValue(Action.NAME, "TXT File...");
            txtAction.putValue(Action.SHORT_DESCRIPTION, "Imports an arbitrary text or CSV data");
            importMenu.add(txtAction);
        }

        menu.add(closeAction);
        menu.addSeparator();
        menu.add(saveAction);
        menu.add(saveAsAction);
        JMenu exportMenu = new JMenu(exportDataAction);
        menu.add(exportMenu);
        exportMenu.add(new AbstractStandardAction(AbstractStandardAction.Type.CSV) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Exports always show the chooser; CSV is stored in float precision, MAT and
                // spreadsheets in double.
                store(FileIO.Type.CSV, true, false, false, Signal.Precision.FLOAT, null, new TaskListener() {
                });
            }
        });
        exportMenu.add(new AbstractStandardAction(AbstractStandardAction.Type.MAT) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                store(FileIO.Type.MAT, true, false, false, Signal.Precision.DOUBLE, null, new TaskListener() {
                });
            }
        });
        exportMenu.add(new AbstractStandardAction(AbstractStandardAction.Type.XLS) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                store(FileIO.Type.XLS_XLSX, true, false, false, Signal.Precision.DOUBLE, null, new TaskListener() {
                });
            }
        });
        menu.add(exportGraphAction);
        menu.addSeparator();
        menu.add(printAction);
        menu.add(pageSetupAction);
        menu.addSeparator();
        // Exit runs the same path as closing the window, including the store question.
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXIT) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                logger.fine("EDT: " + SwingUtilities.isEventDispatchThread());
                exit();
            }
        });
        // The Groups menu holds Load More, New Group and the three submenus that updateGroupsMenu
        // fills.
        menu = new JMenu("Groups");
        menu.setMnemonic(KeyEvent.VK_G);
        out.add(menu);
        menu.add(loadAction);
        menu.add(newGroupAction);
        menu.add(ACTIVE_GROUP_MENU);
        menu.add(EDIT_GROUP_MENU);
        menu.add(DELETE_GROUP_MENU);
        menu = new JMenu("Edit");
        menu.setMnemonic(KeyEvent.VK_E);
        out.add(menu);
        menu.add(new JCheckBoxMenuItem(editAction));

        if (allowAllActions) {
            // The NaN annotation actions appear only with all actions allowed.
            menu.add(addNanAnnsAction);
            menu.add(removeNanAnnsAction);
        }

        menu.add(cropAction);
        menu.add(removeNaNsAction);
        menu.add(removeAction);
        menu.addSeparator();
        menu.add(OPTIONS_ACTION);
        menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        out.add(menu);

        // The Views submenu, the Edit Views entry and the Views Panel toggle appear only with all
        // actions allowed.
        if (allowAllActions) {
            menu.add(VIEWS_MENU);
            Action viewOptionAction = new AbstractAction("Edit Views") {
                public void actionPerformed(ActionEvent evt) {
                    showOptionsDialog("Views");
                }
            };
            viewOptionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            viewOptionAction.putValue(Action.SHORT_DESCRIPTION, "Opens the options dialog for editing Views");
            menu.add(viewOptionAction);
            AbstractAction showViewsAction = new AbstractAction("Views Panel") {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The views panel is shown or hidden from the menu item's state; revalidate
                    // lays out the frame again.
                    VIEWS_SCROLL.setVisible(((JCheckBoxMenuItem) ae.getSource()).isSelected());
                    revalidate();
                }
            };
            showViewsAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
            showViewsAction.putValue(Action.SELECTED_KEY, VIEWS_SCROLL.isVisible());
            showViewsAction.putValue(Action.SHORT_DESCRIPTION, "Shows or hides the Views side panel");
            menu.add(new JCheckBoxMenuItem(showViewsAction));
            menu.addSeparator();
        }

        menu.add(resetAction);
        menu.add(DIVIDER_UP_ACTION);
        menu.add(DIVIDER_DOWN_ACTION);
        menu.add(selectAllAction);
        menu.add(selectNoneAction);
        menu.add(new JCheckBoxMenuItem(showAllAction));
        menu.add(toggleShowAction);
        JMenu fontMenu = new JMenu("Font Size");
        fontMenu.add(fontSizeList);
        fontMenu.setMnemonic(KeyEvent.VK_F);
        fontMenu.setToolTipText("Select graphics font size");
        menu.add(fontMenu);
        JMenu quantityMenu = new JMenu("Quantity Filter");
        quantityMenu.setMnemonic(KeyEvent.VK_Q);
        quantityMenu.setToolTipText("Select quantity visibility");
        quantityMenu.add(filterList);
        menu.add(quantityMenu);
        menu.add(new JCheckBoxMenuItem(percAction));
        menu.add(new JCheckBoxMenuItem(xGridAction));
        menu.add(new JCheckBoxMenuItem(yGridAction));
        menu.add(new JCheckBoxMenuItem(showLinesAction));
        menu.add(new JCheckBoxMenuItem(showMarkersAction));
        menu.add(new JCheckBoxMenuItem(showAnnsAction));
        menu.add(new JCheckBoxMenuItem(antiAliasAction));

        if (allowAllActions) {
            menu.add(new JCheckBoxMenuItem(darkModeAction));
        }

        menu = new JMenu("Tools");
        menu.setMnemonic(KeyEvent.VK_T);
        out.add(menu);
        menu.add(openDirAction);

        // The tool windows appear only with all actions allowed.
        if (allowAllActions) {
            menu.addSeparator();
            menu.add(selectAction);
            menu.add(BatchGUI.getNewAction());
            menu.add(SpectralGUI.getNewAction());
            menu.add(blockDiagramAction);
            Action axesAction = AxesGUI.getNewAction();
            axesAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
            menu.add(axesAction);
            menu.add(BlockLibraryGUI.getOpenAction());
        }

        // User actions follow the built-in tools after a separator.
        if (!userActions.isEmpty()) {
            menu.addSeparator();

            for (Action action : userActions)
                menu.add(action);
        }

        // Extra menus come after Tools and before Help.
        for (JMenu extra : MENUS)
            out.add(extra);

        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        out.add(menu);
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.HELP) {
            public void actionPerformed(ActionEvent evt) {
                SignalMeta.showHelp(null);
            }
        });
        menu.add(SignalMeta.getLicenseAction());
        menu.add(SignalMeta.getAboutAction());
        // Glue on both sides centres the view buttons in the menu bar, with the version menu at
        // the right end.
        out.add(Box.createHorizontalGlue());

        for (JToggleButton button : VIEW_BUTTONS)
            out.add(button);

        out.add(Box.createHorizontalGlue());
        // The version menu starts disabled; the background check below enables it only when a
        // newer release exists.
        JMenu versionMenu = new JMenu(SignalMeta.getVersion());
        versionMenu.setEnabled(false);
        versionMenu.setMnemonic(KeyEvent.VK_U);
        versionMenu.setToolTipText("You're running " + SignalMeta.getTitle() + " " + SignalMeta.getVersion());
        // Clicks do nothing while the menu is disabled; once enabled, a click opens the personal
        // page in the desktop browser when the desktop supports it.
        versionMenu.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                final JMenu source = (JMenu) me.getSource();

                if (!source.isEnabled())
                    return;

                source.setSelected(false);
                URI uri = SignalMeta.getPersonalPage();

                if (uri == null || !Desktop.isDesktopSupported())
                    return;

                try {
                    Desktop.getDesktop().browse(uri);
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Failure opening web browser.", ex);
                }
            }
        });
        out.add(versionMenu);
        // Compares the running version with the latest release in the background.
        new SwingWorker<Object, Object>() {
            protected Void doInBackground() throws Exception {
                Map<String, String> vers = SignalMeta.getLatest();

                // Without a version entry, or with the same version, nothing changes.
                if (!vers.containsKey("version"))
                    return null;

                String latest = vers.get("version");
                String current = SignalMeta.getVersion();

                if (current.equals(latest))
                    return null;

                // Groups are major, minor, an optional patch and an optional suffix after a
                // hyphen. Example: 3.2.1-beta gives 3, 2, 1 and beta; 3.2 gives an empty patch.
                Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.?(\\d*)-?(.*)");
                Matcher latestMatcher = pattern.matcher(latest);
                Matcher thisMatcher = pattern.matcher(current);

                if (latestMatcher.matches() && thisMatcher.matches()) {
                    // Compares major, minor and patch in turn, and the first difference decides: a
                    // lower latest number marks this as an unreleased build, a higher one enables
                    // Upgrade. Example: latest 3.3.0 against 3.2.5 is decided by the minor numbers
                    // 3 and 2.
                    for (int i = 1; i < 4; i++) {
                        try {
                            // An empty patch group fails to parse and ends the comparison without
                            // a verdict.
                            int latestGroup = Integer.parseInt(latestMatcher.group(i));
                            int thisGroup = Integer.parseInt(thisMatcher.group(i));

                            switch (Integer.compare(latestGroup, thisGroup)) {
                                    case -1:
                                        versionMenu.setToolTipText("You're running an unreleased version");
                                        return null;
                                    case 0:
                                        continue;
                                    case 1:
                                        versionMenu.setEnabled(true);
                                        versionMenu.setText("Upgrade");
                                        versionMenu.setToolTipText(
                                                "<html>You're running version " + current + ", do you want to upgrade to "
                                                        + latest + "?<br>"
                                                        + "Select <u>U</u>pgrade to open your webbrowser and download the installer from your personal page.</html>");
                                        return null;
                                    default:
                                        break;
                            }
                        } catch (NumberFormatException ex) {
                            break;
                        }
                    }
                }

                // When the numeric parts decide nothing, a non-blank suffix of the running version
                // sets the special-version tooltip.
                String special = thisMatcher.group(4);

                if (!special.trim().isEmpty())
                    versionMenu.setToolTipText("You're running a special (" + special + ") version");

                return null;
            }
        }.execute();
        return out;
    }

    /**
     * Lays out New, Open and Save, then Reset with the two time spinners and the percentage
     * toggle, Load More, the optional tool windows, and finally status panel, abort button and
     * logo. setData later enables every component of this tool bar, found as the status panel's
     * parent.
     */
    private JToolBar makeToolBar() {
        JToolBar out = new JToolBar(APP_NAME + " Tool Bar");
        out.setBorderPainted(false);
        out.setFloatable(false);
        out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
        out.setOpaque(false);
        out.addSeparator();
        out.add(NEW_ACTION.makeButton());
        out.add(openAction.makeButton());
        out.add(saveAction.makeButton());
        out.addSeparator();
        TIME_SPINNERS[0].setToolTipText("Select start time");
        TIME_SPINNERS[1].setToolTipText("Select end time");
        // Adding the action directly lets the tool bar build a button for it.
        out.add(resetAction);
        out.add(TIME_SPINNERS[0]);
        out.add(TIME_SPINNERS[1]);
        out.add(percAction.makeToggleButton());
        out.addSeparator();
        out.add(loadAction.makeButton());

        if (allowAllActions) {
            out.addSeparator();
            out.add(BatchGUI.getNewAction().makeButton());
            out.add(SpectralGUI.getNewAction().makeButton());
            out.add(blockDiagramAction.makeButton());
            out.add(AxesGUI.getNewAction().makeButton());
        }

        out.addSeparator();
        out.add(STATUS_PANEL);
        out.add(abortButton);
        addLogo(out);
        return out;
    }

    public void removeAxesListeners() {
        this.AXES.removeAxesListeners();
    }

    /**
     * Only windows built afterwards lose the menu.
     */
    public static boolean removeMenu(JMenu menu) {
        if (MENUS.contains(menu)) {
            return MENUS.remove(menu);
        } else {
            return false;
        }
    }

    /**
     * Disabled when the window is cleared and enabled once data are loaded.
     */
    private void setActionsEnabled(boolean enabled) {
        this.dupliAction.setEnabled(enabled);
        this.closeAction.setEnabled(enabled);
        this.saveAction.setEnabled(enabled);
        this.saveAsAction.setEnabled(enabled);
        this.exportDataAction.setEnabled(enabled);
        this.exportGraphAction.setEnabled(enabled);
        this.printAction.setEnabled(enabled);
        this.loadAction.setEnabled(enabled);
        this.cropAction.setEnabled(enabled);
        this.TIME_SPINNERS[0].setEnabled(enabled);
        this.TIME_SPINNERS[1].setEnabled(enabled);
        this.resetAction.setEnabled(enabled);
        this.showAllAction.setEnabled(enabled);
        // toggleShowAction is enabled only by the table's selection listener.
        this.toggleShowAction.setEnabled(false); //special case!
        this.percAction.setEnabled(enabled);
        this.xGridAction.setEnabled(enabled);
        this.yGridAction.setEnabled(enabled);
        this.filterList.setEnabled(enabled);
        this.statsAction.setEnabled(enabled);
    }

    private void setActiveViews(Collection<String> active) {
        logger.fine("Setting active views in " + APP_NAME);
        // ACTIVE_VIEWS keeps every name passed in, but only names present in VIEWS are applied to
        // the model.
        this.ACTIVE_VIEWS.clear();
        this.ACTIVE_VIEWS.addAll(active);
        List<View> views = new ArrayList<>(this.ACTIVE_VIEWS.size());
        for (String key : this.ACTIVE_VIEWS) {
            if (VIEWS.containsKey(key)) {
                views.add(VIEWS.get(key));
            }
        }
        this.MODEL.setActiveViews(views);

        // Value limits are first computed automatically; each view with two finite limits then
        // switches to manual limits, and when several do, the last one applied, in set order,
        // wins.
        this.AXES.setManualValueLimits(false);
        this.AXES.calcValueLimits();

        for (View view : views) { //apply min/max settings for individual signals
            if (Double.isFinite(view.LIMS[0]) && Double.isFinite(view.LIMS[1])) {
                this.AXES.setManualValueLimits(true);
                this.AXES.setLimits(view.LIMS, view.interval);
            }
        }
        // The table's limit columns and the spinners are refreshed for the new limits.
        this.updateTimeRange();
    }

    /**
     * Read while each window is built, so only later windows change.
     */
    public static void setAllActions(boolean allow) {
        allowAllActions = allow;
    }

    private void open(boolean addSignals) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false); //needed to force single filter

        //tables showing the selected file and its signals
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        // The accessory shows the header of the file under the cursor and, when the file has
        // metadata, a table of its signals whose rows can be left out of loading.
        final JTable FILE_TABLE = new JTable();
        final JTable SIGNALS_TABLE = new JTable();

        FILE_TABLE.setBackground(Color.WHITE);
        FILE_TABLE.setFillsViewportHeight(true);
        FILE_TABLE.setOpaque(true);

        SIGNALS_TABLE.setBackground(Color.WHITE);
        SIGNALS_TABLE.setDefaultRenderer(Integer.class, renderer);
        SIGNALS_TABLE.setFillsViewportHeight(true);
        SIGNALS_TABLE.setOpaque(true);
        SIGNALS_TABLE.setToolTipText("Use right mouse-click for more options.");
        SIGNALS_TABLE.getTableHeader().setToolTipText("Drag column left or right. Use right mouse-click for more options.");
        SIGNALS_TABLE.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

            @Override
            public void columnAdded(TableColumnModelEvent tcme) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent tcme) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent tcme) {
                // Moved columns are recorded by the metadata table model and stored after the
                // chooser closes.
                SignalMeta.TableModel.columnMoved(tcme);
            }

            @Override
            public void columnMarginChanged(ChangeEvent ce) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent lse) {
            }
        });

        Action ALL_ACTION = new AbstractAction("Select All") {
            @Override
            public void actionPerformed(ActionEvent event) {
                SignalMeta.TableModel model = (SignalMeta.TableModel) SIGNALS_TABLE.getModel();
                // Marks every signal in the shown file for loading; Select None marks none.
                model.setLoadAll(true);
            }

            private static final long serialVersionUID = -4531282096163039253L;
        };
        Action NONE_ACTION = new AbstractAction("Select None") {
            @Override
            public void actionPerformed(ActionEvent event) {
                SignalMeta.TableModel model = (SignalMeta.TableModel) SIGNALS_TABLE.getModel();
                model.setLoadAll(false);
            }

            private static final long serialVersionUID = -7119730779349866302L;
        };
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a right click opens the popup, with Select All, Select None and one check
                // box per metadata column.
                switch (event.getButton()) {
                    case MouseEvent.BUTTON3:
                        Point point = event.getPoint();
                        JPopupMenu popup = new JPopupMenu();
                        popup.add(new JMenuItem(ALL_ACTION));
                        popup.add(new JMenuItem(NONE_ACTION));

                        for (SignalMeta.TableModel.Column col : SignalMeta.TableModel.Column.values()) {
                            JCheckBoxMenuItem cbItem = new JCheckBoxMenuItem(col.getAction(SIGNALS_TABLE));
                            popup.add(cbItem);
                        }
                        popup.show(SIGNALS_TABLE, point.x, point.y);
                        break;
                    default:
                        break;
                }
            }
        };
        SIGNALS_TABLE.addMouseListener(mouseListener);
        SIGNALS_TABLE.getTableHeader().addMouseListener(mouseListener);

        JScrollPane SIGNALS_SCROLL = new JScrollPane(SIGNALS_TABLE);

        // Both selection actions stay disabled until a file with metadata is selected.
        ALL_ACTION.setEnabled(false);
        NONE_ACTION.setEnabled(false);

        JPanel panel = new JPanel();
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(new JButton(ALL_ACTION));
        buttonPanel.add(new JButton(NONE_ACTION));

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(FILE_TABLE.getTableHeader());
        panel.add(FILE_TABLE);
        panel.add(buttonPanel);
        panel.add(SIGNALS_SCROLL);

        panel.setPreferredSize(new Dimension(600, 500));

        fileChooser.setAccessory(panel);
        fileChooser.setCurrentDirectory(this.openDir);

        fileChooser.setFileFilter(FileIO.Type.ASZ.FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(true);

        fileChooser.setDialogTitle("Select file(s) to " + (addSignals ? "add" : "open"));

        fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
                (PropertyChangeEvent event) -> {
                    File file = (File) event.getNewValue();
                    // Each newly selected readable file has its header read; an unreadable header
                    // is logged and the previous tables stay shown.
                    if (file != null && file.isFile() && file.canRead()) {
                        SignalMeta.Header header;
                        try {
                            header = new SignalMeta.Header(file);
                        } catch (IOException exception) {
                            logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            return;
                        }
                        ALL_ACTION.setEnabled(!header.METAS.isEmpty());
                        NONE_ACTION.setEnabled(!header.METAS.isEmpty());
                        FILE_TABLE.setModel(new SignalMeta.FileModel(header));
                        Skin.packTable(FILE_TABLE);
                        // Files without metadata show the file's format release in place of the
                        // signal table.
                        if (header.METAS.isEmpty()) {
                            SIGNALS_SCROLL.setViewportView(new JLabel("No meta data available for Annotated Signal version " + header.RELEASE));
                        } else {
                            SIGNALS_TABLE.setModel(new SignalMeta.TableModel(header.METAS));
                            SIGNALS_SCROLL.setViewportView(SIGNALS_TABLE);
                        }
                        SignalMeta.TableModel.formatTable(SIGNALS_TABLE);
                    }
                });
        int openOption = fileChooser.showDialog(this, addSignals ? "Add" : "Open");
        // Pending column events are handled and the column layout stored whether or not a file was
        // chosen.
        SignalMeta.TableModel.processPendingEvents();
        SignalMeta.TableModel.store();
        switch (openOption) {
            case JFileChooser.APPROVE_OPTION:
                TableModel model = SIGNALS_TABLE.getModel();
                Set<Integer> skips;
                // Skips come from the signal table only when it holds a metadata model; with no
                // file previewed nothing is skipped.
                if (model instanceof SignalMeta.TableModel) {
                    skips = ((SignalMeta.TableModel) model).getSkips();
                } else {
                    skips = Collections.emptySet();
                }
                this.setLastOpenDir(fileChooser.getCurrentDirectory());

                // The sorted set drops duplicate paths and fixes the loading order.
                Set<File> FILES = new TreeSet<>(FILE_COMPARATOR);
                FILES.addAll(Arrays.asList(fileChooser.getSelectedFiles()));
                if (FILES.isEmpty()) {
                    return;
                }
                this.open(FILES, skips, addSignals);
            // The approve case falls through to default, which does nothing.
            default:
        }
    }

    /**
     * Loads the given files and merges their signals; current signals are cleared first unless adding.
     *
     * @param files to be opened
     * @param skips signal indices to skip, applied only when a single file is opened
     * @param addSignals whether to add to the current signals
     */
    void open(Collection<File> files, Collection<Integer> skips, boolean... addSignals) {

        // Store targets are forgotten, so the next save asks for a file.
        this.STORE_FILES.clear();
        final boolean EMPTY = this.AXES.SIGNALS.isEmpty();
        // Without an explicit flag, files are added when signals are already shown. Example:
        // open(files, skips) on an empty window replaces; on a loaded window it adds.
        final boolean ADD = (addSignals.length > 0) ? addSignals[0] : !EMPTY;
        final List<File> FILES = new ArrayList<>(files);
        final long[] axesLims0 = this.AXES.getTimeLimits();
        this.setCursor(Skin.WAIT_CURSOR);
        // A single file opened into an empty window names the window at once; done() sets lastFile
        // again from the final outcome.
        this.lastFile = EMPTY && FILES.size() == 1 ? FILES.get(0) : null;
        this.abortButton.setVisible(true);
        // Skips are indices for one file; with several files no signal is skipped.
        final Set<Integer> SKIPS = FILES.size() == 1 ? new HashSet<>(skips) : Collections.emptySet();

        final SwingWorker<List<Signal>, Double> load = new SwingWorker<List<Signal>, Double>() {
            @Override
            public List<Signal> doInBackground() {

                // Editing mode is switched off for the load.
                TrendGUI.this.editAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);

                List<List<Signal>> signals = new ArrayList<>();
                // The current signals are the first list, so when adding they take part in the
                // merge; when replacing, clear ran first and this list is empty.
                signals.add(TrendGUI.this.AXES.SIGNALS); //in case of adding new signals

                int file = 0;
                for (File f : FILES) {
                    if (TrendGUI.this.abort) {
                        break;
                    }
                    // hasChanged becomes true when adding and false when replacing.
                    TrendGUI.this.hasChanged = ADD;
                    try {
                        signals.add(Signal.load(f, SKIPS));
                        final Element elm = SignalMeta.getRecentFilesElement(TrendGUI.class);
                        // Each loaded file is added to the recent files element; the configuration
                        // is stored in done().
                        FileIO.addRecentFile(elm, f);
                    } catch (IOException exception) {
                        TrendGUI.this.STATUS_PANEL.publish(exception);
                    }
                    // Progress counts files: 2 of 4 loaded gives 50.
                    setProgress(100 * ++file / FILES.size());
                    // Each file updates openDir, so the last loaded folder wins.
                    TrendGUI.this.openDir = f.getParentFile();
                }

                //merge signal lists of loaded signal files
                int size0 = signals.size();
                // Lists are merged pairwise in rounds, each pair on a pool thread, until one list
                // remains. Example: 5 lists take three rounds, 5 to 3 to 2 to 1.
                ExecutorService threadPool = Executors.newCachedThreadPool();
                List<Future<List<Signal>>> futures = new ArrayList<>();
                while (!TrendGUI.this.abort) {
                    // Progress in this phase is the number of lists left relative to the start:
                    // with 5 lists it shows 100, then 60, then 40.
                    setProgress(100 * signals.size() / Math.max(1, size0));
                    for (int i = 0; i < signals.size(); i++) {
                        //process first pair of lists
                        List<Signal> sgnls = new ArrayList<>(signals.get(i));
                        // i advances inside the loop to take the pair's second list; an odd list
                        // out is merged on its own.
                        if (++i < signals.size()) {
                            sgnls.addAll(signals.get(i));
                        }
                        futures.add(threadPool.submit(new MergeTask(sgnls)));
                    }
                    signals.clear(); //results are stored in futures
                    try {
                        for (Future<List<Signal>> future : futures) {
                            signals.add(future.get());
                        }
                    } catch (InterruptedException | ExecutionException exception) {
                        TrendGUI.this.STATUS_PANEL.publish(exception);
                        break; //TODO: stop remaining threads
                    }
                    futures.clear(); //store only "current" futures
                    // The loop ends after the round that leaves a single list.
                    if (signals.size() <= 1) { //also in case signals.size() == 0
                        break;
                    }
                }
                System.gc(); //force garbage collection to limit memory consumption
                // The merged list is the only element left; after an abort or failure, the first
                // list is returned as it stands.
                return signals.isEmpty() ? Collections.emptyList() : signals.get(0);
            }

            @Override
            public void done() {
                try {
                    // The result goes through addData, which merges it with what the axes show and
                    // restores the row selection.
                    TrendGUI.this.addData(get());
                } catch (InterruptedException | ExecutionException exception) {
                    TrendGUI.this.STATUS_PANEL.publish(exception);
                }
                // When adding, the time window goes back to what it was before loading.
                if (ADD) {
                    TrendGUI.this.setLimits(axesLims0);
                }

                TrendGUI.this.updateViews();

                // Only a single file opened into an empty or cleared window becomes lastFile; the
                // window then counts as changed only when some of its signals were skipped.
                TrendGUI.this.lastFile = !ADD && FILES.size() == 1 ? FILES.get(0) : null;
                if (TrendGUI.this.lastFile != null) {
                    TrendGUI.this.setLastOpenDir(TrendGUI.this.lastFile.getParentFile());
                    TrendGUI.this.hasChanged = !SKIPS.isEmpty();
                }
                TrendGUI.this.updateTitle();

                try {
                    // Storing writes out the recent files added in the worker.
                    SignalMeta.storeConfig(TrendGUI.class);
                } catch (Exception exception) {
                    TrendGUI.this.STATUS_PANEL.publish(exception);
                }
                final DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<>();
                for (Signal.Quantity signal : TrendGUI.this.getQuantities()) {
                    listModel.addElement(signal);
                }
                TrendGUI.this.filterList.setModel(listModel);

                TrendGUI.this.updateRecentFilesMenu();

                TrendGUI.this.openDirAction.putValue(Action.SHORT_DESCRIPTION, "Open containing folder ("
                        + TrendGUI.this.openDir + ")");

                TrendGUI.this.setActionsEnabled(true);
                TrendGUI.this.abortButton.setVisible(false);
                TrendGUI.this.abort = false;
                TrendGUI.this.setCursor(null);
                TrendGUI.this.STATUS_PANEL.setProgress(0.0f);
            }
        };
        // The worker's progress of 0 to 100 is shown as 0 to 1 on the status bar.
        load.addPropertyChangeListener((PropertyChangeEvent event) -> {
            switch (event.getPropertyName()) {
                case "progress":
                    int progress = (Integer) event.getNewValue();
                    STATUS_PANEL.setProgress(progress / 100.0f);
                    break;
                default:
            }
        });
        // Adding, or opening into an empty window, starts at once; replacing loaded signals runs
        // clear first, which may ask to store changes, and loads only when that completes.
        if (ADD || EMPTY) {
            load.execute();
        } else {
            this.clear(new TaskListener() {
                @Override
                public void taskCompleted() {
                    load.execute();
                }
            });
        }
    }

    /**
     * openDir is set even to null, but the shared lastDir, the tooltip and the stored attribute
     * change only for a non-null directory.
     */
    void setLastOpenDir(File dir) {
        this.openDir = dir;
        if (dir == null) {
            return;
        }
        lastDir = dir;
        this.openDirAction.putValue(Action.SHORT_DESCRIPTION, "Open containing folder: " + this.openDir);
        try {
            final Element ROOT = SignalMeta.getConfig(TrendGUI.class).getDocumentElement();
            ROOT.setAttributeNS(null, "last-open-dir", dir.getAbsolutePath());
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure storing last open directory.", exception);
        }
    }

    /**
     * Applied to this window's axes and stored for later windows; other open windows keep their
     * setting.
     */
    void setAntiAliasing(boolean antiAliasing) {
        this.AXES.setAntiAliasing(antiAliasing);
        try {
            final Element ROOT = SignalMeta.getConfig(TrendGUI.class).getDocumentElement();
            ROOT.setAttributeNS(null, "anti-aliasing", antiAliasing ? "true" : "false");
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure storing anti-aliasing.", exception);
        }
    }

    /**
     * Only stores the map's name in the configuration; nothing here applies it to the axes.
     */
    void setColourMap(Skin.ColorMap colourMap) {
        try {
            final Element ROOT = SignalMeta.getConfig(TrendGUI.class).getDocumentElement();
            ROOT.setAttributeNS(null, "colour-map", colourMap.name());
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure storing colour map.", exception);
        }
    }

    /**
     * The skin change is global; here only this window's axes, table and status panel get the new
     * colours before repainting.
     */
    public void setDarkMode(boolean dark) {
        Skin.setDarkMode(dark);
        for (JComponent comp : new JComponent[]{this.AXES, this.TABLE, this.STATUS_PANEL}) {
            comp.setBackground(Skin.getBackground());
            comp.setForeground(Skin.getForeground());
        }
        repaint();
    }

    /**
     * A set of data to be plotted.
     *
     * @param signals the signals to plot, an empty list clears the data
     * @param visibility the visibility per signal; if its length differs from
     * the number of signals, its first value (or {@code true}) is used for every signal
     * @throws NullPointerException if {@code signals == null || visibility == null}
     */
    public void setData (List<Signal> signals, boolean... visibility) {
        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object(){}.getClass().getEnclosingMethod().getName(), "Setting data: " +  (signals == null ? "null" : signals.size()));
        // A visibility array of the wrong length is replaced by one of the right length filled
        // with its first value, or true when empty, and the method runs once more. Example: 4
        // signals with {false} are all hidden.
        if (visibility.length != signals.size()) {
            boolean[] vis = new boolean[signals.size()];
            Arrays.fill(vis, visibility.length > 0 ? visibility[0] : true);
            setData(signals, vis);
            return;
        }
        // The clone keeps the caller's array apart from the one the records are built from.
        boolean[] vis = visibility.clone();
        // The update touches Swing components, so it runs on the event thread: directly when
        // already there, otherwise through invokeAndWait, which blocks the caller until it has
        // finished.
        Runnable update = () -> {
            logger.fine("Updating.");
            setCursor(Skin.WAIT_CURSOR);
            // An empty list clears axes and model and disables the data actions.
            if (signals.isEmpty()) {
                AXES.clear();
                MODEL.clear();
                TABLE_SCROLL.revalidate();

                setCursor(null);
                setActionsEnabled(false);
                return;
            }

            // save states
            boolean clean = AXES.SIGNALS.isEmpty();
            // Time limits, rulers, column widths and sort keys are captured before AXES.setData
            // and MODEL.setData replace them.
            long[] axesLims0 = AXES.getTimeLimits();
            List<AxesSignal.Ruler> rulers = new ArrayList<>(AXES.getRulers());
            TableColumnModel columnModel = TABLE.getColumnModel();
            int[] colWidths = new int[columnModel.getColumnCount()];
            for(int i = 0; i < colWidths.length; ++i) {
                colWidths[i] = columnModel.getColumn(i).getWidth();
            }
            @SuppressWarnings("unchecked")
            RowSorter<SignalTableModel> rowSorter = (RowSorter<SignalTableModel>) TABLE.getRowSorter();
            List<RowSorter.SortKey> sortKeys = new ArrayList<>();
            if (rowSorter != null) {
                sortKeys.addAll(rowSorter.getSortKeys());
            }

            AXES.setData(signals, vis);
            int i = 0;
            List<SignalTableModel.Record> data = new ArrayList<>();
            for (Signal signal : signals) {
                String tag = signal.getTag();
                String name = signal.getName();
                // The AxesSignal hash identifies the signal in MANUAL_LIMS.
                int hash = AxesSignal.hashCode(signal);
                SignalTableModel.Record record = new SignalTableModel.Record(tag, name, signal.getUnit());
                // Line styles are assigned by position and record.number counts from 1. Example:
                // the third signal gets style 2 and number 3.
                record.lineStyle = LineStyle.getLineStyle(i);
                record.visible = vis[i++];
                record.number = i;
                // A signal with stored manual limits starts with auto range off and those limits
                // applied to the axes.
                record.autoRange = !MANUAL_LIMS.containsKey(hash);
                if (!record.autoRange) {
                    double[] lims = MANUAL_LIMS.get(hash);
                    record.LIMITS[0] = lims[0];
                    record.LIMITS[1] = lims[1];
                    AXES.setLimits(lims, signal);
                }
                data.add(record);
            }
            MODEL.setData(data);

            // The model listens to ruler changes so its ruler columns follow the axes.
            AXES.addRulerListener(MODEL);
            if (clean) {
                AXES.addRuler();
            } else {
                // restore states
                for (AxesSignal.Ruler ruler : rulers) {
                    AXES.addRuler(ruler.time);
                }
                // The old time window is restored, and replacing existing data marks the window
                // changed.
                setLimits(axesLims0);
                hasChanged = true;
                // The saved sort keys are put back so the rows keep their order.
                if (rowSorter != null) {
                    rowSorter.setSortKeys(sortKeys);
                    TABLE.setRowSorter(rowSorter);
                }
                // restore column widths
                columnModel = TABLE.getColumnModel();
                // Saved widths are copied by index; columns that no longer exist, for example
                // after a ruler went away, are logged and skipped.
                for(int j = 0; j < colWidths.length; ++j) {
                    if (j < columnModel.getColumnCount()) {
                        columnModel.getColumn(j).setPreferredWidth(colWidths[j]);
                    } else {
                        logger.warning(String.format("Requested unavailable column %d of %d.", j, columnModel.getColumnCount()));
                    }
                }
            }
            // New ruler columns start empty, so they are filled with the values at the rulers.
            updateRulerColumns();
            Skin.packTable(TABLE);
            MODEL.setShowMarkers(AXES.showMarkers);
            fixColumnWidths();

            // Absolute time shows date and time in the spinners, relative time only hours down to
            // milliseconds.
            if (AXES.absTime) {
                ((JSpinner.DateEditor) TIME_SPINNERS[0].getEditor()).getFormat().applyPattern(DATE_FORMATS[0]);
                ((JSpinner.DateEditor) TIME_SPINNERS[1].getEditor()).getFormat().applyPattern(DATE_FORMATS[0]);
            } else {
                ((JSpinner.DateEditor) TIME_SPINNERS[0].getEditor()).getFormat().applyPattern(DATE_FORMATS[2]);
                ((JSpinner.DateEditor) TIME_SPINNERS[1].getEditor()).getFormat().applyPattern(DATE_FORMATS[2]);
            }

            // enable components
            Container toolBar = STATUS_PANEL.getParent();
            // Every tool bar component is enabled, reached through the status panel's parent.
            for (Component component : toolBar.getComponents()) {
                component.setEnabled(true);
            }

            updateTimeRange();
            // Views are applied again to the new rows; a copy is passed because setActiveViews
            // clears ACTIVE_VIEWS before refilling it.
            setActiveViews(new HashSet<>(ACTIVE_VIEWS));

            // Example status text: 2 signals, active views: 'A' 'B'.
            String msg = signals.size() + " signal"+(signals.size() == 1 ? "" : "s");
            if (!ACTIVE_VIEWS.isEmpty()) {
                msg += ", active views:";
                for (String activeView : ACTIVE_VIEWS) {
                    msg += " '"+activeView+"'";
                }
            }
            STATUS_PANEL.setString(msg);

            setCursor(null);
            setActionsEnabled(true);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            try {
                // An exception inside the update is shown in the status panel.
                SwingUtilities.invokeAndWait(update);
            } catch (InterruptedException | InvocationTargetException exception) {
                STATUS_PANEL.publish(exception);
            }
        }
    }

    /**
     * Sets the position of the divider between the signal plot and the
     * signal table.
     * @param value The new divider location.
     */
    public void setDividerLocation(int value) {
        SPLIT_PANE.setDividerLocation(value);
    }

    /**
     * The font size is global in Skin and stored in the configuration; only this window's axes get
     * the new font here.
     */
    void setFontSize (int fontSize) {
        Skin.setFontSize(fontSize);
        AXES.setFont(Skin.getFont());
        try {
            Element config = SignalMeta.getConfig(TrendGUI.class).getDocumentElement();
            config.setAttributeNS(null, "font-size", Integer.toString(fontSize));
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure storing font size.", exception);
        }
    }

    public void setGroup (Group group) {
        // A non-null group is added or replaces the entry of the same name; null only clears the
        // active group.
        if (group != null) {
            GROUPS.put(group.NAME, group);
        }
        if (group == null) {
            loadAction.putValue(AbstractAction.SHORT_DESCRIPTION, "Select a group to load more signals");
        } else {
            loadAction.putValue(AbstractAction.SHORT_DESCRIPTION, "<html>Loads more signals from group: <i>"+group.NAME+"</i></html>");
        }
        // Load More is usable only with an active group.
        loadAction.setEnabled(group != null);

        selectedGroup = group == null ? "" : group.NAME;

        // The group menus are rebuilt so radio selection, edit and delete lists match GROUPS.
        updateGroupsMenu();

        // store updated group
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();
            NodeList groupsNodes = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "groups");
            // Old groups elements are removed together with empty text nodes of their parent, then
            // one new element holding every known group and the selected name is appended to the
            // root.
            for (int i = 0; i < groupsNodes.getLength(); ++i) {
                Node groups = groupsNodes.item(i);
                Node parent = groups.getParentNode();
                parent.removeChild(groups);
                NodeList children = parent.getChildNodes();
                for (int j = 0; j < children.getLength(); ++j) {
                    Node child = children.item(j);
                    switch (child.getNodeType()) {
                        case Node.TEXT_NODE:
                            if (child.getTextContent().isEmpty()) {
                                parent.removeChild(child);
                            }
                            break;
                    }
                }
            }
            Element groups = confDoc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "groups");
            // An empty selected attribute stands for no active group.
            groups.setAttributeNS(null, "selected", selectedGroup);
            config.appendChild(groups);
            for (Group thisGroup : GROUPS.values()) {
                groups.appendChild(thisGroup.makeElement(confDoc));
            }
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure storing groups.", exception);
        }
    }

    /**
     * Sets the time axis limits and updates the displayed time range.
     *
     * @param newLimits the new time limits
     */
    void setLimits (long[] newLimits) {
        // Limits are milliseconds, start then end; updateTimeRange writes them back into the
        // spinners, whose listeners ignore unchanged values.
        logger.logp(Level.FINER, TrendGUI.class.getName(), new Object(){}.getClass().getEnclosingMethod().getName(), "Setting time limits.");
        AXES.setLimits(newLimits);
        AXES.repaint();
        updateTimeRange();
    }

    /**
     * Sets the logo, scaled to a height of 24 pixels.
     *
     * @param logo the new logo
     */
    public static void setLogo(Image logo) {
        // A width of -1 keeps the aspect ratio while the height becomes 24 pixels.
        Skin.setLogo(logoImage = logo.getScaledInstance(-1, 24, Image.SCALE_SMOOTH));
    }

    void setPercentageScale (boolean percentage) {
        // The action's selected state is set here so calls from code, such as duplicate, also
        // update the check box and toggle button.
        percAction.putValue(AbstractStandardAction.SELECTED_KEY, percentage);
        AXES.setPercentageScale(percentage);
        updateTimeRange();
    }

    // Non-public GUI methods

    void setShowAnnotations (boolean show) {
        // Stored in the configuration, so later windows start with the same setting.
        showAnnsAction.putValue(AbstractStandardAction.SELECTED_KEY, show);
        AXES.setShowAnnotations(show);
        try {
            Element config = SignalMeta.getConfig(TrendGUI.class).getDocumentElement();
            config.setAttributeNS(null, "show-annotations", show ? "true" : "false");
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Failure storing show annotations.", exception);
        }
    }

    void setShowLines (boolean show) {
        showLinesAction.putValue(AbstractStandardAction.SELECTED_KEY, show);
        AXES.setShowLines(show);
        MODEL.setShowLines(show);
        // Lines and markers are never both off: turning lines off while markers are off turns
        // markers on. The mutual calls stop after one step because the other flag is then true.
        if (!show && !AXES.showMarkers) {
            setShowMarkers(true);
            showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, true);
        }
    }

    void setShowMarkers (boolean show) {
        showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, show);
        AXES.setShowMarkers(show);
        MODEL.setShowMarkers(show);
        // Same rule from the marker side: turning markers off while lines are off turns lines on.
        if (!show && !AXES.showLines) {
            setShowLines(true);
            showLinesAction.putValue(AbstractStandardAction.SELECTED_KEY, true);
        }
    }

    private void showExportGraphicsDialog () {
        // The format choice is static, so it is shared by all windows and kept between dialogs;
        // PNG is the starting choice.
        if (exportFormat == null) {
            exportFormat = FileIO.Type.PNG;
        }
        JComboBox<FileIO.Type> comboBox = new JComboBox<>();
        comboBox.addItem(FileIO.Type.BMP);
        comboBox.addItem(FileIO.Type.JPEG);
        comboBox.addItem(FileIO.Type.PNG);
        comboBox.setSelectedItem(exportFormat);
        comboBox.addActionListener(event -> exportFormat = (FileIO.Type) (((JComboBox) event.getSource()).getSelectedItem()));
        int loc = SPLIT_PANE.getDividerLocation();
        int min = SPLIT_PANE.getMinimumDividerLocation();
        final int max = SPLIT_PANE.getMaximumDividerLocation();
        // The divider spinner starts at the current position clamped to the maximum.
        loc = Math.min(loc, max);
        final SpinnerNumberModel widthModel = new SpinnerNumberModel(getWidth(), 0, null, 1);
        final SpinnerNumberModel heightModel = new SpinnerNumberModel(getHeight(), 0, null, 1);
        final SpinnerNumberModel dividerModel = new SpinnerNumberModel(loc, min, max, 1);
        // Resizing the axes writes the frame's new size into the width and height spinners; the
        // listener is removed when the dialog closes.
        final ComponentListener compListener = new ComponentAdapter () {

            @Override
            @SuppressWarnings("synthetic-access")
            public void componentResized (ComponentEvent event) {
                Dimension size = getSize();
                widthModel.setValue(size.width);
                heightModel.setValue(size.height);
            }
        };
        AXES.addComponentListener(compListener);
        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setLayout(new GridBagLayout());
        controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        controlPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.BOTH;
        c.gridy = -1;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridx = 0;
        ++c.gridy;
        controlPanel.add(new JLabel("File format"), c);
        ++c.gridx;
        controlPanel.add(comboBox, c);
        c.gridx = 0;
        ++c.gridy;
        controlPanel.add(new JLabel("Width"), c);
        ++c.gridx;
        JSpinner widthSpinner = new JSpinner(widthModel);
        // Changing the width resizes the whole window.
        widthSpinner.addChangeListener((ChangeEvent event) -> {
            setSize((Integer) widthModel.getValue(), (Integer) heightModel.getValue());
        });
        controlPanel.add(widthSpinner, c);
        c.gridx = 0;
        ++c.gridy;
        controlPanel.add(new JLabel("Height"), c);
        ++c.gridx;
        JSpinner heightSpinner = new JSpinner(heightModel);
        // Changing the height also refreshes the divider's bounds and value from the split pane,
        // since a new height moves the maximum.
        heightSpinner.addChangeListener((ChangeEvent event) -> {
            setSize((Integer) widthModel.getValue(), (Integer) heightModel.getValue());
            dividerModel.setMinimum(SPLIT_PANE.getMinimumDividerLocation());
            dividerModel.setMaximum(SPLIT_PANE.getMaximumDividerLocation());
            dividerModel.setValue(SPLIT_PANE.getDividerLocation());
        });
        controlPanel.add(heightSpinner, c);
        c.gridx = 0;
        ++c.gridy;
        controlPanel.add(new JLabel("Divider location"), c);
        ++c.gridx;
        JSpinner dividerSpinner = new JSpinner(dividerModel);
        dividerSpinner.addChangeListener((ChangeEvent event) -> {
            SPLIT_PANE.setDividerLocation((Integer) dividerModel.getValue());
        });
        controlPanel.add(dividerSpinner, c);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setOpaque(false);
        buttonPanel.add(Box.createHorizontalGlue());
        JButton exportButton = new JButton(new AbstractStandardAction(AbstractStandardAction.Type.EXPORT) {

            @Override
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(ActionEvent event) {
                ((Window) ((JComponent) event.getSource()).getTopLevelAncestor()).dispose();
                // The size dialog is closed first, then a chooser proposes the last file exported
                // in this format or a name built from the last loaded file with the format's
                // extension.
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setApproveButtonMnemonic('E');
                fileChooser.setCurrentDirectory(storeDir);
                fileChooser.setDialogTitle("Export Graphics");
                fileChooser.setFileFilter(exportFormat.FILE_FILTER);
                fileChooser.setFileHidingEnabled(true);
                fileChooser.setMultiSelectionEnabled(false);
                if (STORE_FILES.containsKey(exportFormat)) {
                    fileChooser.setSelectedFile(STORE_FILES.get(exportFormat));
                } else if (lastFile != null) {
                    String[] fileParts = FileIO.getFileParts(lastFile);
                    fileChooser.setSelectedFile(new File(new File(fileParts[0]), fileParts[1]+'.'+exportFormat.FILE_FILTER.getExtensions()[0]));
                }
                switch(fileChooser.showDialog(TrendGUI.this, "Export")) {
                    case JFileChooser.APPROVE_OPTION:
                        File file = fileChooser.getSelectedFile();
                        if (file == null) {
                            return;
                        }
                        // A name without the format's extension gets it appended.
                        if (!exportFormat.FILE_FILTER.accept(file)) {
                            file = new File(file.getParentFile(),
                                file.getName()+'.'+exportFormat.FILE_FILTER.getExtensions()[0]);
                        }
                        File FILE = file;
                        // The export runs in a worker; an IOException message becomes the status
                        // text, and an empty string means success.
                        SwingWorker<String, Void> exportTask = new SwingWorker<String, Void>() {

                            @Override
                            public String doInBackground() {
                                try {
                                    exportGraphics(FILE, exportFormat);
                                    return "";
                                } catch (IOException exception) {
                                    return exception.getMessage();
                                }
                            }

                            @Override
                            @SuppressWarnings("synthetic-access")
                            public void done() {
                                if (isCancelled()) {
                                    STATUS_PANEL.setString("Graphics export cancelled");
                                } else {
                                    try {
                                        STATUS_PANEL.setString(get());
                                        // A completed export sets the store directory of this
                                        // window and the shared lastDir.
                                        storeDir = lastDir = FILE.getParentFile();
                                    } catch (InterruptedException | ExecutionException exception) {
                                        STATUS_PANEL.publish(exception);
                                    }
                                }
                                STATUS_PANEL.clear();
                                setCursor(null);
                            }
                        };
                        // An existing file needs confirmation; Cancel cancels the task before it
                        // ever started, and done() then runs with isCancelled true.
                        if (file.exists()) {
                            JButton[] buttons = {
                                new JButton(new AbstractAction("OK") {

                                    @Override
                                    public void actionPerformed(ActionEvent event) {
                                        ((Window) ((JComponent) event.getSource()).getTopLevelAncestor()).dispose();
                                        exportTask.execute();
                                    }
                                }),
                                new JButton(new AbstractAction("Cancel") {

                                    @Override
                                    public void actionPerformed(ActionEvent event) {
                                        ((Window) ((JComponent) event.getSource()).getTopLevelAncestor()).dispose();
                                        exportTask.cancel(false);
                                    }
                                })
                            };
                            buttons[0].setMnemonic('O');
                            buttons[1].setMnemonic('C');
                            Skin.showOptionDialog(new JFrame(TrendGUI.APP_NAME), String.format("Replace existing file?\n%s", file),
                                buttons, null, TrendGUI.this);
                        } else {
                            exportTask.execute();
                        }
                }
            }
        });
        buttonPanel.add(exportButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 10)));
        buttonPanel.add(new JButton(new AbstractStandardAction(AbstractStandardAction.Type.CANCEL) {

            @Override
            public void actionPerformed (ActionEvent event) {
                ((Window) ((JComponent) event.getSource()).getTopLevelAncestor()).dispose();
            }
        }));
        // The dialog is a plain frame kept on top of the window it resizes.
        JFrame dialog = new JFrame(APP_NAME+" >> Size");
        dialog.setContentPane(Skin.makePanel(controlPanel));
        Skin.addEscapeDispose(dialog);
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            @SuppressWarnings("synthetic-access")
            public void windowClosed(WindowEvent event) {
                AXES.removeComponentListener(compListener);
            }
        });
        dialog.add(buttonPanel, BorderLayout.PAGE_END);
        // Always on top, so the dialog stays visible while the main window changes size behind it.
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setIconImages(Skin.iconImages());
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * One options window serves all frames; it is built on first use with the current views,
     * restored if iconified, and focused on the given module.
     */
    static void showOptionsDialog(String focusModule) {
        if (optionsGUI == null) {
            optionsGUI = new OptionsGUI(VIEWS.values());
        }
        optionsGUI.setExtendedState(JFrame.NORMAL);
        optionsGUI.setFocus(focusModule);
        optionsGUI.setVisible(true);
    }

    /**
     * Removes only the iconified bit and keeps the others. Example: iconified and maximised, 1
     * plus 6 = 7, becomes 6, so the window comes back maximised.
     */
    public void showRestore() {
        int extState = getExtendedState();
        if ((extState & JFrame.ICONIFIED) == JFrame.ICONIFIED) {
            setExtendedState(extState - JFrame.ICONIFIED);
        }
        setVisible(true);
    }

    private void showStatisticsDialog() {
    }

    private void showStoreDialog(final FileIO.Type fileType,
        boolean showDialog, boolean visibleSignals, boolean currentWindow,
        Signal.Precision precision) {

        // The combo labels double as values: the OK action compares the selections against these
        // strings.
        final String
                VIS_WIN = "Visible time range only", ALL_WIN = "Complete time" +
                " range", ALL_SIGNALS = "All signals", VIS_SIGNALS =
                "Visible signals only";

        // {{ gui objects
        JComboBox<String> signalsCombo = new JComboBox<>(new String[]
        { ALL_SIGNALS, VIS_SIGNALS });
        signalsCombo.setSelectedItem(
                visibleSignals ? VIS_SIGNALS : ALL_SIGNALS);

        JComboBox<String> timeRangeCombo = new JComboBox<>(new String[]
        { ALL_WIN, VIS_WIN });
        timeRangeCombo.setSelectedItem(currentWindow ? VIS_WIN : ALL_WIN);

        // The precision combo is shown only with all actions allowed; otherwise the precision
        // passed in is what store receives.
        JComboBox<Signal.Precision> precisionCombo = new JComboBox<>(
                new Signal.Precision[]
                        { Signal.Precision.DOUBLE, Signal.Precision.FLOAT,
                                Signal.Precision.SHORT,
                                Signal.Precision.BYTE });
        precisionCombo.setSelectedItem(precision);
        JComboBox<String>
                versionCombo = new JComboBox<>(new String[]
                { "22.12", "18.01", "14.10" });
        // 22.12 is preselected, the same version that Save uses.
        versionCombo.setSelectedItem("22.12");
        // }}

        // {{ options panel
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        optionsPanel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.BOTH;
        c.gridy = -1;
        c.insets = new Insets(2, 2, 2, 2);

        c.gridx = 0;
        c.gridy++;
        optionsPanel.add(new JLabel("Signals"), c);
        c.gridx++;
        optionsPanel.add(signalsCombo, c);

        c.gridx = 0;
        c.gridy++;
        optionsPanel.add(new JLabel("Time range"), c);
        c.gridx++;
        optionsPanel.add(timeRangeCombo, c);

        if (allowAllActions) {
            c.gridx = 0;
            c.gridy++;
            optionsPanel.add(new JLabel("Numeric precision"), c);
            c.gridx++;
            optionsPanel.add(precisionCombo, c);
        }

        c.gridx = 0;
        c.gridy++;
        optionsPanel.add(new JLabel("Version"), c);
        c.gridx++;
        optionsPanel.add(versionCombo, c);
        // }}

        // {{ base settings
        final JFrame dialog = new JFrame(APP_NAME + " >> Save");

        AbstractAction okAction = new AbstractAction("OK") {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                // The OK action reads all four choices and passes them to store, which shows the
                // file chooser next when showDialog is true.
                boolean visWin =
                        timeRangeCombo.getSelectedItem().equals(VIS_WIN);
                boolean visSignals = signalsCombo.getSelectedItem()
                        .equals(VIS_SIGNALS);
                Signal.Precision precision =
                        precisionCombo.getItemAt(precisionCombo.getSelectedIndex());
                String version =
                        versionCombo.getItemAt(versionCombo.getSelectedIndex());

                store(fileType, showDialog, visSignals, visWin, precision, version, new TaskListener() {
                });
            }
        };

        AbstractAction disposeAction = new AbstractAction("Cancel") {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };

        AbstractAction enterAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Component focusOwner = dialog.getFocusOwner();

                if (focusOwner != null && focusOwner instanceof AbstractButton) {
                    ((AbstractButton) focusOwner).doClick();
                }
            }
        };

        final AbstractAction forwardAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.transferFocus();
            }
        };

        final AbstractAction backwardAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.transferFocusBackward();
            }
        };
        // }}

        JButton okButton = new JButton(okAction);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.add(okButton);
        buttonPanel.add(new JButton(disposeAction));

        JPanel contentPane = Skin.makePanel(optionsPanel);
        contentPane.getActionMap().put("disposeAction",
                disposeAction);
        contentPane.getActionMap().put("enterAction",
                enterAction);
        // Escape cancels and Enter clicks the focused button.
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "disposeAction");
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "enterAction");
        dialog.setContentPane(contentPane);
        dialog.add(buttonPanel, BorderLayout.PAGE_END);
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setIconImages(Skin.iconImages());
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // OK gets the focus, so Enter confirms the defaults.
        okButton.requestFocusInWindow();
        dialog.setVisible(true);
    }

    @Override
    public void signalsImported(final DCS.SignalsImportedEvent event) {
        // Callback for single-file ASC and CSV imports started with this window as listener.
        Throwable exception = event.getException();
        if (exception != null) {// failure
            STATUS_PANEL.publish(exception);
        } else {
            final File file = event.getFile();
            final List<Signal> signals = event.getSignals();
            // A null list without an exception is reported as an unknown failure for that file.
            if (signals == null) {
                STATUS_PANEL.severe("Unknown failure importing: " + file);
            } else {// success
                // The new signals replace the current ones only after clear completes, which may
                // ask to store changes first.
                clear(new TaskListener() {

                    @Override
                    public void taskCompleted() {
                        setData(signals);
                        lastFile = file;
                        // The window counts as changed, so the title shows an asterisk next to the
                        // source file name until the data are saved.
                        hasChanged = true;
                        updateTitle();

                        final DefaultListModel<Signal.Quantity> listModel =
                                new DefaultListModel<>();
                        for (Signal.Quantity quantity : getQuantities()) {
                            listModel.addElement(quantity);
                        }

                        // {{ update the filter list
                        filterList.setModel(listModel);
                        // }}

                        setLastOpenDir(file.getParentFile());
                        setActionsEnabled(true);
                    }
                });
            }
        }
    }

    private void store(final FileIO.Type fileType, boolean showDialog,
            boolean visibleSignals, boolean currentWindow,
            Signal.Precision precision, String version, final TaskListener listener) {

        final ArrayList<Signal> signals =
                new ArrayList<>(AXES.SIGNALS.size());

        // Signals to store are all signals or only visible ones, each optionally cut to the axes
        // time limits with linear interpolation and no extrapolation; a null sub-range is skipped.
        final boolean[] visible = AXES.getVisibility();
        final long[] timeLimits = AXES.getTimeLimits();

        int i = 0;
        for (Signal signal : AXES.SIGNALS) {
            // visible[i++] is evaluated only when visibleSignals is true, the only case that needs
            // the index.
            if (!visibleSignals || visible[i++]) {
                if (currentWindow) {
                    signal = signal.getSubRange(timeLimits,
                            DSP.Interpolate.LINEAR, DSP.Extrapolate.NOT);
                }
                if (signal == null) {
                    continue;
                }
                signals.add(signal);
            }
        }

        // Nothing to store aborts at once with a status message and no chooser.
        if (signals.isEmpty()) {
            final String MSG = "Aborting store: no signals";
            STATUS_PANEL.setString(MSG);
            listener.taskAborted(MSG);
            return;
        }

        // A target remembered from an earlier store of the same type.
        File file = STORE_FILES.containsKey(fileType) ? STORE_FILES
                .get(fileType) : null;

        // The chooser is forced when no target is remembered or the remembered file is gone.
        // Example: Save with a remembered, existing ASZ file writes straight to it.
        showDialog |= file == null || !file.exists();
        final String dialogTitle;

        if (showDialog) {
            switch (fileType){
                case ASZ:
                    dialogTitle = "Save Signal";
                    break;
                case CSV:
                case XLS:
                case XLSX:
                default:
                    dialogTitle = "Export Signal";
                    break;
            }

            String dialogTitle_ = dialogTitle;
            // The title is made plural for several signals; its first word becomes the approve
            // button text, for example Save or Export.
            if (signals.size() > 1) {
                dialogTitle_ += "s";
            }

            // {{ dialog settings FILE CHOOSER
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(dialogTitle_);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(fileType.FILE_FILTER);

            // A remembered file matching the filter is preselected; failing that, a name from the
            // last loaded file with this type's extension; failing that, the chooser starts in
            // storeDir.
            if (fileType.FILE_FILTER.accept(file)) {
                fileChooser.setSelectedFile(file);
            }
            else if(lastFile!=null){
                String[] fileParts = FileIO.getFileParts(lastFile);
                fileChooser.setSelectedFile(new File(lastFile.getParentFile(),
                        fileParts[1] + '.' + fileType.FILE_FILTER
                                .getExtensions()[0]));
            }
            else {
                fileChooser.setCurrentDirectory(storeDir);
            }
            // }}

            switch (fileChooser.showDialog(this,
                    dialogTitle_.split(" ")[0])) {
                case JFileChooser.APPROVE_OPTION:
                    file = fileChooser.getSelectedFile();
                    // A chosen name without the type's extension gets it appended.
                    if (!fileType.FILE_FILTER.accept(file)) {//appending the file extension if not existent
                        file = new File(file.getParentFile(),
                                file.getName() + '.' + fileType.FILE_FILTER.getExtensions()[0]);
                    }
                    break;
                default:
                    // A cancelled chooser reports an abort, which a pending clear or exit turns
                    // into keeping the data.
                    listener.taskAborted(dialogTitle_ + " cancelled");
                    return;
            }
        }

        final File FILE = file;
        final Signal.Precision PRECISION = precision;

        final SwingWorker<Collection<String>, Void> storeTask = new SwingWorker<Collection<String>, Void>() {

            @Override
            public Collection<String> doInBackground() {
                try {
                    setCursor(Skin.WAIT_CURSOR);

                    // ASZ and NC fall through to the shared break after making the target lastFile
                    // and clearing hasChanged; the other listed types only pass; any other type
                    // throws, which the catch below turns into a null result.
                    switch(fileType){
                        case ASZ:
                        case NC:
                            lastFile = FILE;
                            hasChanged = false;
                        case CSV:
                        case MAT:
                        case XLS:
                        case XLSX:
                        case XLS_XLSX:
                        case XML:
                        case XMLZ:
                            break;
                        default:
                            throw new AssertionError(
                                    "Unsupported file type: " + fileType);
                    }

                    STATUS_PANEL.setString("Storing " + FILE.getName());

                    // The returned strings are warnings; empty ones are skipped when logging.
                    Set<String> out = Signal.store(FILE, signals, PRECISION, version,
                            STATUS_PANEL.getProgressBar());

                    updateTitle();
                    return out;
                } catch (Exception exception) {
                    logger.log(Level.SEVERE,
                            "Failure storing: " + FILE + ". " + exception
                                    .getLocalizedMessage(), exception);

                    // A failed store is logged and returned as null, so done() reports the task
                    // as aborted and the data stays marked as changed.
                    if (fileType == FileIO.Type.ASZ || fileType == FileIO.Type.NC) {
                        hasChanged = true;
                        updateTitle();
                    }
                    return null;
                }
            }

            @Override
            public void done() {
                STATUS_PANEL.clear();

                // Cancellation comes from the replace question's Cancel button.
                if (isCancelled()) // pressed cancel button
                {
                    logger.info("Storing signals cancelled");
                    listener.taskAborted("Storing signals cancelled");
                } else {
                    try {
                        // {{ log warnings only
                        Collection<String> warnings = get();
                        // A null result means the store failed; the listener is told and nothing
                        // is remembered.
                        if (warnings == null) {
                            listener.taskAborted("Failure storing: " + FILE);
                            setCursor(null);
                            return;
                        }
                        for (String warning : warnings) {
                            if (!warning.isEmpty()) {
                                logger.warning(warning);
                            }
                        }
                        // }}

                        storeDir = lastDir = FILE.getParentFile();
                        STORE_FILES.put(fileType, FILE);

                        // {{ update the RECENT_FILES_MENU
                        switch (fileType) {
                            case ASZ:
                                Element recentFiles =
                                        SignalMeta.getRecentFilesElement(TrendGUI.class);

                                FileIO.addRecentFile(recentFiles, FILE);
                                SignalMeta.storeConfig(TrendGUI.class);
                                updateRecentFilesMenu();
                                break;
                            default:
                                break;
                        }
                        // }}
                    } catch (Exception e) {
                        STATUS_PANEL.publish(e);
                    }

                    listener.taskCompleted();
                }
                setCursor(null);
            }
        };

        // With a chooser shown and an existing target, a replace question decides whether the
        // worker runs; without the chooser the remembered file is overwritten without asking.
        if (showDialog && file.exists()) {//file exists
            final JFrame dialog = new JFrame(APP_NAME + " >> Replace");

            AbstractAction okAction = new AbstractAction("OK") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    storeTask.execute();
                }
            };

            AbstractAction disposeAction = new AbstractAction("Cancel") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    storeTask.cancel(false);
                    listener.taskAborted("Cancelled");
                }
            };

            AbstractAction enterAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Component focusOwner = dialog.getFocusOwner();
                    if (focusOwner != null && focusOwner instanceof AbstractButton) {
                        ((AbstractButton) focusOwner).doClick();
                    }
                }
            };

            JButton okButton = new JButton(okAction);
            JButton cancelButton = new JButton(disposeAction);
            okButton.setMnemonic(KeyEvent.VK_O);
            cancelButton.setMnemonic(KeyEvent.VK_C);

            Skin.showOptionDialog(dialog,
                    String.format("Replace existing file?\n%s",
                            file),
                    new JButton[]
                            { okButton, cancelButton },
                    null, this);

            JComponent contentPane = (JComponent) dialog.getContentPane();
            contentPane.getActionMap().put("disposeAction",
                    disposeAction);
            contentPane.getActionMap().put("enterAction",
                    enterAction);
            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    "disposeAction");
            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    "enterAction");
        } else {// no replace confirmation needed
            storeTask.execute();
        }
    }

    private void updateGroupsMenu() {
        logger.logp(Level.FINE, TrendGUI.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Updating Groups menu.");

        // {{ active group menu
        ButtonGroup buttonGroup = new ButtonGroup();
        JRadioButtonMenuItem noneItem =
                new JRadioButtonMenuItem(new AbstractAction("<none>") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setGroup(null);
                    }
                });

        noneItem.setSelected(selectedGroup.isEmpty());
        buttonGroup.add(noneItem);

        ArrayList<JMenuItem> menuItems = new ArrayList<>();
        menuItems.add(noneItem);

        for (String groupID1 : GROUPS.keySet()) {
            final String groupID = groupID1;
            JRadioButtonMenuItem menuItem =
                    new JRadioButtonMenuItem(new AbstractAction(groupID) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setGroup(GROUPS.get(groupID));
                        }
                    });

            // The radio item of the active group is preselected.
            menuItem.setSelected(selectedGroup.equals(groupID));
            menuItem.setToolTipText(GROUPS.get(groupID).getToolTipText());
            buttonGroup.add(menuItem);
            menuItems.add(menuItem);
        }

        // Long lists become scrollable menus through Skin.
        Skin.makeScrollMenu(ACTIVE_GROUP_MENU, menuItems);
        // }}

        // {{ edit group menu
        menuItems = new ArrayList<>();

        for (String groupID1 : GROUPS.keySet()) {
            final String groupID = groupID1;
            JMenuItem menuItem = new JMenuItem(new AbstractAction(groupID) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Editing opens the group window with copies of the group's lists.
                    groupDialog(GROUPS.get(groupID));
                }
            });

            menuItem.setToolTipText(GROUPS.get(groupID).getToolTipText());
            menuItems.add(menuItem);
        }
        Skin.makeScrollMenu(EDIT_GROUP_MENU, menuItems);
        // }}

        // {{ delete group menu
        menuItems = new ArrayList<>();
        for (String groupID1 : GROUPS.keySet()) {
            final String groupID = groupID1;
            JMenuItem menuItem = new JMenuItem(new AbstractAction(groupID) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Deletion asks for confirmation in its own window.
                    final JFrame dialog = new JFrame(APP_NAME + " >> Groups");

                    AbstractAction okAction = new AbstractAction("OK") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            Group group = GROUPS.get(groupID);

                            // After deletion the active group is looked up again; when the deleted
                            // group was active this gives null and clears it. setGroup also
                            // rebuilds these menus and stores the groups.
                            GROUPS.remove(group.NAME);
                            setGroup(GROUPS.get(selectedGroup));
                            dialog.dispose();
                        }
                    };

                    AbstractAction disposeAction = new AbstractAction("Cancel") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            dialog.dispose();
                        }
                    };

                    AbstractAction enterAction = new AbstractAction() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            Component focusOwner = dialog.getFocusOwner();

                            if (focusOwner != null && focusOwner instanceof AbstractButton) {
                                ((AbstractButton) focusOwner).doClick();
                            }
                        }
                    };

                    JButton okButton = new JButton(okAction);
                    JButton cancelButton = new JButton(disposeAction);
                    okButton.setMnemonic(KeyEvent.VK_O);
                    cancelButton.setMnemonic(KeyEvent.VK_C);

                    Skin.showOptionDialog(dialog,
                            String.format("Delete signal group?\n%s",
                                    groupID),
                            new JButton[]
                                    { okButton, cancelButton },
                            null, TrendGUI.this);

                    JComponent contentPane = (JComponent) dialog.getContentPane();
                    contentPane.getActionMap().put("disposeAction",
                            disposeAction);
                    contentPane.getActionMap().put("enterAction",
                            enterAction);
                    contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                            "disposeAction");
                    contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                            "enterAction");
                }
            });

            menuItem.setToolTipText(GROUPS.get(groupID).getToolTipText());
            menuItems.add(menuItem);
        }

        Skin.makeScrollMenu(DELETE_GROUP_MENU, menuItems);
        // }}

        newGroupAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                "Creates a new signal group");
        ACTIVE_GROUP_MENU.setToolTipText("Select the active group");
        EDIT_GROUP_MENU.setToolTipText("Show the Group dialog for editing");
        DELETE_GROUP_MENU.setToolTipText("Delete a group");
    }

    private void updateRecentFilesMenu() {
        logger.logp(Level.FINE, TrendGUI.class.getName(),
                new Object() {
                }.getClass().getEnclosingMethod().getName(),
                "Updating Recent Files menu.");

        Element config;
        try {
            config = SignalMeta.getConfig(TrendGUI.class).
                    getDocumentElement();
        } catch (Exception exception) {
            STATUS_PANEL.publish(exception);
            return;
        }

        // Uses the first recent-files child of the root; without one the menu is left as it is.
        Element recentFilesElement = null;
        NodeList children = config.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if ("recent-files".equals(child.getLocalName())) {
                recentFilesElement = (Element) child;
                break;
            }
        }

        if (recentFilesElement == null) {
            return;
        }

        // Choosing an entry opens that single file, replacing the loaded signals after the store
        // question; the callback returns false when open throws.
        FileIO.updateRecentFilesMenu(RECENT_FILES_MENU, recentFilesElement,
                event -> {
                    Set<File> fileSet = new HashSet<>(1);
                    fileSet.add(event.getFile());
                    try {
                        open(fileSet, Collections.emptySet(), false);
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE,
                                "Failure opening: " + event.getFile(),
                                exception);
                        return false;
                    }
                    return true;
                });
    }

    public void updateRulerColumns() {
        logger.fine("Updating ruler columns.");
        // The model reads the rulers from the axes and fills one column per ruler with the values
        // at its time.
        MODEL.updateRulerColumns(AXES);
    }

    public void updateTimeRange() {
        logger.finer("Updating time range.");

        long[] timeLims = AXES.getTimeLimits();
        // The spinner listeners see the axes' own values here and return early, so this does not
        // set the limits again.
        TIME_SPINNERS[0].setValue(new java.util.Date(timeLims[0]));
        TIME_SPINNERS[1].setValue(new java.util.Date(timeLims[1]));

        double[][] signalLims = AXES.getSignalLimits();
        double[] axisLims = AXES.getValueAxisLimits();
        // The table's limit columns show each signal's value limits and the axis limits.
        MODEL.updateLimitColumns(signalLims, axisLims);
    }

    private void updateTitle() {
        // Examples: with no file the title is Trends; with run.asz and changes it is run.asz* -
        // Trends.
        setTitle(lastFile == null ? APP_NAME : lastFile.getName() + (hasChanged ? "*" : "") + " - " + APP_NAME);
    }

    public void updateValues() {
        logger.fine("Updating values.");
        // Value limits are computed again, then ruler columns and time range are refreshed from
        // them.
        AXES.calcValueLimits();
        updateRulerColumns();
        updateTimeRange();
    }

    private void updateViews() {

        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), "Updating views.");

        // The selected items of the old menu carry the active names over to the rebuilt menu.
        Set<String> activeViews = new HashSet<>();
        for (int i = 0; i < VIEWS_MENU.getItemCount(); i++) {
            JMenuItem item = VIEWS_MENU.getItem(i);
            if (item.isSelected()) {
                activeViews.add(item.getText());
            }
        }

        VIEWS_MENU.removeAll();
        VIEWS_PANEL.removeAll();
        for (JToggleButton button: VIEW_BUTTONS) {
            button.setVisible(false);
        }

        int i = 0;
        for (String name: VIEWS.keySet()) {
            // One action per view is shared by its menu item, its side panel button and, for the
            // first ten views, a menu bar toggle, so selecting any of them keeps the others in
            // step through SELECTED_KEY.
            AbstractAction action = new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    AbstractButton source = (AbstractButton) event.getSource();
                    // The view is found by the button text, so a view no longer in VIEWS does
                    // nothing.
                    String name = source.getText();
                    if (!VIEWS.containsKey(name)) {
                        return;
                    }
                    Set<String> activeViews = new HashSet<>(ACTIVE_VIEWS);
                    putValue(Action.SELECTED_KEY, source.isSelected());
                    if (source.isSelected()) {
                        activeViews.add(name);
                    } else {
                        activeViews.remove(name);
                    }
                    setActiveViews(activeViews);
                }
            };
            action.putValue(Action.SHORT_DESCRIPTION, "Toggles view '" + action.getValue(Action.NAME) + "'");
            boolean selected = activeViews.contains(name);
            JMenuItem item = new JCheckBoxMenuItem(action);

            // the first ten views also get a toolbar button and an Alt+digit shortcut
            if (i < 10) {
                action.putValue(Action.SHORT_DESCRIPTION, action.getValue(Action.SHORT_DESCRIPTION) + " (Alt+" + i + ")");
                JToggleButton button = VIEW_BUTTONS[i];
                button.setAction(action);
                button.setSelected(selected);
                button.setVisible(true);
                // Alt+0 to Alt+9 follow VIEWS order: the first view gets Alt+0, the tenth Alt+9.
                item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, InputEvent.ALT_DOWN_MASK));
            }

            item.setSelected(selected);
            VIEWS_MENU.add(item);
            JToggleButton button = new JToggleButton(action);
            button.setSelected(selected);
            VIEWS_PANEL.add(button);
            i++;
        }

        // The views that were selected before are applied again to the current rows.
        setActiveViews(activeViews);
    }

    /**
     * Renders Boolean cells as a centred check box on the table's selection or normal background;
     * a null value shows unticked.
     */
    private class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

        private CheckBoxCellRenderer() {
            super();
            super.setHorizontalAlignment(SwingConstants.CENTER);
            super.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            this.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            this.setSelected(value == null ? false : (Boolean) value);
            return this;
        }
    }

    /**
     * A named set of file-name prefixes and directories used to find data files by time. Lists are
     * copied on the way in and out, so callers cannot change a group through them.
     */
    public static class Group {

        static String ELEMENT_NAME = "group";
        public String NAME;
        private List<String> PREFIXES;
        private List<Path> DIRS;

        public Group(final String name, final Collection<String> prefixes, final Collection<Path> directories) {
            this.NAME = name;
            this.PREFIXES = new ArrayList<>(prefixes);
            this.DIRS = new ArrayList<>(directories);
        }

        /**
         * The id attribute becomes the name; every prefix and directory element below the element
         * is read in document order.
         */
        Group(Element element) {
            this(element.getAttributeNS(null, "id"), Group.getPrefixes(element), Group.getDirectories(element));
        }

        Group(Node node) {
            this((Element) node);
        }

        public List<Path> getDirectories() {
            return new ArrayList<>(DIRS);
        }

        static List<Path> getDirectories(Element element) {
            List<Path> out = new ArrayList<>();
            NodeList dirs = element.getElementsByTagNameNS("http://www.trendlib.example/ns/2009/EngLib", "directory");
            for (int i = 0; i < dirs.getLength(); i++) {
                out.add(Paths.get(dirs.item(i).getTextContent()));
            }
            return out;
        }

        /**
         * A later group with the same id replaces an earlier one in the map.
         */
        static Map<String, Group> getInstances(Element element) {
            Map<String, Group> out = new LinkedHashMap<>();
            NodeList groups = element.getElementsByTagNameNS("http://www.trendlib.example/ns/2009/EngLib", ELEMENT_NAME);
            for (int i = 0; i < groups.getLength(); i++) {
                Group group = new Group(groups.item(i));
                out.put(group.NAME, group);
            }
            return out;
        }

        public List<String> getPrefixes() {
            return new ArrayList<>(PREFIXES);
        }

        static List<String> getPrefixes(Element element) {
            List<String> out = new ArrayList<>();
            NodeList prefixes = element.getElementsByTagNameNS("http://www.trendlib.example/ns/2009/EngLib", "prefix");
            for (int i = 0; i < prefixes.getLength(); i++) {
                out.add(prefixes.item(i).getTextContent());
            }
            return out;
        }

        /**
         * The tooltip is HTML: the name as a heading, then one line per prefix and one per
         * directory.
         */
        String getToolTipText() {
            String out = "<html><h3>" + NAME + "</h3><h4>File Prefixes</h4>";
            for (String prefix : PREFIXES) {
                out += prefix;
                out += "<br />";
            }
            out += "<h4>Source Directories</h4>";
            for (Path dir : DIRS) {
                out += dir;
                out += "<br />";
            }
            out += "</html>";
            return out;
        }

        /**
         * Writes the name as an id attribute flagged as an XML ID, then one prefix element per
         * prefix and one directory element per path, in list order.
         */
        Element makeElement(Document doc) {
            Element out = doc.createElementNS("http://www.trendlib.example/ns/2009/EngLib", ELEMENT_NAME);
            out.setAttributeNS(null, "id", NAME);
            out.setIdAttributeNS(null, "id", true);
            for (String prefix : PREFIXES) {
                Element prefixElem = doc.createElementNS("http://www.trendlib.example/ns/2009/EngLib", "prefix");
                prefixElem.setTextContent(prefix);
                out.appendChild(prefixElem);
            }
            for (Path dir : DIRS) {
                Element dirElem = doc.createElementNS("http://www.trendlib.example/ns/2009/EngLib", "directory");
                dirElem.setTextContent(dir.toString());
                out.appendChild(dirElem);
            }
            return out;
        }
    }
    
    /**
     * Handles clicks on table rows, with a context menu on right-click, and mirrors model edits
     * into the axes and signals.
     */
    private class SignalTableListener extends MouseAdapter implements TableModelListener {

        @Override
        public void mouseClicked(MouseEvent event) {

            logger.logp(Level.FINE, SignalTableListener.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), event.toString());
            Point point = event.getPoint();
            final int ROW = TABLE.rowAtPoint(point);

            switch (event.getButton()) {

                case MouseEvent.BUTTON3:
                    // A right-click outside any row opens no menu.
                    if (ROW < 0) {
                        return;
                    }
                    
                    final int ROW_MODEL = TABLE.convertRowIndexToModel(ROW);
                    int column = TABLE.columnAtPoint(point);

                    if (ROW_MODEL < 0) {
                        return;
                    }
                    
                    // Open in New Window uses the selection, not the clicked row; the annotation,
                    // spectrum, edit and unit entries act on the clicked row's signal.
                    final int[] ROWS = getSelectedRows();

                    final Signal SIGNAL = AXES.SIGNALS.get(ROW_MODEL);
                                        
                    JPopupMenu menu = new JPopupMenu();

                    menu.add(toggleShowAction);

                    JMenuItem menuItem = new JMenuItem("Open in New Window...");
                    menuItem.setEnabled(ROWS.length > 0);
                    menuItem.setToolTipText("Open selected signals in new " + APP_NAME + " window");
                    menuItem.addActionListener(actionEvent -> {
                        List<Signal> selectedSignals = new ArrayList<>();
                        for (int row: ROWS) {
                            // Each selected signal goes through the copy constructor before the
                            // new window receives it.
                            selectedSignals.add(new Signal(AXES.SIGNALS.get(row)));
                        }
                        new SwingWorker<Void, Void>() {
                            @Override
                            protected Void doInBackground() throws Exception {
                                setCursor(Skin.WAIT_CURSOR);
                                new TrendGUI(selectedSignals).setVisible(true);
                                setCursor(null);
                                return null;
                            }
                        }.execute();
                    });
                    menu.add(menuItem);

                    menu.addSeparator();

                    final AxesSignal.Ruler ruler;
                    // With no ruler the text annotation entry is disabled; with one ruler it is
                    // used whatever column was clicked; with several, the ruler the model gives
                    // for the clicked column.
                    switch (MODEL.getRulerCount()) {
                        case 0:
                            ruler = null;
                            break;
                        case 1:
                            ruler = MODEL.getRulers()[0];
                            break;
                        default:
                            ruler = MODEL.getRuler(column);
                            break;
                    }

                    menuItem = new JMenuItem("Add Text Annotation...");
                    menuItem.addActionListener(actionEvent -> {
                        logger.info("Adding text annotation at " + ruler.ID);
                        ImageIcon icon = new ImageIcon(Skin.iconImages().get(0));
                        final String annText = (String) JOptionPane.showInputDialog(TrendGUI.this, "Annotation text:", "Add Text Annotation", JOptionPane.PLAIN_MESSAGE, icon, null, null);
                        if (annText != null && !annText.isEmpty()) {
                            // The text annotation is placed at the ruler's time on this signal
                            // only.
                            SIGNAL.addAnnotation(new Annotation(Annotation.Type.TEXT, new long[] {ruler.time}, null, null, annText));
                            AXES.repaint();
                            hasChanged = true;
                            updateTitle();
                        }
                    });
                    menuItem.setEnabled(ruler != null);
                    menuItem.setToolTipText(ruler == null ? "Right-click on a ruler column to enable this action" : "Adds a text annotation to this signal at the time of " + ruler.ID);
                    menu.add(menuItem);

                    menuItem = new JMenuItem("Add Annotation...");
                    menuItem.addActionListener(actionEvent -> {
                        // The annotation count before the dialog tells, when it closes, whether
                        // something was added.
                        final int annCount = SIGNAL.ANNOTATIONS.size();
                        long[] timeLimits = AXES.getTimeLimits();
                        // The dialog offers the visible range's start and end first, then the
                        // table's rulers. Example: 2 rulers give an array of 4.
                        AxesSignal.Ruler[] rulers = new AxesSignal.Ruler[MODEL.getRulerCount() + 2];
                        rulers[0] = new AxesSignal.Ruler("start visible range", timeLimits[0]);
                        rulers[1] = new AxesSignal.Ruler("end visible range", timeLimits[1]);
                        System.arraycopy(MODEL.getRulers(), 0, rulers, 2, MODEL.getRulerCount());
                        final JDialog dialog = Annotation.createDialog(TrendGUI.this, SIGNAL, rulers);
                        dialog.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosed(WindowEvent event) {
                                logger.fine(event.toString());
                                if (SIGNAL.ANNOTATIONS.size() > annCount) {
                                    AXES.repaint();
                                    hasChanged = true;
                                    updateTitle();
                                }
                            }
                        });
                        dialog.setVisible(true);
                    });
                    menuItem.setToolTipText("Adds an annotation to this signal");
                    menu.add(menuItem);

                    JMenu delMenu = new JMenu("Delete Annotation");
                    // The delete submenu is disabled when the signal has no annotations.
                    delMenu.setEnabled(!SIGNAL.ANNOTATIONS.isEmpty());
                    menu.add(delMenu);

                    for (Annotation ann: SIGNAL.ANNOTATIONS) {
                        menuItem = new JMenuItem(Skin.getTitleCase(ann.getType().name()) + " Annotation: " + ann.getDescription());
                        menuItem.addActionListener(actionEvent -> {
                            // Removes the first annotation equal to the chosen one and repaints.
                            Iterator<Annotation> IT = SIGNAL.ANNOTATIONS.iterator();
                            while (IT.hasNext()) {
                                if (IT.next().equals(ann)) {
                                    IT.remove();
                                    break;
                                }
                            }
                            AXES.repaint();
                        });
                        delMenu.add(menuItem);
                    }

                    menu.addSeparator();

                    // The spectrum and edit entries appear only with all actions allowed.
                    if (allowAllActions) {

                        final String SIGNAL_STRING = SIGNAL.getName() + " (" + SIGNAL.getTag() + ")";

                        AbstractStandardAction spectralAction = new AbstractStandardAction(AbstractStandardAction.Type.SPECTRAL) {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                SpectralGUI spectrumGUI = new SpectralGUI(SIGNAL);
                                spectrumGUI.setIconImages(Skin.iconImages());
                                spectrumGUI.setVisible(true);
                            }
                        };
                        spectralAction.putValue(AbstractStandardAction.NAME, "Frequency Spectrum...");
                        spectralAction.putValue(AbstractStandardAction.SHORT_DESCRIPTION, "Open " + SIGNAL_STRING + " in Frequency Spectrum");
                        menu.add(new JMenuItem(spectralAction));

                        menu.addSeparator();

                        AbstractStandardAction editAction = new AbstractStandardAction("Edit Signal...", KeyEvent.VK_UNDEFINED, null, "Edit this signal") {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                EditGUI editGUI = new EditGUI(SIGNAL);
                                // The edit window reports back through SIGNAL_EVENT_LISTENER,
                                // whose signalEdited updates the row.
                                editGUI.addEditListener(SIGNAL_EVENT_LISTENER);
                                editGUI.setVisible(true);
                            }
                        };
                        editAction.putValue(AbstractStandardAction.SHORT_DESCRIPTION, "Edit " + SIGNAL_STRING);
                        menu.add(editAction);
                    }

                    JMenu conversionMenu = new JMenu("Convert Unit");
                    // One entry per unit of the signal's quantity; the current unit is disabled.
                    for (Signal.Unit unit: SIGNAL.getQuantity().getUnits()) {
                        final Signal.Unit UNIT = unit;
                        menuItem = new JMenuItem(unit.LABEL);
                        menuItem.addActionListener(actionEvent -> {
                            new SwingWorker<Void, Void>() {
                                @Override
                                protected Void doInBackground() throws Exception {
                                    logger.fine("Converting unit.");
                                    STATUS_PANEL.setIndeterminate(true);
                                    // The converted signal replaces the old one at the same model
                                    // row. Value limits, ruler columns and time range are then
                                    // recomputed for the new values.
                                    AXES.SIGNALS.set(ROW_MODEL, SIGNAL.convertTo(UNIT));
                                    AXES.updateValueLabel();
                                    updateValues();
                                    MODEL.setValueAt(UNIT, ROW_MODEL, MODEL.unit);
                                    hasChanged = true;
                                    updateTitle();
                                    STATUS_PANEL.setIndeterminate(false);
                                    return null;
                                }
                            }.execute();
                        });
                        menuItem.setEnabled(unit != SIGNAL.getUnit());
                        conversionMenu.add(menuItem);
                    }

                    // A quantity without units gets one disabled placeholder entry.
                    if (conversionMenu.getItemCount() == 0) {
                        menuItem = new JMenuItem("No unit conversion available");
                        menuItem.setEnabled(false);
                        conversionMenu.add(menuItem);
                    }

                    conversionMenu.setToolTipText("Converts unit of this signal");
                    menu.add(conversionMenu);

                    menu.add(removeNaNsAction);
                    menu.add(removeAction);

                    menu.show(TABLE, event.getPoint().x, event.getPoint().y);
                    return;

                case MouseEvent.BUTTON1:
                    // A left click below the last row clears the selection.
                    if (ROW < 0) {
                        TABLE.getSelectionModel().clearSelection();
                    }
                    break;
            }

        }

        @Override
        public void tableChanged(TableModelEvent event) {

            logger.logp(Level.FINEST, SignalTableListener.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), event.toString());

            final int ROW = event.getFirstRow();
            final int COL = event.getColumn();
            
            // Dispatches on model column: ALL_COLUMNS, a whole new data set, copies line styles
            // and limits of every row to the axes; column 1 is visibility, 2 line style, 3 tag and
            // 4 name; the limit columns update that row's value limits.
            switch (COL) {

                case TableModelEvent.ALL_COLUMNS:
                    AXES.setLineStyles(MODEL.getLineStyles());
                    for (int row = 0; row < MODEL.getRowCount(); row++) {
                        AXES.setLimits(MODEL.isAutoRange(row) ? null : MODEL.getRange(row), row);
                    }
                    updateVisibility();
                    break;

                case 1: // visibility column
                    // A visibility event while model and axes row counts differ, during a data
                    // change, is left alone.
                    if (AXES.SIGNALS.size() != MODEL.getRowCount()) {
                        break;
                    }
                    updateVisibility();
                    updateTimeRange();
                    break;
                    
                case 2: // line style column
                    LineStyle lineStyle = (LineStyle) MODEL.getValueAt(ROW, COL);
                    // A new line style from the editor is copied to the axes and drawn at once.
                    AXES.LINE_STYLES.set(ROW, lineStyle);
                    AXES.repaint();
                    break;

                case 3: // tag column
                    AXES.SIGNALS.get(ROW).setTag((String) MODEL.getValueAt(ROW, COL));
                    break;

                case 4: // name column
                    AXES.SIGNALS.get(ROW).setName((String) MODEL.getValueAt(ROW, COL));
                    break;

                default:
                    if (COL != MODEL.lowLim && COL != MODEL.highLim) {
                        break;
                    }
                    // When a row returns to auto range after manual limits, the axes drop its
                    // limits and the limit columns are refreshed.
                    if (MODEL.isAutoRange(ROW)) {
                        final boolean manLims = AXES.hasManualLims(ROW);
                        AXES.setLimits(null, ROW);
                        if (manLims) {
                            updateTimeRange();
                        }
                    } else {
                        double[] range = MODEL.getRange(ROW);
                        AXES.setLimits(range, ROW);
                    }
            }

            // Widths and the header renderer are set again after every change.
            fixColumnWidths();
        }

        private void updateVisibility() {

            logger.logp(Level.FINE, SignalTableListener.class.getName(), new Object() {}.getClass().getEnclosingMethod().getName(), "Updating visibility.");

            // Visibility is taken from the model and pushed to the axes; a failure is logged and
            // the header box is still updated.
            boolean[] visibility = MODEL.getVisibility();

            try {
                AXES.setVisibility(visibility);
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "Failure setting axes visibility.", exception);
            }
                        
            // The header box is ticked only when every signal is visible; an empty table counts as
            // all visible.
            boolean all = true;
            for (boolean v: visibility) {
                all &= v;
            }

            CHECK_BOX_HEADER.setSelected(all);
            TABLE_SCROLL.repaint();
        }
    }

}

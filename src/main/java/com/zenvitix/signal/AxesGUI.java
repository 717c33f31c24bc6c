/*
 * Builds and runs a Swing window that plots pairs of signals against each other on an AxesXY panel
 * and derives a 3D duration histogram from the same data. Plot data arrives through drag and drop
 * (ADZ files or dropped signals), the Open and Import menus, or addData; saving writes the plot
 * back as compressed XML through FileIO. Toolbar text fields mirror the current axis limits
 * through a property listener, and Apply Axes Limits pushes edited values back. The 3D window is
 * built lazily from AXES_XY.DATA and AXES_LIMS, so its bins follow whatever the 2D view shows when
 * it is recalculated. Static fields carry the last used directories across every open window.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Axes3D;
import com.zenvitix.gui.Layer;
import com.zenvitix.gui.Object3D;
import com.zenvitix.gui.Patch;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.math.Num;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Top-level frame for one XY graph; closing it goes through exit(), which ends the JVM only when
 * no other frame is still displayable.
 */
class AxesGUI extends JFrame {


    /** Defines the X index field. */
    private static final int X = 0;
    /** Defines the Y index field. */
    private static final int Y = 1;
    /** Defines the L index field. */
    private static final int L = 0;
    /** Defines the H index field. */
    private static final int H = 1;
    /** Defines the application name related to this class. */
    static final String APP_NAME = "XY Graph";
    /**
     * Shared across all windows and placed in each window's File menu and toolbar; every trigger
     * opens a fresh, independent AxesGUI.
     */
    static final AbstractStandardAction NEW_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.NEW) {


        @Override
        public void actionPerformed(final ActionEvent ae) {
            // Deferred to the event dispatch thread so the new frame is built and shown outside
            // the current action's handling.
            SwingUtilities.invokeLater(() -> new AxesGUI().setVisible(true));
        }


    };
    /** Defines the last used directory while any dialogue was active. */
    private static File lastDir = null;
    /** Defines the last used file for exporting tables. */
    private static File lastExportTableFile = null;
    /**
     * Orders files by absolute path, so the TreeSet in the transfer handler iterates dropped files
     * in a stable order and keeps only one entry per path.
     */
    private static final Comparator<File> FILE_COMPARATOR =
            (File file1, File file2) -> file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
    private static final Logger LOGGER = Logger.getLogger(AxesGUI.class.getName());
    /**
     * Plot panel that owns the data, limits, grid and scale state; nearly every action in this
     * class delegates to it.
     */
    private final AxesXY AXES_XY;
    /**
     * Receives errors from background load and import tasks and failure messages from store, so
     * they appear in the toolbar instead of a dialog.
     */
    private final StatusPanel STATUS_PANEL;
    private final AbstractStandardAction openAction;
    private final AbstractStandardAction saveAsAction;
    private final AbstractStandardAction printAction;
    private final AbstractStandardAction closeAction;
    private final AbstractStandardAction resetAction;
    private final AbstractStandardAction applyLimsAction;
    private final AbstractStandardAction percAction;
    private final AbstractStandardAction xGridAction;
    private final AbstractStandardAction yGridAction;
    private final AbstractStandardAction xLogAction;
    private final AbstractStandardAction yLogAction;
    private final AbstractStandardAction showToolTipsAction;
    private final AbstractStandardAction showLinesAction;
    private final AbstractStandardAction showMarkersAction;
    private final AbstractAction flipXyAction;
    private final AbstractAction AXES_3D_ACTION;
    /**
     * File that Save As preselects; cleared after open and import so a loaded or imported plot is
     * never silently written over its source.
     */
    private volatile File lastFile;
    /**
     * Start directory for the Open and Import choosers; seeded from the static lastDir and updated
     * whenever a file is opened or imported.
     */
    private volatile File openDir;
    private volatile File storeDir;
    /**
     * Indexed [axis][limit] with X/Y and L/H, so LIM_FIELDS[Y][H] is the y-axis high limit; kept
     * in sync with AXES_XY by the property listener and read back by updateAxesLimits.
     */
    private final JTextField[][] LIM_FIELDS;
    /**
     * Created only on the first 3D request and then reused; exit() disposes it together with this
     * frame.
     */
    private JFrame axes3DGUI = null;
    /**
     * Layers window of the 3D view, created lazily and hidden rather than disposed on close so it
     * can be reshown; exit() disposes it.
     */
    private JFrame layersGUI = null;


    /**
     * Builds fields and actions before the menu bar and toolbar, because makeMenuBar and
     * makeToolBar read the action fields and LIM_FIELDS and would otherwise see nulls.
     */
    AxesGUI() {
        super(APP_NAME);


        // A 32-pixel height cap keeps the limit fields from stretching vertically inside the
        // toolbar's BoxLayout while still letting them widen.
        final Dimension maxSize = new Dimension(2000, 32);
        LIM_FIELDS = new JTextField[2][2];
        LIM_FIELDS[X][L] = new JTextField();
        LIM_FIELDS[X][H] = new JTextField();
        LIM_FIELDS[Y][L] = new JTextField();
        LIM_FIELDS[Y][H] = new JTextField();
        LIM_FIELDS[X][L].setHorizontalAlignment(SwingConstants.CENTER);
        LIM_FIELDS[X][H].setHorizontalAlignment(SwingConstants.CENTER);
        LIM_FIELDS[Y][L].setHorizontalAlignment(SwingConstants.CENTER);
        LIM_FIELDS[Y][H].setHorizontalAlignment(SwingConstants.CENTER);
        LIM_FIELDS[X][L].setMaximumSize(maxSize);
        LIM_FIELDS[X][H].setMaximumSize(maxSize);
        LIM_FIELDS[Y][L].setMaximumSize(maxSize);
        LIM_FIELDS[Y][H].setMaximumSize(maxSize);
        LIM_FIELDS[X][L].setToolTipText("X axis low limit");
        LIM_FIELDS[X][H].setToolTipText("X axis high limit");
        LIM_FIELDS[Y][L].setToolTipText("Y axis low limit");
        LIM_FIELDS[Y][H].setToolTipText("Y axis high limit");
        STATUS_PANEL = new StatusPanel();
        AXES_XY = new AxesXY(Skin.getScreenSize(0.5));
        // AXES_XY publishes its limits as a double[2][2] in the same [axis][limit] order, so each
        // value is copied into the matching text field whenever the plot rescales.
        AXES_XY.addPropertyChangeListener("axes-limits-property", (final PropertyChangeEvent pce) -> {
            final double[][] lims = (double[][]) pce.getNewValue();


            for (int axis = 0; axis < 2; axis++) {
                for (int limit = 0; limit < 2; limit++) {
                    LIM_FIELDS[axis][limit].setText(String.valueOf(lims[axis][limit]));
                }
            }
        });
        AXES_XY.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


        final JPanel contentPane = Skin.makePanel(AXES_XY);


        axes3DGUI = null;
        layersGUI = null;


        // Accepts dropped file lists, newline-separated path strings or signal lists; an ADZ file
        // is opened, and otherwise a dropped signal list supplies one x/y pair.
        final TransferHandler transferHandler = new TransferHandler() {


            // Holds the files from the most recent drop, refilled on every getFiles call, so
            // nothing carries over between drops.
            private Set<File> fileSet = new TreeSet<>(FILE_COMPARATOR);


            @Override
            public boolean canImport(final TransferSupport support) {
                // Any one of the three flavours is enough; which one is actually used is decided
                // later in getFiles and importData.
                final boolean isSupported = (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                                                     support.isDataFlavorSupported(DataFlavor.stringFlavor) ||
                                                     support.isDataFlavorSupported(Signal.DATA_FLAVOUR));


                // Only copy drops are accepted, and the drop action is forced to COPY so the
                // source never removes what it dragged.
                if (isSupported && (support.getSourceDropActions() & COPY) == COPY) {
                    support.setDropAction(COPY);
                    return true;
                }


                return false;
            }


            // Fills fileSet from the drop and reports whether importData should go on; a signal
            // drop yields an empty set but still returns true so the signal branch can run.
            private boolean getFiles(final TransferHandler.TransferSupport support) {
                final Transferable transferable = support.getTransferable();
                final List<File> files;


                try {
                    // The flavours are tried in a fixed order, so a drop offering both a file list
                    // and a string is read as a file list.
                    if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        files = new ArrayList<>();


                        final String filenames = (String) transferable.getTransferData(DataFlavor.stringFlavor);


                        // Each line of a text drop becomes one File; a two-line string such as
                        // "a.adz\nb.csv" yields two entries, with no check that either exists.
                        for (String filename : filenames.split("\n")) {
                            files.add(new File(filename));
                        }
                    } else if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                        // Signals carry no files, so the set is emptied to keep files from an
                        // earlier drop from being reopened by importData.
                        fileSet.clear();
                        return true;
                    } else {
                        return false;
                    }
                } catch (UnsupportedFlavorException | IOException ex) {
                    LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                    return false;
                }


                fileSet.clear();
                fileSet.addAll(files);


                // A file drop with no usable entries is rejected here before importData looks for
                // ADZ files.
                return !fileSet.isEmpty();
            }


            // Re-checks canImport because it can be called without a preceding canImport; only the
            // first ADZ file in path order is opened and the rest are ignored.
            @Override
            public boolean importData(final TransferHandler.TransferSupport support) {
                if (canImport(support) && getFiles(support)) {
                    for (File file : fileSet) {
                        if (FileIO.Type.ADZ.FILE_FILTER.accept(file)) {
                            open(file);
                            return true;
                        }
                    }


                    // Reached when no ADZ file was found, including every signal drop, whose
                    // fileSet is empty.
                    if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                        final Transferable transferable = support.getTransferable();
                        final List<Signal> signals;


                        try {
                            signals = (List<Signal>) transferable.getTransferData(Signal.DATA_FLAVOUR);
                        } catch (UnsupportedFlavorException | IOException ex) {
                            LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                            return false;
                        }


                        // At least two signals are needed; the first becomes the x axis and the
                        // second the y axis, and any further signals are ignored.
                        if (signals.size() < 2) {
                            return false;
                        }


                        // Goes through addData rather than AXES_XY directly so the 3D action is
                        // enabled as well.
                        addData(signals.get(0), signals.get(1));


                        return true;
                    }
                }


                return false;
            }


            // Signals that this window can only be a copy source, matching the COPY-only rule in
            // canImport.
            @Override
            public int getSourceActions(final JComponent c) {
                return COPY;
            }


        };
        lastFile = null;
        // Both directories start from the static lastDir, so a new window opens where any window
        // last opened or imported a file.
        openDir = lastDir;
        storeDir = lastDir;
        openAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                open();
            }


        };
        saveAsAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE_AS) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Passes a listener that keeps every default callback, so completion and aborts
                // are reported only through STATUS_PANEL.
                store(new TaskListener() {});
            }


        };
        printAction = new AbstractStandardAction(AbstractStandardAction.Type.PRINT) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                FileIO.print(AXES_XY);
            }


        };
        closeAction = new AbstractStandardAction(AbstractStandardAction.Type.CLOSE) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Goes through clear() so the 3D action is disabled together with the data.
                AxesGUI.this.clear();
            }


        };
        flipXyAction = new AbstractAction("Flip XY") {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                AXES_XY.flipXY();
            }


        };
        resetAction = new AbstractStandardAction(AbstractStandardAction.Type.RELOAD) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                AXES_XY.resetAxesLimits();
            }


        };
        // Overrides the standard reload label because this action resets axis limits rather than
        // reloading a file.
        resetAction.putValue(Action.NAME, "Reset Axes");
        applyLimsAction = new AbstractStandardAction(AbstractStandardAction.Type.PLAY) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                updateAxesLimits();
            }


        };
        // Alt+A applies the limit fields without leaving the keyboard, matching the mnemonic set
        // on the next line.
        applyLimsAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK));
        applyLimsAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
        applyLimsAction.putValue(Action.NAME, "Apply Axes Limits");
        applyLimsAction.putValue(Action.SHORT_DESCRIPTION, "Applies given axes limits");
        percAction = new AbstractStandardAction("Percentage Scale", KeyEvent.VK_P, KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                                                                                          InputEvent.ALT_DOWN_MASK),
                                                "Toggles percentage scale") {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Casts the event source to JCheckBoxMenuItem, which holds only while this action
                // is triggered through the check-box item created for it in makeMenuBar.
                final boolean state = ((JCheckBoxMenuItem) ae.getSource()).getState();


                AXES_XY.setPercentageScale(state);
            }


        };
        xGridAction = new AbstractStandardAction("X Grid", KeyEvent.VK_X, KeyStroke.getKeyStroke(KeyEvent.VK_X,
                                                                                                  InputEvent.ALT_DOWN_MASK),
                                                 "Shows or hides time-axis grid") {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Writes the grid flag straight into the AXES_XY field, so an explicit repaint is
                // needed for the change to show.
                AXES_XY.grid.X = ((JCheckBoxMenuItem) ae.getSource()).getState();
                AXES_XY.repaint();
            }


        };
        // Seeds the check box state from the panel so the menu item starts in agreement with the
        // grid that is drawn.
        xGridAction.putValue(AbstractStandardAction.SELECTED_KEY, AXES_XY.grid.X);
        yGridAction = new AbstractStandardAction("Y Grid", KeyEvent.VK_Y, KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                                                                                                  InputEvent.ALT_DOWN_MASK),
                                                 "Shows or hides value-axis grid") {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                AXES_XY.grid.Y = ((JCheckBoxMenuItem) ae.getSource()).getState();
                AXES_XY.repaint();
            }


        };
        yGridAction.putValue(AbstractStandardAction.SELECTED_KEY, AXES_XY.grid.Y);
        xLogAction = new AbstractStandardAction("X Logarithmic", 0, null) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // This action is reached only through the Shift+Alt+X key binding, where no check
                // box tracks state, so it flips its own SELECTED_KEY and treats the old value as
                // the current scale.
                final boolean state = (boolean) getValue(AbstractStandardAction.SELECTED_KEY);


                putValue(AbstractStandardAction.SELECTED_KEY, !state);
                // The old state picks the new scale: false means linear is showing, so logarithmic
                // is applied, while the y scale is passed through unchanged.
                AXES_XY.setScale(state ? Axes.Scale.Type.LINEAR : Axes.Scale.Type.LOGARITHMIC, AXES_XY.scale.Y);
            }


        };
        // Starts unselected because the toggle logic assumes the x axis begins linear; the cast
        // above would also fail on a missing value.
        xLogAction.putValue(AbstractStandardAction.SELECTED_KEY, false);
        yLogAction = new AbstractStandardAction("Y Logarithmic", 0, null) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                final boolean state = (boolean) getValue(AbstractStandardAction.SELECTED_KEY);


                putValue(AbstractStandardAction.SELECTED_KEY, !state);
                AXES_XY.setScale(AXES_XY.scale.X, state ? Axes.Scale.Type.LINEAR : Axes.Scale.Type.LOGARITHMIC);
            }


        };
        yLogAction.putValue(AbstractStandardAction.SELECTED_KEY, false);
        showToolTipsAction = new AbstractStandardAction("Tool Tips", KeyEvent.VK_T, KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                                                                                                              InputEvent.ALT_DOWN_MASK)) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // Reads isSelected from AbstractButton, so this works for any toggle button bound
                // to the action, not only check-box menu items.
                final boolean state = ((AbstractButton) ae.getSource()).isSelected();
                AXES_XY.setShowToolTips(state);
            }


        };
        showToolTipsAction.putValue(AbstractStandardAction.SELECTED_KEY, AXES_XY.showToolTips);
        showLinesAction = new AbstractStandardAction("Data Lines", KeyEvent.VK_L, KeyStroke.getKeyStroke(KeyEvent.VK_L,
                                                                                                          InputEvent.ALT_DOWN_MASK)) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                final boolean state = ((AbstractButton) ae.getSource()).isSelected();


                // Routed through setShowLines, which enforces that lines and markers are never
                // both off.
                setShowLines(state);
            }


        };
        // Initial check-box state is read from the panel so the menu agrees with what the plot
        // draws.
        showLinesAction.putValue(AbstractStandardAction.SELECTED_KEY, AXES_XY.getShowLines());
        showMarkersAction = new AbstractStandardAction("Data Markers", KeyEvent.VK_M, KeyStroke.getKeyStroke(KeyEvent.VK_M,
                                                                                                                 InputEvent.ALT_DOWN_MASK)) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                final boolean state = ((AbstractButton) ae.getSource()).isSelected();


                setShowMarkers(state);
            }


        };
        showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, AXES_XY.getShowMarkers());
        // Opens the 3D histogram window, building it on first use and just reshowing it
        // afterwards.
        AXES_3D_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.X_Y_Z) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                // A disposed frame can be made visible again in Swing, so the same instance is
                // reused even after the user closed it.
                if (axes3DGUI == null) {
                    axes3DGUI = make3dGUI();
                }


                AxesGUI.this.axes3DGUI.setVisible(true);
            }


        };
        AXES_3D_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        AXES_3D_ACTION.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_3);
        AXES_3D_ACTION.putValue(Action.NAME, "3D Analysis");
        // Disabled until addData supplies data and again after clear(), so the 3D window is not
        // opened for an empty plot.
        AXES_3D_ACTION.setEnabled(false);


        // The log-scale toggles have no menu items, so they are bound here in the content pane's
        // window-wide input map instead of through menu accelerators.
        final KeyStroke logXkeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        final KeyStroke logYkeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        final InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);


        inputMap.put(logXkeyStroke, "log x-axis");
        inputMap.put(logYkeyStroke, "log y-axis");


        final ActionMap actionMap = contentPane.getActionMap();


        actionMap.put("log x-axis", xLogAction);
        actionMap.put("log y-axis", yLogAction);


        setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());
        // With DO_NOTHING_ON_CLOSE set below, this listener is the only close path, so exit()
        // always runs and can dispose the child windows.
        super.addWindowListener(new WindowAdapter() {


            @Override
            public void windowClosing(final WindowEvent we) {
                AxesGUI.this.exit();
            }


        });
        super.setContentPane(contentPane);
        super.add(makeToolBar(), BorderLayout.PAGE_START);
        // Stops Swing from hiding or disposing the frame itself, leaving exit() in control of
        // shutdown order.
        super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        super.setJMenuBar(makeMenuBar());
        super.setTransferHandler(transferHandler);
        super.pack();
        super.setLocationByPlatform(true);
    }


    /**
     * Every data addition enables the 3D action, because AXES_XY.DATA is then non-empty.
     */
    private void addData(final Signal xAxis, final Signal yAxis) {
        AXES_XY.addData(xAxis, yAxis);
        AXES_3D_ACTION.setEnabled(true);
    }


    /**
     * The 3D action is disabled before the data is cleared so it cannot be triggered with an
     * emptied data list.
     */
    private void clear() {
        AXES_3D_ACTION.setEnabled(false);
        AXES_XY.clear();
    }


    /**
     * Disposes the layers and 3D windows first, because they are separate frames that would
     * otherwise keep the check below from exiting.
     */
    private void exit() {
        if (layersGUI != null) {
            layersGUI.setVisible(false);
            layersGUI.dispose();
            layersGUI = null;
        }


        if (axes3DGUI != null) {
            axes3DGUI.setVisible(false);
            axes3DGUI.dispose();
            axes3DGUI = null;
        }


        setVisible(false);
        dispose();


        // Any other displayable frame, such as another AxesGUI opened through NEW_ACTION, keeps
        // the JVM running; only the last one reaches System.exit.
        for (Frame frame: Frame.getFrames()) {
            if (frame.isDisplayable()) {
                return;
            }
        }


        System.exit(0);
    }


    /**
     * Returns a customised copy of NEW_ACTION for other windows' menus, with the F9 accelerator,
     * no mnemonic and the XY icon.
     */
    public static AbstractStandardAction getNewAction() {
        AbstractStandardAction out;


        try {
            // If cloning fails the shared NEW_ACTION itself is changed below, so its accelerator,
            // name and icons change in every window that shows it.
            out = NEW_ACTION.clone();
        } catch (CloneNotSupportedException ex) {
            out = NEW_ACTION;
        }


        // Icons and mnemonic are cleared first so that, when no image is available, the returned
        // action carries none of the icons it had as a copy.
        out.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
        out.putValue(AbstractStandardAction.LARGE_ICON_KEY, null);
        out.putValue(Action.MNEMONIC_KEY, null);
        out.putValue(Action.NAME, APP_NAME);
        out.putValue(Action.SHORT_DESCRIPTION, "Opens new " + APP_NAME + " window");
        out.putValue(Action.SMALL_ICON, null);


        Image image;
        image = AbstractStandardAction.getImage(AbstractStandardAction.Type.X_Y, new Dimension(30, 30));


        // Both icon sizes are set only when the 30-pixel image exists; a missing image leaves the
        // action text-only.
        if (image != null) {
            out.putValue(AbstractStandardAction.LARGE_ICON_KEY, new ImageIcon(image));
            image = AbstractStandardAction.getImage(AbstractStandardAction.Type.X_Y, new Dimension(20, 20));
            out.putValue(Action.SMALL_ICON, new ImageIcon(image));
        }


        return out;
    }


    /**
     * Reads a CSV file into AXES_XY on a SwingWorker so parsing does not block the event thread,
     * and records the chosen directory for later choosers.
     */
    private void importCSV() {
        final JFileChooser fileChooser = new JFileChooser();


        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setDialogTitle("Import CSV");
        fileChooser.setFileFilter(FileIO.Type.CSV.FILE_FILTER);


        // Only when the chooser has no CSV file preselected is it pointed at openDir, so the
        // dialog opens where the last import or open happened.
        if (!FileIO.Type.CSV.FILE_FILTER.accept(fileChooser.getSelectedFile())) {
            fileChooser.setCurrentDirectory(openDir);
            fileChooser.setSelectedFile(null);
        }


        // A cancelled or failed dialog falls through with no effect; only approval imports and
        // updates the shared directories.
        switch (fileChooser.showDialog(AxesGUI.this, "Import...")) {
        case JFileChooser.APPROVE_OPTION:
            // Updates the static lastDir, so every window's later choosers start from this
            // directory.
            lastDir = fileChooser.getCurrentDirectory();
            openDir = lastDir;
            final File FILE = fileChooser.getSelectedFile();


            // The wait cursor is set before the worker starts and cleared in done(), which runs on
            // the event thread whether or not the import failed.
            setCursor(Skin.WAIT_CURSOR);
            (new SwingWorker<Exception, Void>() {


                // Returns the exception instead of throwing it, so done() can publish the real
                // cause rather than an ExecutionException wrapper.
                @Override
                protected Exception doInBackground() throws Exception {
                    try {
                        AXES_XY.importCSV(FILE);
                        return null;
                    } catch (Exception ex) {
                        return ex;
                    }
                }


                @Override
                protected void done() {
                    try {
                        final Exception ex = get();


                        if (ex != null) {
                            STATUS_PANEL.publish(ex);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        //nothing particular to do
                    }
                    AxesGUI.this.setCursor(null);
                }


            }).execute();
            // Cleared so Save As does not preselect a file that no longer matches the plot's
            // contents.
            lastFile = null;
        }
    }


    /**
     * Builds the 3D histogram window: each (x, y) sample adds its time share, in hours, to the bin
     * it falls in, and the result is shown either as bar patches or as a table.
     */
    private JFrame make3dGUI() {
        final String appName = "3D Histogram";
        final Logger logger = Logger.getLogger(appName);
        final StatusPanel statusPanel = new StatusPanel();


        // Tab indices double as switch labels in the listener, so they must match the order in
        // which the tabs are added below.
        final int AXES_IDX = 0;
        final int TABLE_IDX = 1;
        // One-element array so the listener lambda can update the alpha it uses for bar colours.
        final float[] alpha = {0.5f};
        final Axes3D axes3D = new Axes3D(new Dimension(600, 600));


        // Only logs text changes from the input method; caret changes are ignored.
        axes3D.addInputMethodListener(new InputMethodListener() {


            @Override
            public void caretPositionChanged(final InputMethodEvent ime) {
            }


            @Override
            public void inputMethodTextChanged(final InputMethodEvent ime) {
                logger.fine(ime.toString());
            }


        });
        final Skin.Table table = Skin.makeTable(true);


        table.setBackground(Color.WHITE);


        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();


        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        // Centres cells of Skin.TableValue, the column class TableModel3D reports, so every
        // histogram cell is centred.
        table.setDefaultRenderer(Skin.TableValue.class, renderer);


        final JScrollPane TABLE_SCROLL = Skin.makeScrollPane(table);
        final JTabbedPane tabsPane = new JTabbedPane();


        tabsPane.add(axes3D, "Graph", AXES_IDX);
        tabsPane.add(TABLE_SCROLL, "Table", TABLE_IDX);
        tabsPane.setOpaque(false);


        final JPanel contentPane = Skin.makePanel(tabsPane);
        // Alpha is chosen from 0 to 255 and divided by 255 in the listener; the default 128 gives
        // about 0.502.
        final JSpinner alphaSpin = new JSpinner(new SpinnerNumberModel(128, 0, 255, 1));
        // Index 0 sets the x bin count and index 1 the y bin count, each between 1 and 100, so a
        // grid has at most 10,000 cells.
        final JSpinner[] binSpins = {new JSpinner(new SpinnerNumberModel(20, 1, 100, 1)),
            new JSpinner(new SpinnerNumberModel(20, 1, 100, 1))
        };
        // Recomputes the histogram from AXES_XY.DATA within the current AXES_LIMS, then rebuilds
        // whichever tab is selected; it ignores its event, so it is also called with null.
        final ChangeListener listener = (final ChangeEvent ce) -> {
            // With no data there is nothing to bin; this also guarantees zPerData is non-empty
            // when the table branch sums it.
            if (AXES_XY.DATA.isEmpty()) {
                return;
            }


            alpha[0] = ((SpinnerNumberModel) alphaSpin.getModel()).getNumber().intValue() / 255f;


            // Bin counts are read fresh on every run, so spinner changes take effect at once
            // through the listener attached to their models.
            final int[] n = {((SpinnerNumberModel) binSpins[0].getModel()).getNumber().intValue(),
                ((SpinnerNumberModel) binSpins[1].getModel()).getNumber().intValue()
            };
            long sum = 0;
            final double msPerHour = 3.6e6;
            // Bins evenly divide the visible range: x limits 0 to 10 with 20 bins give a bin width
            // of 0.5.
            final double[] binSize = {(AXES_XY.AXES_LIMS[X][H] - AXES_XY.AXES_LIMS[X][L]) / n[X],
                (AXES_XY.AXES_LIMS[Y][H] - AXES_XY.AXES_LIMS[Y][L]) / n[Y]
            };
            // Holds n + 1 bin edges, so x[i] and x[i + 1] bound bin i; with the example above x
            // runs 0, 0.5, …, 10.
            final double[] x = new double[n[X] + 1];
            final double[] y = new double[n[Y] + 1];


            for (int i = 0; i < x.length; i++) {
                x[i] = AXES_XY.AXES_LIMS[X][L] + binSize[X] * i;
            }


            for (int j = 0; j < y.length; j++) {
                y[j] = AXES_XY.AXES_LIMS[Y][L] + binSize[Y] * j;
            }


            // One grid per data series, kept separate so the graph tab can draw a layer per series
            // while the table tab sums them.
            final List<double[][]> zPerData = new ArrayList<>(AXES_XY.DATA.size());


            for (AxesXY.Data data : AXES_XY.DATA) {
                // Indexed [y bin][x bin], so rows follow the y axis and columns the x axis.
                final double[][] z = new double[n[Y]][n[X]];
                // Computed up front because the loop below checks both neighbours of each sample,
                // not just the sample itself.
                final boolean[] isNaN = new boolean[data.TIME.length];


                for (int k = 0; k < data.TIME.length; k++) {
                    isNaN[k] = Double.isNaN(data.VALUES[X][k]) || Double.isNaN(data.VALUES[Y][k]);
                }


                for (int k = 0; k < data.TIME.length; k++) {
                    if (!isNaN[k]) {
                        // Floor of the offset over the bin width gives the bin: x = 3.7 with start
                        // 0 and width 0.5 gives floor(7.4) = 7.
                        final int i = (int) Math.floor((data.VALUES[X][k] - x[0]) / binSize[X]);
                        final int j = (int) Math.floor((data.VALUES[Y][k] - y[0]) / binSize[Y]);


                        // Values outside the limits are dropped, including a value exactly on the
                        // high limit, which lands on index n.
                        if (i >= 0 && i < n[X] && j >= 0 && j < n[Y]) {
                            // The neighbours are clamped to the array ends, so the first and last
                            // samples use themselves as one neighbour.
                            final int[] idc = {Math.max(0, k - 1), Math.min(data.TIME.length - 1, k + 1)};


                            if (!isNaN[idc[0]] && !isNaN[idc[1]]) {
                                // Each sample is credited half the time between its neighbours: at
                                // 1000 and 5000 ms that is 2000 ms; a sample is skipped when
                                // either neighbour is NaN.
                                final long dt = (data.TIME[idc[1]] - data.TIME[idc[0]]) / 2;


                                // Dividing by 3.6e6 turns milliseconds into hours, so 2000 ms adds
                                // about 0.000556 h to the bin, while sum keeps the raw total
                                // across all series.
                                z[j][i] += dt / msPerHour;
                                sum += dt;
                            }
                        }
                    }
                }


                zPerData.add(z);
            }


            // Only the visible tab is rebuilt; the tab change listener runs this again when the
            // user switches tabs.
            switch (tabsPane.getSelectedIndex()) {
            case AXES_IDX:
                axes3D.clear();


                for (int p = 0; p < AXES_XY.DATA.size(); p++) {
                    final AxesXY.Data data = AXES_XY.DATA.get(p);


                    // Starts at +∞ and −∞ so the first real value sets both bounds.
                    final double[] lims = {Double.POSITIVE_INFINITY,
                        Double.NEGATIVE_INFINITY
                    };
                    final double[][] z = zPerData.get(p);
                    final double[][] zNorm = new double[z.length][];


                    // Finds this series' smallest and largest bin value for the colour scaling
                    // below.
                    for (double[] zRow: z) {
                        for (double zValue: zRow) {
                            if (!Double.isNaN(zValue)) {
                                lims[L] = Math.min(lims[L], zValue);
                                lims[H] = Math.max(lims[H], zValue);
                            }
                        }
                    }


                    // Per cell, five consecutive map keys hold y low, x high, y high, x low and
                    // the duration; with 20 × 20 bins the keys run from 0 to 1999.
                    int k = 0;
                    final Map<Integer, Double> values = new HashMap<>();


                    for (int i = 0; i < z.length; i++) {
                        zNorm[i] = new double[z[i].length];


                        for (int j = 0; j < z[i].length; j++) {
                            // Scales each bin to 0..1 within this series' own range, so colours
                            // compare bins within one layer, not across layers.
                            zNorm[i][j] = (z[i][j] - lims[L]) / (lims[H] - lims[L]);


                            values.put(k++, y[i]);
                            values.put(k++, x[j + 1]);
                            values.put(k++, y[i + 1]);
                            values.put(k++, x[j]);
                            values.put(k++, z[i][j]);
                        }
                    }


                    // Turns normalised values into colours from the axes' colour map, all with the
                    // spinner's alpha.
                    final Color[][] clrs = Skin.getColor(axes3D.getColourMap(), zNorm, alpha[L]);


                    k = 0;


                    // Five colour slots per cell, matching the five entries per cell in the values
                    // map and the loop below.
                    final Color[] colours = new Color[5 * n[X] * n[Y]];


                    for (int i = 0; i < y.length - 1; i++) {
                        for (int j = 0; j < x.length - 1; j++) {
                            // Fills the cell's five slots and advances k by five in the same
                            // expression, so cell (i, j) covers slots 5k to 5k + 4 in row-major
                            // order.
                            Arrays.fill(colours, k, k += 5, clrs[i][j]);
                        }
                    }


                    // Built from the raw durations with the shared edges, while the colours above
                    // come from the normalised copy.
                    final Patch patch = Patch.createBarPatch(x, y, z);


                    patch.setColours(colours);
                    final Collection<Object3D> objects = new HashSet<>();


                    objects.add(patch);


                    // The layer is named after the series' x and y labels, joined by a dash.
                    final Layer layer = new Layer(String.format("%s — %s", data.LABELS[X], data.LABELS[Y]), objects);


                    layer.add(new Layer.Frame(0, values));
                    axes3D.addLayer(layer);
                    // The z label shows the total credited duration across all series, not just
                    // this layer's share.
                    axes3D.setLabels(data.LABELS[X], data.LABELS[Y], "duration [h] (" +
                                                                             Skin.getDuration(Skin.DurationFormat.LONG_MILLI_SECONDS, sum) +
                                                                             ")");
                    // Ticks are the bin edges, so axis marks line up with the histogram bars.
                    axes3D.setTicks(x, y);
                }


                break;
            case TABLE_IDX:
                // The table shows the cell-by-cell sum of all series grids.
                double[][] zSum = null;


                for (double[][] z: zPerData) {
                    if (zSum == null) {
                        // Sized from the first grid; all grids share the same dimensions because
                        // they use the same bin counts.
                        zSum = new double[z.length][z[0].length];
                    }


                    for (int i = 0; i < z.length; i++) {
                        for (int j = 0; j < z[i].length; j++) {
                            zSum[i][j] += z[i][j];
                        }
                    }
                }


                // A new model per run; its row header list is installed into the scroll pane below
                // so row labels follow the new bins.
                final TableModel3D model = new TableModel3D(x, y, zSum);


                table.setModel(model);


                final DefaultTableCellRenderer columnRenderer = new DefaultTableCellRenderer();


                columnRenderer.setHorizontalAlignment(SwingConstants.CENTER);
                table.setDefaultRenderer(String.class, columnRenderer);


                // The row header lives in its own viewport so it scrolls vertically with the table
                // while staying fixed horizontally.
                final JViewport viewport = new JViewport();


                viewport.setView(model.ROW_HEADER_VIEW);
                TABLE_SCROLL.setRowHeader(viewport);


                break;
            }
        };


        // Each spinner's model gets the listener, so changing alpha or a bin count recomputes the
        // histogram at once.
        alphaSpin.setToolTipText("Alpha value");
        alphaSpin.getModel().addChangeListener(listener);
        binSpins[X].setToolTipText("Number of x-axis bins");
        binSpins[X].getModel().addChangeListener(listener);
        binSpins[Y].setToolTipText("Number of y-axis bins");
        binSpins[Y].getModel().addChangeListener(listener);
        // The first build runs before the tab listener is attached, so it fills the default graph
        // tab exactly once.
        listener.stateChanged(null);
        tabsPane.addChangeListener(listener);


        final JMenuBar menuBar = new JMenuBar();
        JMenu menu = null;
        AbstractStandardAction action = null;
        JMenuItem menuItem = null;


        menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);


        // Switches to the graph tab first so the exported image shows the 3D bars rather than the
        // table.
        action = new AbstractStandardAction(AbstractStandardAction.Type.X_Y_Z) {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                tabsPane.setSelectedIndex(AXES_IDX);
                FileIO.exportGraphics(axes3D);
            }


        };
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
        action.putValue(Action.NAME, "Export Graphics...");
        menu.add(action);


        // Writes the table's bin edges and durations to an XLS or XLSX workbook on a background
        // worker, asking before it overwrites a file.
        action = new AbstractStandardAction(AbstractStandardAction.Type.XLS) {

            @Override
            public void actionPerformed(final ActionEvent evt) {
                // Selecting the table tab fires the tab listener, which installs the TableModel3D
                // that the export reads; if the tab was already selected, the model from that
                // earlier switch is used.
                tabsPane.setSelectedIndex(TABLE_IDX);


                final JFileChooser fileChooser = new JFileChooser();


                fileChooser.addChoosableFileFilter(FileIO.Type.XLS_XLSX.FILE_FILTER);
                fileChooser.setApproveButtonMnemonic(KeyEvent.VK_E);
                // Starts in the directory of the last exported table, shared by all windows
                // through the static field.
                fileChooser.setCurrentDirectory(lastExportTableFile == null ? null : lastExportTableFile.getParentFile());
                fileChooser.setSelectedFile(lastExportTableFile == null ? null : lastExportTableFile);
                fileChooser.setDialogTitle("Export Table");
                fileChooser.setFileHidingEnabled(true);
                fileChooser.setMultiSelectionEnabled(false);


                switch (fileChooser.showDialog(table, "Export")) {
                case JFileChooser.APPROVE_OPTION:
                    File file = fileChooser.getSelectedFile();


                    if (file == null) {
                        return;
                    }


                    // A name the filter rejects gets the filter's first extension appended, so
                    // "hist" becomes "hist." plus that extension.
                    if (!FileIO.Type.XLS_XLSX.FILE_FILTER.accept(file)) {
                        file = new File(file.getParentFile(), file.getName() + "." + FileIO.Type.XLS_XLSX.FILE_FILTER.getExtensions()[0]);
                    }


                    // Remembered before the export runs, so the next export preselects this file
                    // even if writing fails.
                    lastExportTableFile = file;


                    final File FILE = file;


                    // The wait cursor is cleared in done() or by the Cancel button, depending on
                    // the path taken.
                    table.setCursor(Skin.WAIT_CURSOR);


                    // Returns an empty string on success or the IOException message; any other
                    // exception, such as the unsupported extension below, reaches done() through
                    // get().
                    final SwingWorker EXPORT_TASK = new SwingWorker<String, Void>() {


                        @Override
                        public String doInBackground() {
                            try {
                                final String filename = FILE.getName().replaceFirst(".part", "");
                                final Workbook workbook;


                                // The workbook format follows the extension: ".xls" gives the
                                // older binary format and ".xlsx" the XML-based one.
                                if (filename.endsWith(".xls")) {
                                    workbook = new HSSFWorkbook();
                                } else if (filename.endsWith(".xlsx")) {
                                    workbook = new XSSFWorkbook();
                                } else {
                                    throw new IllegalArgumentException("Unsupported file extension: " +
                                                                               String.valueOf(FILE));
                                }


                                // Layout: rows 0 and 1 hold each x bin's lower and upper edge from
                                // column 2 on; each later row holds its y bin's edges in columns 0
                                // and 1, then the durations.
                                final Sheet sheet = workbook.createSheet();
                                final TableModel3D model = (TableModel3D) table.getModel();
                                final Row row0 = sheet.createRow(0);
                                final Row row1 = sheet.createRow(1);


                                // Column j + 2 matches table column j, so the first two columns
                                // stay free for the y edges.
                                for (int j = 0; j < model.Z[0].length; j++) {
                                    Cell cell = row0.createCell(j + 2, CellType.NUMERIC);


                                    cell.setCellValue(model.X[j]);
                                    cell = row1.createCell(j + 2, CellType.NUMERIC);
                                    cell.setCellValue(model.X[j + 1]);
                                }


                                // Rows are written top y bin first, the same order as the
                                // on-screen table, so sheet row 2 holds grid row Z.length − 1.
                                for (int i = 0; i < model.Z.length; i++) {
                                    final Row row = sheet.createRow(i + 2);
                                    Cell cell = row.createCell(0, CellType.NUMERIC);


                                    cell.setCellValue(model.Y[model.Z.length - i - 1]);
                                    cell = row.createCell(1, CellType.NUMERIC);
                                    cell.setCellValue(model.Y[model.Z.length - i]);


                                    for (int j = 0; j < model.Z[i].length; j++) {
                                        final double value = model.Z[model.Z.length - i - 1][j];


                                        // Empty or zero bins are left as blank cells instead of
                                        // zeros, mirroring the dash the table shows.
                                        if (value > 0) {
                                            cell = row.createCell(j + 2, CellType.NUMERIC);
                                            cell.setCellValue(value);
                                        }
                                    }
                                }


                                // try-with-resources closes the stream even when writing fails,
                                // and the IOException is then caught below.
                                try (final FileOutputStream stream = new FileOutputStream(FILE)) {
                                    workbook.write(stream);
                                }


                                // An empty string means success. Otherwise the IOException message
                                // is returned, and done() shows it in the status panel.
                                return "";
                            } catch (IOException ex) {
                                LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                                return ex.getMessage();
                            }
                        }


                        // Runs on the event thread: reports a non-empty message, or any exception
                        // from get(), in the 3D window's status panel, then restores the cursor.
                        @Override
                        public void done() {
                            try {
                                final Object message = get();

                                if (!"".equals(message)) {
                                    statusPanel.severe("Failure exporting " + FILE.getName() + ": " + message);
                                }
                            } catch (InterruptedException | ExecutionException ex) {
                                // An IllegalArgumentException from doInBackground arrives here
                                // wrapped in an ExecutionException and is published.
                                statusPanel.publish(ex);
                            }
                            table.setCursor(null);
                        }


                    };


                    // An existing file needs confirmation; OK closes the dialog and starts the
                    // export, while Cancel closes it and only resets the cursor.
                    if (file.exists()) {
                        // Each button disposes its own top-level window, so the dialog closes
                        // whichever choice is made.
                        final JButton[] buttons = { new JButton(new AbstractAction("OK") {


                            @Override
                            public void actionPerformed(final ActionEvent evt) {
                                ((Window) ((JComponent) evt.getSource()).getTopLevelAncestor()).dispose();
                                EXPORT_TASK.execute();
                            }


                        }), new JButton(new AbstractAction("Cancel") {


                            @Override
                            public void actionPerformed(final ActionEvent evt) {
                                ((Window) ((JComponent) evt.getSource()).getTopLevelAncestor()).dispose();
                                table.setCursor(null);
                            }


                        })
                        };


                        buttons[0].setMnemonic(KeyEvent.VK_O);
                        buttons[1].setMnemonic(KeyEvent.VK_C);
                        // The table is passed as a component argument, and a new frame titled
                        // Export Table is created for the dialog.
                        Skin.showOptionDialog(new JFrame("Export Table"), String.format("Replace existing file?\n%s", file), buttons, null, table);
                    } else {
                        // A new file is written without any prompt.
                        EXPORT_TASK.execute();
                    }


                    break;
                }
            }


        };
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
        action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, 7);
        action.putValue(Action.NAME, "Export Table...");
        menu.add(action);


        menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        menuBar.add(menu);
        // Creates the layers window once from axes3D, then reshows the same instance on later
        // clicks.
        menuItem = new JMenuItem(new AbstractAction("Layers...") {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                if (AxesGUI.this.layersGUI == null) {
                    AxesGUI.this.layersGUI = axes3D.getLayersWindow();
                    // Hiding on close keeps the instance for reuse; exit() of the XY window
                    // disposes it.
                    AxesGUI.this.layersGUI.setDefaultCloseOperation(HIDE_ON_CLOSE);
                    AxesGUI.this.layersGUI.setIconImages(AxesGUI.this.getIconImages());
                    // Placed relative to the 3D window, which exists here because this menu lives
                    // in that window.
                    AxesGUI.this.layersGUI.setLocationRelativeTo(AxesGUI.this.axes3DGUI);
                }


                AxesGUI.this.layersGUI.setVisible(true);
            }


        });
        menu.add(menuItem);


        // Like the XY window's toggles, this casts its source to the check-box item it is added to
        // below.
        final AbstractStandardAction showAxesAction = new AbstractStandardAction("Axes", KeyEvent.VK_A, null,
                                                                                 "Shows or hides axes system") {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                final boolean state = ((JCheckBoxMenuItem) ae.getSource()).getState();


                axes3D.showAxes(state);
            }


        };


        final AbstractStandardAction showMeshAction = new AbstractStandardAction("Mesh", KeyEvent.VK_M, null,
                                                                                 "Shows or hides mesh lines") {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                final boolean state = ((JCheckBoxMenuItem) ae.getSource()).getState();


                axes3D.showMesh(state);
            }


        };
        // The four view actions are shared by the View menu and the toolbar, so both offer the
        // same preset angles.
        final AbstractStandardAction xyAction = new AbstractStandardAction(AbstractStandardAction.Type.X_Y) {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                axes3D.setView(0, Math.toRadians(90));
            }


        };


        final AbstractStandardAction xzAction = new AbstractStandardAction(AbstractStandardAction.Type.X_Z) {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                axes3D.setView(0, 0);
            }


        };


        final AbstractStandardAction yzAction = new AbstractStandardAction(AbstractStandardAction.Type.Y_Z) {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                axes3D.setView(Math.toRadians(90), 0);
            }


        };


        final AbstractStandardAction xyzAction = new AbstractStandardAction(AbstractStandardAction.Type.X_Y_Z) {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                axes3D.setView(Double.NaN, Double.NaN);
            }


        };


        // Check boxes start from the axes' current state so the menu matches what is drawn.
        showAxesAction.putValue(AbstractStandardAction.SELECTED_KEY, axes3D.isShowAxes());
        showMeshAction.putValue(AbstractStandardAction.SELECTED_KEY, axes3D.isShowMesh());
        menu.add(new JCheckBoxMenuItem(showAxesAction));
        menu.add(new JCheckBoxMenuItem(showMeshAction));
        menu.add(xyAction);
        menu.add(xzAction);
        menu.add(yzAction);
        menu.add(xyzAction);


        // The alpha spinner sits inside a submenu; its change listener recomputes colours as the
        // value changes.
        JMenu subMenu = new JMenu("Alpha");


        menu.add(subMenu);
        subMenu.add(alphaSpin);


        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(menu);


        action = new AbstractStandardAction(AbstractStandardAction.Type.HELP) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                SignalMeta.showHelp("3D Histograms");
            }


        };
        menu.add(action);


        menu.add(SignalMeta.getAboutAction());


        // Same unbordered, fixed, transparent BoxLayout toolbar as makeToolBar builds for the XY
        // window.
        final JToolBar toolBar = new JToolBar(APP_NAME + " Tool Bar");


        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);


        final BoxLayout toolBarLayout = new BoxLayout(toolBar, BoxLayout.LINE_AXIS);


        toolBar.setLayout(toolBarLayout);
        toolBar.setOpaque(false);
        toolBar.addSeparator();
        toolBar.add(xyAction);
        toolBar.add(xzAction);
        toolBar.add(yzAction);
        toolBar.add(xyzAction);
        toolBar.addSeparator();


        // Recomputes the histogram on demand, which picks up 2D limits changed since the last
        // build because AXES_LIMS is read on every run.
        toolBar.add(new AbstractStandardAction(AbstractStandardAction.Type.RELOAD) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                listener.stateChanged(null);
            }


        });


        toolBar.add(binSpins[X]);
        toolBar.add(binSpins[Y]);
        toolBar.addSeparator();
        toolBar.add(statusPanel);
        TrendGUI.addLogo(toolBar);


        // Content pane and toolbar are added before pack() so the window is sized for all its
        // parts.
        final JFrame out = new JFrame(appName);


        out.setContentPane(contentPane);
        out.add(toolBar, BorderLayout.PAGE_START);
        Skin.addEscapeDispose(out);
        out.pack();
        // Closing disposes the frame, but the axes3DGUI field keeps the reference, so the 3D
        // action reshows the same window.
        out.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        out.setIconImages(getIconImages());
        out.setJMenuBar(menuBar);
        out.setLocationRelativeTo(null);


        return out;
    }


    /**
     * Builds the File, View, Tools and Help menus from the action fields, so it must run after the
     * constructor has created them.
     */
    private JMenuBar makeMenuBar() {
        final JMenuBar out = new JMenuBar();
        JMenu menu = null;
        AbstractStandardAction action = null;


        menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        out.add(menu);
        // The shared static NEW_ACTION is used as-is here, not the customised copy from
        // getNewAction.
        menu.add(NEW_ACTION);
        menu.add(openAction);
        action = new AbstractStandardAction(AbstractStandardAction.Type.CSV) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                importCSV();
            }


        };
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
        action.putValue(Action.NAME, "Import...");
        menu.add(action);
        menu.add(closeAction);
        menu.addSeparator();
        menu.add(saveAsAction);
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXPORT) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                FileIO.exportGraphics(AXES_XY);
            }


        });
        menu.addSeparator();
        menu.add(printAction);
        menu.addSeparator();
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXIT) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                AxesGUI.this.exit();
            }


        });


        menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        out.add(menu);
        menu.add(resetAction);
        menu.add(flipXyAction);
        menu.add(applyLimsAction);
        menu.add(new JCheckBoxMenuItem(xGridAction));
        menu.add(new JCheckBoxMenuItem(yGridAction));
        menu.add(new JCheckBoxMenuItem(showLinesAction));
        menu.add(new JCheckBoxMenuItem(showMarkersAction));
        menu.add(new JCheckBoxMenuItem(percAction));


        // The Legend item starts with its check-box default, with no state read from AXES_XY.
        final JCheckBoxMenuItem legendItem = new JCheckBoxMenuItem(new AbstractAction("Legend") {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                AXES_XY.showLegend(((AbstractButton) ae.getSource()).isSelected());
            }


        });


        menu.add(legendItem);
        menu.add(new JCheckBoxMenuItem(showToolTipsAction));


        menu = new JMenu("Tools");
        menu.setMnemonic(KeyEvent.VK_T);
        out.add(menu);
        // The 3D entry follows the action's enabled flag, which addData and clear control.
        menu.add(AXES_3D_ACTION);


        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        out.add(menu);
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.HELP) {


            @Override
            public void actionPerformed(final ActionEvent ae) {
                SignalMeta.showHelp("XY Graphs");
            }


        });
        menu.add(SignalMeta.getAboutAction());


        return out;
    }


    /**
     * Lays out file buttons, the reset action, X and Y limit fields with labels, the apply button
     * and the status panel in one row.
     */
    private JToolBar makeToolBar() {
        final JToolBar out = new JToolBar(APP_NAME + " Tool Bar");


        out.setBorderPainted(false);
        out.setFloatable(false);


        final BoxLayout toolBarLayout = new BoxLayout(out, BoxLayout.LINE_AXIS);


        out.setLayout(toolBarLayout);
        out.setOpaque(false);
        out.addSeparator();
        out.add(NEW_ACTION.makeButton());
        out.add(openAction.makeButton());
        out.add(saveAsAction.makeButton());
        out.add(printAction.makeButton());
        out.addSeparator();
        out.add(resetAction);


        // Adds one label and its low and high fields per axis, in X then Y order, matching the
        // LIM_FIELDS indices.
        for (int axis = 0; axis < 2; axis++) {
            final JLabel axesLabel = new JLabel(axis == X ? " X Limits" : " Y Limits");


            axesLabel.setFocusable(false);
            out.add(axesLabel);
            out.add(LIM_FIELDS[axis][L]);
            out.add(LIM_FIELDS[axis][H]);
        }


        out.add(applyLimsAction.makeButton());
        out.addSeparator();
        out.add(STATUS_PANEL);
        TrendGUI.addLogo(out);


        return out;
    }


    /**
     * Asks for an ADZ file and passes it to open(File); a cancelled dialog does nothing.
     */
    private void open() {
        final JFileChooser fileChooser = new JFileChooser();


        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_O);
        fileChooser.setDialogTitle("Open");
        fileChooser.setFileFilter(FileIO.Type.ADZ.FILE_FILTER);


        // Only when no ADZ file is preselected does the chooser start in openDir.
        if (!FileIO.Type.ADZ.FILE_FILTER.accept(fileChooser.getSelectedFile())) {
            fileChooser.setCurrentDirectory(openDir);
            fileChooser.setSelectedFile(null);
        }


        switch (fileChooser.showOpenDialog(AxesGUI.this)) {
        case JFileChooser.CANCEL_OPTION:
            break;
        case JFileChooser.APPROVE_OPTION:
            open(fileChooser.getSelectedFile());
            break;
        }
    }


    /**
     * Loads a compressed XML plot into AXES_XY on a SwingWorker; also called by the drop handler
     * for ADZ files.
     */
    void open(final File file) {
        // Records the file's directory both as the shared lastDir and as this window's openDir
        // before loading starts, so a failed load still moves the start directory.
        lastDir = file.getParentFile();
        openDir = lastDir;
        setCursor(Skin.WAIT_CURSOR);
        (new SwingWorker<Exception, Void>() {


            // Returns an I/O or XML parsing failure as a value so done() can publish it; any other
            // exception is not caught here and is lost when get() fails.
            @Override
            protected Exception doInBackground() throws Exception {
                try {
                    final Document doc = FileIO.loadXMLZ(file);


                    AXES_XY.load(doc);
                    return null;
                } catch (IOException | ParserConfigurationException | SAXException ex) {
                    return ex;
                }
            }


            // Always resets the cursor on the event thread, whatever the load result.
            @Override
            protected void done() {
                try {
                    final Exception ex = get();


                    if (ex != null) {
                        STATUS_PANEL.publish(ex);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    /* nothing further to do here */
                }
                AxesGUI.this.setCursor(null);
            }


        }).execute();
        // Runs right after the worker is started, not after it finishes.
        lastFile = null;
    }


    /**
     * Keeps at least one of lines or markers visible: turning lines off while markers are off
     * turns markers back on and ticks their check box.
     */
    void setShowLines(final boolean state) {
        AXES_XY.setShowLines(state);


        // The nested setShowMarkers(true) cannot recurse back here, because its own check fires
        // only for a false state.
        if (!state && !AXES_XY.showMarkers) {
            setShowMarkers(true);
            showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, true);
        }
    }


    /**
     * Mirror of setShowLines: turning markers off while lines are off turns lines back on and
     * updates their check box.
     */
    void setShowMarkers(final boolean state) {
        AXES_XY.setShowMarkers(state);


        if (!state && !AXES_XY.showLines) {
            setShowLines(true);
            showLinesAction.putValue(AbstractStandardAction.SELECTED_KEY, true);
        }
    }


    /**
     * Asks for a target file, forces the ADZ extension, and hands off to store(File,
     * TaskListener); cancellation is reported to the listener as an abort.
     */
    private void store(final TaskListener listener) {
        final JFileChooser fileChooser = new JFileChooser();


        // Without the all-files filter only ADZ files are listed, matching the extension enforced
        // below.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle("Save");
        fileChooser.setFileFilter(FileIO.Type.ADZ.FILE_FILTER);


        // Preselects the last saved file only if it still passes the ADZ filter.
        if (lastFile != null && FileIO.Type.ADZ.FILE_FILTER.accept(lastFile)) {
            fileChooser.setSelectedFile(lastFile);
        }


        switch (fileChooser.showSaveDialog(AxesGUI.this)) {
        case JFileChooser.APPROVE_OPTION:
            lastFile = fileChooser.getSelectedFile();


            // A name without the ADZ extension gets the filter's first extension appended, so
            // "plot" becomes "plot." plus that extension.
            if (!FileIO.Type.ADZ.FILE_FILTER.accept(lastFile)) {
                lastFile = new File(lastFile.getParentFile(), lastFile.getName() + "." +
                                            FileIO.Type.ADZ.FILE_FILTER.getExtensions()[0]);
            }


            // Stored in lastFile first, so the next Save As preselects it even if writing fails.
            store(lastFile, listener);
            break;
        // Every other chooser result, including errors, counts as a cancellation.
        default:
            listener.taskAborted("User cancelled");
        }
    }


    /**
     * Serialises AXES_XY as an XML document and writes it compressed; each failure is shown in
     * STATUS_PANEL and reported to the listener, and only full success calls taskCompleted.
     */
    private void store(final File file, final TaskListener listener) {
        // A null file falls back to the chooser, which calls back here with a concrete file.
        if (file == null) {
            store(listener);
            return;
        }


        final Document doc;


        try {
            doc = FileIO.newXMLDocument();
        } catch (ParserConfigurationException ex) {
            STATUS_PANEL.severe("Failure creating XML document: " + ex.getMessage());
            listener.taskAborted("Failure creating XML document: " + ex.getMessage());
            return;
        }


        // The plot element is the document root, so the file holds exactly what
        // AXES_XY.makeElement produces.
        doc.appendChild(AXES_XY.makeElement(doc));


        try {
            FileIO.storeXMLZ(file, doc);
        } catch (IOException | TransformerException ex) {
            STATUS_PANEL.severe("Failure storing " + file.getName() + ": " + ex.getMessage());
            listener.taskAborted(
                                 "Failure storing " + file.getName() + ": " + ex.getMessage());
            return;
        }


        listener.taskCompleted();
    }


    /**
     * Applies the four limit fields to the plot, or recalculates limits from the data when any
     * field does not parse as a number.
     */
    private void updateAxesLimits() {
        final double[][] lims = {{Num.parseDouble(LIM_FIELDS[X][L].getText()),
                Num.parseDouble(LIM_FIELDS[X][H].getText())
            },
            {
                Num.parseDouble(LIM_FIELDS[Y][L].getText()),
                Num.parseDouble(LIM_FIELDS[Y][H].getText())
            }
        };


        // Rejects empty or inverted ranges such as low 5 and high 5; comparisons with NaN are
        // false, so unparsed fields pass this check.
        if (lims[X][L] >= lims[X][H] || lims[Y][L] >= lims[Y][H]) {
            return;
        }


        // Manual limits apply only when all four values are numbers; one unparsed field switches
        // the plot back to limits calculated from its data.
        AXES_XY.manualLimits = !Double.isNaN(lims[X][L]) && !Double.isNaN(lims[X][H]) && !Double.isNaN(lims[Y][L]) &&
                                       !Double.isNaN(lims[Y][H]);


        // setAxesLimits takes the x and y ranges as separate [low, high] pairs, the rows of lims.
        if (AXES_XY.manualLimits) {
            AXES_XY.setAxesLimits(lims[X], lims[Y]);
        } else {
            AXES_XY.calcLimits();
            AXES_XY.repaint();
        }
    }


    /**
     * Table view of a histogram grid with the highest y bin on top; columns follow x bins and the
     * row header shows each row's y range.
     */
    private class TableModel3D extends AbstractTableModel {


        /**
         * Bin edges: X has one more entry than there are columns, and Y one more than there are
         * rows.
         */
        private final double[] X;
        private final double[] Y;
        /**
         * Durations in hours, indexed [y bin][x bin] as built by the 3D listener.
         */
        private final double[][] Z;
        /**
         * Row labels shown beside the table through the scroll pane's row header, in the same
         * flipped order as the rows.
         */
        private final JList<String> ROW_HEADER_VIEW;


        private TableModel3D(final double[] x, final double[] y, final double[][] z) {
            this.X = x;
            this.Y = y;
            this.Z = z;


            final String[] rowHeaderLabels = new String[Z.length];


            // Row i is labelled with the edges of grid row Z.length − i − 1; with three rows, row
            // 0 shows Y[2] to Y[3].
            for (int i = 0; i < Z.length; i++) {
                rowHeaderLabels[i] = Skin.format(Y[Z.length - i - 1]) + " - " + Skin.format(
                                                                                            Y[Z.length - i]);
            }


            // A throwaway table provides the default row height and font so the header rows line
            // up with the real table's rows.
            final JTable protoTable = new JTable();


            ROW_HEADER_VIEW = new JList<>(rowHeaderLabels);
            ROW_HEADER_VIEW.setBackground(Skin.transparent);
            // Disabled, with selection colours equal to normal colours, so clicking a row label
            // never shows a highlight.
            ROW_HEADER_VIEW.setEnabled(false);
            ROW_HEADER_VIEW.setFixedCellHeight(protoTable.getRowHeight());
            ROW_HEADER_VIEW.setFont(protoTable.getFont());
            ROW_HEADER_VIEW.setOpaque(false);
            ROW_HEADER_VIEW.setSelectionBackground(ROW_HEADER_VIEW.getBackground());
            ROW_HEADER_VIEW.setSelectionForeground(ROW_HEADER_VIEW.getForeground());


            final DefaultListCellRenderer renderer = (DefaultListCellRenderer) ROW_HEADER_VIEW.getCellRenderer();


            renderer.setHorizontalAlignment(SwingConstants.CENTER);
        }


        /**
         * Every column reports TableValue so the centred renderer installed in make3dGUI handles
         * all cells.
         */
        @Override
        public Class<?> getColumnClass(int column) {
            return Skin.TableValue.class;
        }


        @Override
        public int getColumnCount() {
            return X.length - 1;
        }


        /**
         * Two-line HTML header showing each x bin's lower edge above its upper edge.
         */
        @Override
        public String getColumnName(int column) {
            return "<html>" + Skin.format(X[column]) + "<br/>" + Skin.format(X[column + 1]) + "</html>";
        }


        @Override
        public int getRowCount() {
            return Y.length - 1;
        }


        /**
         * Flips the row so row 0 is the top y bin; a cell of 1.5 h shows "1.5" (as Skin.format
         * renders it) with a tooltip for 5,400,000 ms.
         */
        @Override
        public Object getValueAt(int row, int column) {
            final double value = Z[Z.length - row - 1][column];
            // Converts hours back to milliseconds for the tooltip, rounding to whole milliseconds.
            final long[] timeRange = {0, Math.round(value * 3.6e6)};
            // Zero and negative values show a dash, and a duration that rounds to 0 ms gets no
            // tooltip.
            final String string = value > 0 ? Skin.format(value) : "—";
            final String toolTip = (timeRange[1] > 0) ? Skin.getPeriod(Skin.DurationFormat.LONG_MILLI_SECONDS, timeRange) : null;
            return new Skin.TableValue(value, string, toolTip);
        }


    }


}

package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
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
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import org.w3c.dom.Element;

public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    private static boolean allowAllActions;

    public static final String APP_NAME;

    static volatile File lastDir; //record current directory accessible to other components

    private static Set<JMenu> MENUS;

    private static final Map<String, View> VIEWS;

    private static final Logger logger;

    private static final Comparator<File> FILE_COMPARATOR;

    /**
     * Written by the loading worker and read on the event thread, hence volatile.
     */
    private volatile boolean hasChanged = false; //changed compared to ASZ source file?
    /**
     * Set from the abort button and read by the worker between files and merge rounds.
     */
    private volatile boolean abort = false; //user abort of data loading tasks?

    public final AxesSignal AXES;

    private volatile File lastFile, openDir;

    private final AbstractStandardAction dupliAction;
    private final AbstractStandardAction saveAction;
    private final AbstractStandardAction saveAsAction;
    private final AbstractStandardAction closeAction;
    private final AbstractStandardAction exportDataAction;
    private final AbstractStandardAction exportGraphAction;
    private final AbstractStandardAction printAction;
    private final AbstractStandardAction loadAction;
    private final AbstractStandardAction editAction;
    private final AbstractStandardAction cropAction;
    private final AbstractStandardAction resetAction;
    private final AbstractStandardAction showAllAction;
    private final AbstractStandardAction percAction;
    private final AbstractStandardAction xGridAction;
    private final AbstractStandardAction yGridAction;
    private final AbstractStandardAction toggleShowAction;
    private final AbstractStandardAction openDirAction;
    private final AbstractStandardAction statsAction;

    private final Map<FileIO.Type, File> STORE_FILES;

    private final JButton abortButton;
    private final JList<Signal.Quantity> filterList;

    public final StatusPanel STATUS_PANEL;
    private final JSpinner[] TIME_SPINNERS;
    public final Skin.Table TABLE;
    private final SignalTableModel MODEL;

    private final Set<String> ACTIVE_VIEWS;

    public void removeAxesListeners() {
        this.AXES.removeAxesListeners();
    }

    /**
     * Returns false when the menu was not registered.
     */
    public static boolean removeMenu(JMenu menu) {
        if (MENUS.contains(menu)) {
            return MENUS.remove(menu);
        } else {
            return false;
        }
    }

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
        // The show toggle is always disabled here, whatever the argument; it is enabled elsewhere.
        this.toggleShowAction.setEnabled(false); //special case!
        this.percAction.setEnabled(enabled);
        this.xGridAction.setEnabled(enabled);
        this.yGridAction.setEnabled(enabled);
        this.filterList.setEnabled(enabled);
        this.statsAction.setEnabled(enabled);
    }

    /**
     * Replaces the active views. Keys without a known view are kept in ACTIVE_VIEWS but contribute
     * nothing to the model.
     */
    private void setActiveViews(Collection<String> active) {
        logger.fine("Setting active views in " + APP_NAME);
        this.ACTIVE_VIEWS.clear();
        this.ACTIVE_VIEWS.addAll(active);
        List<View> views = new ArrayList<>(this.ACTIVE_VIEWS.size());
        for (String key : this.ACTIVE_VIEWS) {
            if (VIEWS.containsKey(key)) {
                views.add(VIEWS.get(key));
            }
        }
        this.MODEL.setActiveViews(views);

        // Value limits are first recalculated automatically; a view with both limits finite then
        // switches to manual limits.
        this.AXES.setManualValueLimits(false);
        this.AXES.calcValueLimits();

        for (View view : views) { //apply min/max settings for individual signals
            if (Double.isFinite(view.LIMS[0]) && Double.isFinite(view.LIMS[1])) {
                this.AXES.setManualValueLimits(true);
                // Each qualifying view overrides the limits of earlier ones, so the last in
                // iteration order wins.
                this.AXES.setLimits(view.LIMS, view.interval);
            }
        }
        this.updateTimeRange();
    }

    public static void setAllActions(boolean allow) {
        allowAllActions = allow;
    }

    private void open(boolean addSignals) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false); //needed to force single filter

        //tables showing the selected file and its signals
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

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
                // Column order is kept by the meta table model so it can be stored with the
                // configuration.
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
                // Right-click on either the table or its header opens the same menu of selection
                // and column options.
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

        // Disabled until a file with meta data is previewed.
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
                    // Only readable regular files are previewed; if the header cannot be read, the
                    // previous preview stays visible.
                    if (file != null && file.isFile() && file.canRead()) {
                        SignalMeta.Header header;
                        try {
                            header = new SignalMeta.Header(file);
                        } catch (IOException exception) {
                            logger.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            return;
                        }
                        // Selecting all or none makes sense only when the file carries meta data
                        // per signal.
                        ALL_ACTION.setEnabled(!header.METAS.isEmpty());
                        NONE_ACTION.setEnabled(!header.METAS.isEmpty());
                        FILE_TABLE.setModel(new SignalMeta.FileModel(header));
                        Skin.packTable(FILE_TABLE);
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
        // Column changes made in the dialog are stored whether the user approves or cancels.
        SignalMeta.TableModel.processPendingEvents();
        SignalMeta.TableModel.store();
        switch (openOption) {
            case JFileChooser.APPROVE_OPTION:
                // Skips come from the table of the file last previewed; if no file with meta data
                // was previewed, none are skipped.
                TableModel model = SIGNALS_TABLE.getModel();
                Set<Integer> skips;
                if (model instanceof SignalMeta.TableModel) {
                    skips = ((SignalMeta.TableModel) model).getSkips();
                } else {
                    skips = Collections.emptySet();
                }
                this.setLastOpenDir(fileChooser.getCurrentDirectory());

                // Sorted by FILE_COMPARATOR; files it deems equal are opened only once.
                Set<File> FILES = new TreeSet<>(FILE_COMPARATOR);
                FILES.addAll(Arrays.asList(fileChooser.getSelectedFiles()));
                if (FILES.isEmpty()) {
                    return;
                }
                this.open(FILES, skips, addSignals);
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

        this.STORE_FILES.clear();
        final boolean EMPTY = this.AXES.SIGNALS.isEmpty();
        // Without an explicit flag, signals are added only if some are already shown; an empty
        // plot is simply opened into.
        final boolean ADD = (addSignals.length > 0) ? addSignals[0] : !EMPTY;
        final List<File> FILES = new ArrayList<>(files);
        // Captured before loading so that, when adding, done() can restore the time range the user
        // was viewing.
        final long[] axesLims0 = this.AXES.getTimeLimits();
        this.setCursor(Skin.WAIT_CURSOR);
        // A single file opened into an empty plot becomes the current file; any other case leaves
        // none.
        this.lastFile = EMPTY && FILES.size() == 1 ? FILES.get(0) : null;
        this.abortButton.setVisible(true);
        // Skip indices refer to the signals of one file, so they are applied only when exactly one
        // file is opened and ignored for several.
        final Set<Integer> SKIPS = FILES.size() == 1 ? new HashSet<>(skips) : Collections.emptySet();

        final SwingWorker<List<Signal>, Double> load = new SwingWorker<List<Signal>, Double>() {
            @Override
            public List<Signal> doInBackground() {

                TrendGUI.this.editAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);

                List<List<Signal>> signals = new ArrayList<>();
                // The signals already shown take part in the merge. When not adding, clear() has
                // finished before execute(), so this list is empty by then.
                signals.add(TrendGUI.this.AXES.SIGNALS); //in case of adding new signals

                int file = 0;
                for (File f : FILES) {
                    if (TrendGUI.this.abort) {
                        break;
                    }
                    // Adding to existing signals means the result no longer matches any one source
                    // file.
                    TrendGUI.this.hasChanged = ADD;
                    try {
                        signals.add(Signal.load(f, SKIPS));
                        final Element elm = SignalMeta.getRecentFilesElement(TrendGUI.class);
                        FileIO.addRecentFile(elm, f);
                    } catch (IOException exception) {
                        TrendGUI.this.STATUS_PANEL.publish(exception);
                    }
                    // Progress over the loading phase, e.g. with 3 files: 33, 66, 100.
                    setProgress(100 * ++file / FILES.size());
                    // Ends as the folder of the last file in the loop, which the open-folder
                    // action then points to.
                    TrendGUI.this.openDir = f.getParentFile();
                }

                //merge signal lists of loaded signal files
                int size0 = signals.size();
                ExecutorService threadPool = Executors.newCachedThreadPool();
                List<Future<List<Signal>>> futures = new ArrayList<>();
                while (!TrendGUI.this.abort) {
                    // Counts down per round, e.g. 5 lists give 100, 60, 40.
                    setProgress(100 * signals.size() / Math.max(1, size0));
                    for (int i = 0; i < signals.size(); i++) {
                        //process first pair of lists
                        List<Signal> sgnls = new ArrayList<>(signals.get(i));
                        // Advancing i here takes the second list of the pair, so the loop steps by
                        // two; an odd last list is merged alone.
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
                    if (signals.size() <= 1) { //also in case signals.size() == 0
                        break;
                    }
                }
                System.gc(); //force garbage collection to limit memory consumption
                // An empty result is returned when nothing was gathered, e.g. after an abort
                // before any round completed.
                return signals.isEmpty() ? Collections.emptyList() : signals.get(0);
            }

            @Override
            public void done() {
                try {
                    TrendGUI.this.addData(get());
                } catch (InterruptedException | ExecutionException exception) {
                    TrendGUI.this.STATUS_PANEL.publish(exception);
                }
                // Loading recalculates the axes; when adding, the earlier time range is put back
                // so the view does not jump.
                if (ADD) {
                    TrendGUI.this.setLimits(axesLims0);
                }

                TrendGUI.this.updateViews();

                // Recomputed here: after adding, there is no single source file to save back to.
                TrendGUI.this.lastFile = !ADD && FILES.size() == 1 ? FILES.get(0) : null;
                if (TrendGUI.this.lastFile != null) {
                    TrendGUI.this.setLastOpenDir(TrendGUI.this.lastFile.getParentFile());
                    // A single file opened with skipped signals no longer matches its source, so
                    // it counts as changed.
                    TrendGUI.this.hasChanged = !SKIPS.isEmpty();
                }
                TrendGUI.this.updateTitle();

                try {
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
                // Reset only after loading has finished, so a later load is not cancelled by an
                // old abort request.
                TrendGUI.this.abort = false;
                TrendGUI.this.setCursor(null);
                TrendGUI.this.STATUS_PANEL.setProgress(0.0f);
            }
        };
        load.addPropertyChangeListener((PropertyChangeEvent event) -> {
            switch (event.getPropertyName()) {
                case "progress":
                    int progress = (Integer) event.getNewValue();
                    STATUS_PANEL.setProgress(progress / 100.0f);
                    break;
                default:
            }
        });
        // When replacing signals, loading waits until clearing has completed, so the merge never
        // sees the old signals.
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
     * A null directory clears openDir only; lastDir, the tooltip and the stored configuration keep
     * their previous values.
     */
    void setLastOpenDir(File dir) {
        this.openDir = dir;
        if (dir == null) {
            return;
        }
        // Shared with other components, hence static and volatile.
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

    void setAntiAliasing(boolean antiAliasing) {
        // Applied before storing, so the display changes even if writing the configuration fails.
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
     * Only persists the choice; the colour map itself is not applied here.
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

    public void setDarkMode(boolean dark) {
        // The skin is switched first so the colours read below are those of the new mode.
        Skin.setDarkMode(dark);
        for (JComponent comp : new JComponent[]{this.AXES, this.TABLE, this.STATUS_PANEL}) {
            comp.setBackground(Skin.getBackground());
            comp.setForeground(Skin.getForeground());
        }
        repaint();
    }

}

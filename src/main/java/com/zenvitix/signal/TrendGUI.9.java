package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances of this class represent a Graphical User Interface for trending signals in time. Several user actions are
 * supported, such as importing files from a DCS, creating signal groups, filtering signals, selecting a time range and
 * storing signals.
 */
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    /**
     * Groups keyed by name. A deletion removes the entry whose key is the group's NAME.
     */
    private static final Map<String, Group> GROUPS;
    private static final Logger logger;

    /**
     * The title of this application.
     */
    public static final String APP_NAME;

    /**
     * Show all GUI objects if {@code true}.
     */
    private static boolean allowAllActions;

    /**
     * The default directory being the entrance point for each open- or
     * store-action.
     */
    static volatile File lastDir;

    /**
     * True while the loaded signals differ from what was last saved as ASZ or NC.
     */
    private volatile boolean hasChanged;

    private volatile File lastFile;

    // last directory for storing signals
    private volatile File storeDir;

    /**
     * Name of the active group. The empty string means none.
     */
    private String selectedGroup;

    private final JList<Signal.Quantity> filterList;

    private final SignalTableModel MODEL;

    private final JSpinner[] TIME_SPINNERS;

    public final StatusPanel STATUS_PANEL;

    public final AxesSignal AXES;

    private final AbstractStandardAction newGroupAction;

    private final JMenu RECENT_FILES_MENU;

    /**
     * The Groups menus: selecting the active group, editing a group and
     * deleting a group.
     */
    private final JMenu
            ACTIVE_GROUP_MENU, EDIT_GROUP_MENU,
            DELETE_GROUP_MENU;

    /**
     * Last file stored per file type, reused so repeated stores can skip the chooser.
     */
    private final Map<FileIO.Type, File> STORE_FILES;

    public void showRestore() {
        int extState = getExtendedState();
        // Clear only the ICONIFIED bit so other state bits survive; e.g. ICONIFIED|MAXIMIZED_BOTH
        // (1|6 = 7) becomes 6 and the frame comes back maximized.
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

        JComboBox<Signal.Precision> precisionCombo = new JComboBox<>(
                new Signal.Precision[]
                        { Signal.Precision.DOUBLE, Signal.Precision.FLOAT,
                                Signal.Precision.SHORT,
                                Signal.Precision.BYTE });
        precisionCombo.setSelectedItem(precision);
        JComboBox<String>
                versionCombo = new JComboBox<>(new String[]
                { "22.12", "18.01", "14.10" });
        // The first listed version is preselected; the chosen string is passed to Signal.store
        // unchanged.
        versionCombo.setSelectedItem("22.12");
        // }}

        // {{ options panel
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        optionsPanel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.BOTH;
        // Starts at -1 so the first increment puts the first row at 0.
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

        // The precision row is shown only when all actions are allowed. Otherwise the combo keeps
        // the passed precision and OK still uses it.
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
                // The options window is disposed before storing, because store may open a file
                // chooser or a Replace dialog of its own.
                dialog.dispose();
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

                // Enter clicks whichever button has focus, so Enter on Cancel cancels instead of
                // confirming.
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
        // WHEN_IN_FOCUSED_WINDOW lets Escape and Enter work whichever child has focus.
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
        // OK gets focus first, so a plain Enter confirms the defaults.
        okButton.requestFocusInWindow();
        dialog.setVisible(true);
    }

    @Override
    public void signalsImported(final DCS.SignalsImportedEvent event) {
        Throwable exception = event.getException();
        if (exception != null) {// failure
            STATUS_PANEL.publish(exception);
        } else {
            final File file = event.getFile();
            final List<Signal> signals = event.getSignals();
            // A null list with no exception still counts as a failed import.
            if (signals == null) {
                STATUS_PANEL.severe("Unknown failure importing: " + file);
            } else {// success
                // Old data is cleared first, and the imported signals are applied only once
                // clearing completes, so the two sets never mix.
                clear(new TaskListener() {

                    @Override
                    public void taskCompleted() {
                        setData(signals);
                        lastFile = file;
                        // Imported data has not been saved in the application's own format yet, so
                        // it counts as changed.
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
                        // Actions are enabled only after a successful import.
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

        final boolean[] visible = AXES.getVisibility();
        final long[] timeLimits = AXES.getTimeLimits();

        int i = 0;
        for (Signal signal : AXES.SIGNALS) {
            // visible is indexed in the order of AXES.SIGNALS. i only advances when visibleSignals
            // is true, the only case in which visible is read.
            if (!visibleSignals || visible[i++]) {
                if (currentWindow) {
                    signal = signal.getSubRange(timeLimits,
                            DSP.Interpolate.LINEAR, DSP.Extrapolate.NOT);
                }
                // A null sub-range is skipped so it never reaches the stored list.
                if (signal == null) {
                    continue;
                }
                signals.add(signal);
            }
        }

        // With nothing to store, the listener is told the task was aborted, and no dialog or file
        // is touched.
        if (signals.isEmpty()) {
            final String MSG = "Aborting store: no signals";
            STATUS_PANEL.setString(MSG);
            listener.taskAborted(MSG);
            return;
        }

        // A type that was never stored yields null, which forces the chooser below.
        File file = STORE_FILES.containsKey(fileType) ? STORE_FILES
                .get(fileType) : null;

        // Force the file chooser when no file was stored before for this type or that file no
        // longer exists.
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
            // Pluralized for several signals, e.g. "Export Signal" becomes "Export Signals".
            if (signals.size() > 1) {
                dialogTitle_ += "s";
            }

            // {{ dialog settings FILE CHOOSER
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(dialogTitle_);
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(fileType.FILE_FILTER);

            // Prefer the remembered file if it matches this type's filter. Otherwise propose the
            // last opened file's folder and fileParts[1] with this type's first extension. Without
            // either, only the starting directory is set.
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
                    // A name without a matching extension gets the filter's first extension
                    // appended; e.g. "run1" becomes "run1." plus that extension.
                    if (!fileType.FILE_FILTER.accept(file)) {//appending the file extension if not existent
                        file = new File(file.getParentFile(),
                                file.getName() + '.' + fileType.FILE_FILTER.getExtensions()[0]);
                    }
                    break;
                default:
                    listener.taskAborted(dialogTitle_ + " cancelled");
                    return;
            }
        }

        // Effectively-final copies for use inside the worker.
        final File FILE = file;
        final Signal.Precision PRECISION = precision;

        final SwingWorker<Collection<String>, Void> storeTask = new SwingWorker<Collection<String>, Void>() {

            @Override
            public Collection<String> doInBackground() {
                try {
                    setCursor(Skin.WAIT_CURSOR);

                    // ASZ and NC make FILE the current document and clear the change flag, then
                    // fall through to the shared break. The other types are exports and leave
                    // lastFile alone. Any type not listed here is rejected.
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

                    Set<String> out = Signal.store(FILE, signals, PRECISION, version,
                            STATUS_PANEL.getProgressBar());

                    updateTitle();
                    return out;
                } catch (Exception exception) {
                    logger.log(Level.SEVERE,
                            "Failure storing: " + FILE + ". " + exception
                                    .getLocalizedMessage(), exception);

                    // A failed store is logged and returned as an empty warning set, so done()
                    // takes the normal path and records FILE as the store file for this type.
                    return Collections.emptySet();
                }
            }

            @Override
            public void done() {
                STATUS_PANEL.clear();

                // Also reached when the Replace dialog is cancelled: cancelling the unstarted
                // worker still runs done() on the event thread, so the cursor is reset there too.
                if (isCancelled()) // pressed cancel button
                {
                    logger.info("Storing signals cancelled");
                    listener.taskAborted("Storing signals cancelled");
                } else {
                    try {
                        // {{ log warnings only
                        Collection<String> warnings = get();
                        for (String warning : warnings) {
                            if (!warning.isEmpty()) {
                                logger.warning(warning);
                            }
                        }
                        // }}

                        storeDir = lastDir = FILE.getParentFile();
                        // Remembered so the next store of this type can reuse the file without a
                        // dialog.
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

        // Replacement is confirmed only for a file just picked in the chooser. A remembered store
        // file is overwritten without asking.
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
                    // The worker was never executed here. Cancelling it still triggers done(),
                    // which resets the status and cursor.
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

            // Escape and Enter are bound on the option dialog's content pane, like the Save
            // options window.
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
        // The method name is taken from an anonymous class's enclosing method, so the log entry
        // follows renames.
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

        // All three menus are rebuilt from GROUPS on every call, so they stay in step with
        // additions and deletions.
        for (String groupID1 : GROUPS.keySet()) {
            final String groupID = groupID1;
            JRadioButtonMenuItem menuItem =
                    new JRadioButtonMenuItem(new AbstractAction(groupID) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setGroup(GROUPS.get(groupID));
                        }
                    });

            menuItem.setSelected(selectedGroup.equals(groupID));
            menuItem.setToolTipText(GROUPS.get(groupID).getToolTipText());
            buttonGroup.add(menuItem);
            menuItems.add(menuItem);
        }

        Skin.makeScrollMenu(ACTIVE_GROUP_MENU, menuItems);
        // }}

        // {{ edit group menu
        menuItems = new ArrayList<>();

        for (String groupID1 : GROUPS.keySet()) {
            final String groupID = groupID1;
            JMenuItem menuItem = new JMenuItem(new AbstractAction(groupID) {

                @Override
                public void actionPerformed(ActionEvent e) {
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
                    final JFrame dialog = new JFrame(APP_NAME + " >> Groups");

                    AbstractAction okAction = new AbstractAction("OK") {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            Group group = GROUPS.get(groupID);

                            // Removal uses the group's NAME, so the map key must equal the group's
                            // name.
                            GROUPS.remove(group.NAME);
                            // If the deleted group was the active one, the lookup yields null and
                            // no group is selected.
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

        Element recentFilesElement = null;
        NodeList children = config.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Comparing against the constant avoids a NullPointerException on nodes whose local
            // name is null. Only the first "recent-files" child is used.
            if ("recent-files".equals(child.getLocalName())) {
                recentFilesElement = (Element) child;
                break;
            }
        }

        // Without a recent-files element the menu is left as it is.
        if (recentFilesElement == null) {
            return;
        }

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
        MODEL.updateRulerColumns(AXES);
    }

    public void updateTimeRange() {
        logger.finer("Updating time range.");

        long[] timeLims = AXES.getTimeLimits();
        // The spinners show the axes' time limits, held as epoch milliseconds.
        TIME_SPINNERS[0].setValue(new java.util.Date(timeLims[0]));
        TIME_SPINNERS[1].setValue(new java.util.Date(timeLims[1]));

        double[][] signalLims = AXES.getSignalLimits();
        double[] axisLims = AXES.getValueAxisLimits();
        // Per-signal limits and axis limits are passed together so the table's limit columns are
        // refreshed as one.
        MODEL.updateLimitColumns(signalLims, axisLims);
    }
}

package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.RowSorter;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumnModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides a graphical interface to trending signal data.
 */
@SuppressWarnings("HardcodedLineSeparator")
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    /**
     * The name of the application.
     */
    public static final String APP_NAME;

    // date format strings
    private static final String[] DATE_FORMATS;

    // directories
    static volatile File lastDir;

    private static final Map<String, Group> GROUPS;
    private static final Map<String, View> VIEWS;

    /**
     * The file type used when exporting graphics.
     */
    private static FileIO.Type exportFormat;

    private static final Logger logger;

    // Dialogs
    private static OptionsGUI optionsGUI;

    // Images
    private static Image logoImage;

    /**
     * Manual limits per signal, keyed by the signal's hash code.
     */
    private static final Map<Integer, double[]> MANUAL_LIMS;

    // booleans
    private volatile boolean hasChanged;

    /**
     * The plotting canvas.
     */
    public final AxesSignal AXES;

    // files and directories
    private volatile File lastFile;

    private volatile File storeDir;

    // Actions
    private final AbstractStandardAction loadAction;

    private final AbstractStandardAction showAnnsAction;

    private final AbstractStandardAction percAction;

    private final AbstractStandardAction showLinesAction;

    private final AbstractStandardAction showMarkersAction;
    /**
     * Contains the last used storage file of every type.
     */
    private final Map<FileIO.Type, File> STORE_FILES;

    private String selectedGroup;

    // Components
    /**
     * Display status messages to the user.
     */
    public final StatusPanel STATUS_PANEL;

    private final JScrollPane TABLE_SCROLL;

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

    private final SignalTableModel MODEL;

    private final Set<String> ACTIVE_VIEWS;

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
        // A length mismatch, including an empty array, is normalised and the method re-enters
        // itself with matching lengths, so the recursion stops after one level. For example, 3
        // signals with {false} become {false, false, false}, and 3 signals with no values become
        // {true, true, true}.
        if (visibility.length != signals.size()) {
            boolean[] vis = new boolean[signals.size()];
            Arrays.fill(vis, visibility.length > 0 ? visibility[0] : true);
            setData(signals, vis);
            return;
        }
        // The lambda may run later on the event thread, so it works on a private copy; changes the
        // caller makes to its array afterwards are not seen.
        boolean[] vis = visibility.clone();
        Runnable update = () -> {
            logger.fine("Updating.");
            setCursor(Skin.WAIT_CURSOR);
            // An empty list clears plot and table and disables the actions. The early return skips
            // the state restore and the toolbar enabling below.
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
                int hash = AxesSignal.hashCode(signal);
                SignalTableModel.Record record = new SignalTableModel.Record(tag, name, signal.getUnit());
                record.lineStyle = LineStyle.getLineStyle(i);
                // The index is advanced here, so number is 1-based while the line style uses the
                // 0-based index. The first signal gets style 0 and number 1.
                record.visible = vis[i++];
                record.number = i;
                // Manual limits are looked up by AxesSignal.hashCode(signal). A hit turns
                // auto-range off, copies both limits into the record and applies them to the axes.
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

            // Registered before any ruler is added below, so the model is told about the default
            // or restored rulers.
            AXES.addRulerListener(MODEL);
            if (clean) {
                AXES.addRuler();
            } else {
                // restore states
                for (AxesSignal.Ruler ruler : rulers) {
                    AXES.addRuler(ruler.time);
                }
                // Restores the time limits that were in use before the new signals were set.
                setLimits(axesLims0);
                hasChanged = true;
                if (rowSorter != null) {
                    rowSorter.setSortKeys(sortKeys);
                    TABLE.setRowSorter(rowSorter);
                }
                // restore column widths
                columnModel = TABLE.getColumnModel();
                // Saved widths are reapplied only for columns that still exist; any surplus index
                // is logged and skipped.
                for(int j = 0; j < colWidths.length; ++j) {
                    if (j < columnModel.getColumnCount()) {
                        columnModel.getColumn(j).setPreferredWidth(colWidths[j]);
                    } else {
                        logger.warning(String.format("Requested unavailable column %d of %d.", j, columnModel.getColumnCount()));
                    }
                }
            }
            // Packing sizes the columns to content first; the show-markers state and
            // fixColumnWidths are applied afterwards.
            Skin.packTable(TABLE);
            MODEL.setShowMarkers(AXES.showMarkers);
            fixColumnWidths();

            // Absolute time uses date format 0 on both spinners, relative time uses format 2.
            if (AXES.absTime) {
                ((JSpinner.DateEditor) TIME_SPINNERS[0].getEditor()).getFormat().applyPattern(DATE_FORMATS[0]);
                ((JSpinner.DateEditor) TIME_SPINNERS[1].getEditor()).getFormat().applyPattern(DATE_FORMATS[0]);
            } else {
                ((JSpinner.DateEditor) TIME_SPINNERS[0].getEditor()).getFormat().applyPattern(DATE_FORMATS[2]);
                ((JSpinner.DateEditor) TIME_SPINNERS[1].getEditor()).getFormat().applyPattern(DATE_FORMATS[2]);
            }

            // enable components
            Container toolBar = STATUS_PANEL.getParent();
            // The status panel's parent is taken to be the toolbar; every component in it is
            // enabled once data exists.
            for (Component component : toolBar.getComponents()) {
                component.setEnabled(true);
            }

            updateTimeRange();
            // Re-applies the currently active views to the new data, passing a copy rather than
            // the field itself.
            setActiveViews(new HashSet<>(ACTIVE_VIEWS));

            // For example: "3 signals, active views: 'a' 'b'".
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
        // Runs inline on the event dispatch thread, because invokeAndWait throws there. From any
        // other thread the caller blocks until the update has finished. Failures are reported on
        // the status panel rather than thrown.
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            try {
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
     * Applies the font at once, then persists the size; a storage failure is only logged.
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

    /**
     * A null group clears the selection, stored as "", and disables loading. A non-null group
     * replaces any earlier group of the same name in GROUPS.
     */
    public void setGroup (Group group) {
        if (group != null) {
            GROUPS.put(group.NAME, group);
        }
        if (group == null) {
            loadAction.putValue(AbstractAction.SHORT_DESCRIPTION, "Select a group to load more signals");
        } else {
            loadAction.putValue(AbstractAction.SHORT_DESCRIPTION, "<html>Loads more signals from group: <i>"+group.NAME+"</i></html>");
        }
        loadAction.setEnabled(group != null);

        selectedGroup = group == null ? "" : group.NAME;

        updateGroupsMenu();

        // store updated group
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();
            // Every existing groups element is removed, together with empty text nodes left in its
            // parent, before a single new one is written.
            NodeList groupsNodes = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "groups");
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
            // The rewritten element carries the selected name and every known group, not just the
            // one passed in.
            Element groups = confDoc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "groups");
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
        // A width of -1 keeps the aspect ratio at 24 pixels height. The scaled image is both kept
        // in logoImage and handed to Skin.
        Skin.setLogo(logoImage = logo.getScaledInstance(-1, 24, Image.SCALE_SMOOTH));
    }

    void setPercentageScale (boolean percentage) {
        percAction.putValue(AbstractStandardAction.SELECTED_KEY, percentage);
        AXES.setPercentageScale(percentage);
        updateTimeRange();
    }

    // Non-public GUI methods

    void setShowAnnotations (boolean show) {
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
        // Lines and markers are never both off; hiding lines while markers are hidden switches
        // markers back on. The nested call passes true, so it does not recurse again.
        if (!show && !AXES.showMarkers) {
            setShowMarkers(true);
            showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, true);
        }
    }

    void setShowMarkers (boolean show) {
        showMarkersAction.putValue(AbstractStandardAction.SELECTED_KEY, show);
        AXES.setShowMarkers(show);
        MODEL.setShowMarkers(show);
        // The mirror rule of setShowLines: hiding markers while lines are hidden turns lines back
        // on.
        if (!show && !AXES.showLines) {
            setShowLines(true);
            showLinesAction.putValue(AbstractStandardAction.SELECTED_KEY, true);
        }
    }

    /**
     * PNG is the default format until the user picks another; the choice is kept in a static field
     * across dialogs.
     */
    private void showExportGraphicsDialog () {
        if (exportFormat == null) {
            exportFormat = FileIO.Type.PNG;
        }
        JComboBox<FileIO.Type> comboBox = new JComboBox<>();
        comboBox.addItem(FileIO.Type.BMP);
        comboBox.addItem(FileIO.Type.JPEG);
        comboBox.addItem(FileIO.Type.PNG);
        comboBox.setSelectedItem(exportFormat);
        // The format updates as soon as the selection changes, so it persists even if the dialog
        // is cancelled.
        comboBox.addActionListener(event -> exportFormat = (FileIO.Type) (((JComboBox) event.getSource()).getSelectedItem()));
        int loc = SPLIT_PANE.getDividerLocation();
        int min = SPLIT_PANE.getMinimumDividerLocation();
        final int max = SPLIT_PANE.getMaximumDividerLocation();
        // SpinnerNumberModel rejects a value above its maximum, so the current location is clamped
        // first.
        loc = Math.min(loc, max);
        final SpinnerNumberModel widthModel = new SpinnerNumberModel(getWidth(), 0, null, 1);
        final SpinnerNumberModel heightModel = new SpinnerNumberModel(getHeight(), 0, null, 1);
        final SpinnerNumberModel dividerModel = new SpinnerNumberModel(loc, min, max, 1);
        // Keeps the width and height spinners in step with the frame size whenever the plot is
        // resized. It is removed again when the dialog closes.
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
        // Starts at -1 so the first increment places the first row at 0.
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
        // The spinners resize the whole frame, so the exported graphic takes its size from them.
        widthSpinner.addChangeListener((ChangeEvent event) -> {
            setSize((Integer) widthModel.getValue(), (Integer) heightModel.getValue());
        });
        controlPanel.add(widthSpinner, c);
        c.gridx = 0;
        ++c.gridy;
        controlPanel.add(new JLabel("Height"), c);
        ++c.gridx;
        JSpinner heightSpinner = new JSpinner(heightModel);
        heightSpinner.addChangeListener((ChangeEvent event) -> {
            setSize((Integer) widthModel.getValue(), (Integer) heightModel.getValue());
            // Divider bounds depend on the frame height, so the divider model is refreshed after
            // every height change.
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
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setApproveButtonMnemonic('E');
                fileChooser.setCurrentDirectory(storeDir);
                fileChooser.setDialogTitle("Export Graphics");
                fileChooser.setFileFilter(exportFormat.FILE_FILTER);
                fileChooser.setFileHidingEnabled(true);
                fileChooser.setMultiSelectionEnabled(false);
                // Preselects the last file exported in this format. Failing that, it derives a
                // name from the last loaded file via FileIO.getFileParts, with the format's first
                // extension added.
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
                        // A name the format's filter rejects gets the first extension appended, so
                        // "plot" gets the format's extension added after a dot.
                        if (!exportFormat.FILE_FILTER.accept(file)) {
                            file = new File(file.getParentFile(),
                                file.getName()+'.'+exportFormat.FILE_FILTER.getExtensions()[0]);
                        }
                        // An effectively final copy, needed for use inside the anonymous worker.
                        File FILE = file;
                        SwingWorker<String, Void> exportTask = new SwingWorker<String, Void>() {

                            @Override
                            public String doInBackground() {
                                // Success yields an empty status string; an IOException yields its
                                // message instead of propagating.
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
                                        // Updated whenever get() returns, which includes an export
                                        // that returned an IOException message.
                                        storeDir = lastDir = FILE.getParentFile();
                                    } catch (InterruptedException | ExecutionException exception) {
                                        STATUS_PANEL.publish(exception);
                                    }
                                }
                                STATUS_PANEL.clear();
                                setCursor(null);
                            }
                        };
                        // An existing file needs confirmation before the export runs. Cancelling
                        // calls cancel on the unstarted task, which still runs done() and reports
                        // the cancellation.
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
        // The size dialog is a separate always-on-top frame.
        JFrame dialog = new JFrame(APP_NAME+" >> Size");
        dialog.setContentPane(Skin.makePanel(controlPanel));
        Skin.addEscapeDispose(dialog);
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            @SuppressWarnings("synthetic-access")
            public void windowClosed(WindowEvent event) {
                // Detaches the resize listener so a closed dialog's models no longer track the
                // plot.
                AXES.removeComponentListener(compListener);
            }
        });
        dialog.add(buttonPanel, BorderLayout.PAGE_END);
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setIconImages(Skin.iconImages());
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * The options window is created once, on the first call, from the views known at that moment;
     * later calls reuse it.
     */
    static void showOptionsDialog(String focusModule) {
        if (optionsGUI == null) {
            optionsGUI = new OptionsGUI(VIEWS.values());
        }
        // NORMAL restores the window if it was iconified before it is shown and focused on the
        // module.
        optionsGUI.setExtendedState(JFrame.NORMAL);
        optionsGUI.setFocus(focusModule);
        optionsGUI.setVisible(true);
    }
}

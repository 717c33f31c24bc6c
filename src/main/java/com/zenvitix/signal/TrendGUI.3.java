package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.LineStyle;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.net.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Main GUI window showing signal trends.
 */
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    public static final String APP_NAME;
    private static Set<JMenu> MENUS;
    public static final AbstractStandardAction NEW_ACTION;
    private static Set<Action> userActions;

    private static final Map<String, Group> GROUPS;
    private static final Map<String, View> VIEWS;
    private static final Logger logger;

    private static Image logoImage;

    private volatile boolean hasChanged;
    private volatile boolean abort;
    public final AxesSignal AXES;
    private volatile File lastFile;
    private final JMenu VIEWS_MENU;
    private final Map<FileIO.Type, File> STORE_FILES;
    private String selectedGroup;
    private final CheckBoxHeaderRenderer CHECK_BOX_HEADER;
    private final JList<Signal.Quantity> filterList;
    public final StatusPanel STATUS_PANEL;
    private final JSplitPane SPLIT_PANE;
    public final Skin.Table TABLE;
    private final SignalTableModel MODEL;
    private final Set<String> ACTIVE_VIEWS;

    /**
     * Constructor, {@code signals} are loaded in a new window.
     *
     * @param signals data to be loaded in new window
     */
    public TrendGUI(List<Signal> signals) {
        // The no-argument constructor builds the window before the signals are loaded.
        this();
        setData(signals);
    }

    /**
     * Adds actions offered by all frames of this class.
     *
     * @param actions actions to add
     */
    public static void addActions(Set<Action> actions) {
        // Actions are static and shared by all frames of this class.
        userActions.addAll(actions);
    }

    /**
     * Adds signals to the current data, merging them with the existing signals.
     */
    public void addData(List<Signal> signals) {
        if (signals == null || signals.isEmpty()) {
            return;
        }
        List<Signal> newSignals = new ArrayList<>(AXES.SIGNALS);
        newSignals.addAll(signals);
        newSignals = Signal.merge(newSignals);

        // Visibility is carried over by index. Arrays.copyOf pads new slots with false, and the
        // fill below replaces them with the default. Example: 3 old signals merged into 5 gives
        // old flags at 0..2 and the default at 3 and 4.
        boolean[] visibility = Arrays.copyOf(AXES.getVisibility(), newSignals.size());
        Arrays.fill(visibility, AXES.SIGNALS.size(), newSignals.size(), SignalTableModel.getDefaultVisibility());

        // Selection is captured as sorted model indices before setData replaces the data, then
        // restored through addSelectedRows, which maps them back to view rows.
        int[] selectedRows = getSelectedRows();

        setData(newSignals, visibility);

        addSelectedRows(selectedRows);

        updateTitle();
    }

    /**
     * Adds the logo to a toolbar.
     */
    public static void addLogo(final JToolBar toolBar) {
        toolBar.addSeparator(new Dimension(6, 0));
        toolBar.add(new JLabel(new ImageIcon(logoImage)));
        toolBar.addSeparator(new Dimension(6, 0));
    }

    /**
     * Add a menu to the default menu list for all frames of this class.
     * @param menu menu to add
     */
    public static void addMenu(JMenu menu) {
        MENUS.add(menu);
    }

    /**
     * Selects rows.
     *
     * @param rows array of rows to select
     */
    private void addSelectedRows(int[] rows) {
        for (int row : rows) {
            // Rows are stored as model indices and must be mapped to view indices under the
            // current sort.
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

        // This is a constant, so the unit column is always written.
        final boolean showUnit = true;

        // Get bitmap in PNG format and store in bytearray
        BufferedImage image = AXES.makeImage(FileIO.Type.PNG, size, fontSize);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", stream);
            stream.flush();
            stream.close();
        } catch (IOException ex) {
            // On a write failure the document is returned with nothing appended.
            STATUS_PANEL.publish(ex);
            return doc;
        }

        // Bitmap to String using BASE64 encoding
        String base64 = Base64.encodeBase64String(stream.toByteArray(), false);

        // Bitmap figure in table
        final Element figure = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "figure");
        figure.setAttributeNS(null, "caption", caption);
        final Element png = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "png");
        png.setTextContent(base64);
        figure.appendChild(png);
        report.appendChild(figure);

        // Table head and table body
        List<Integer> colWidths = new ArrayList<>();
        final Element table = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "table");
        final Element thead = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "thead");
        final Element tbody = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "tbody");

        // Line style, tag and description
        for (final String label : new String[]{"legend", "tag", "description"}) {
            // colWidths order follows the header: 0 legend, 1 tag, 2 description, then one entry
            // per ruler, then unit.
            colWidths.add(label.length());
            final Element entry = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
            entry.setAttributeNS(null, "text-align", "center");
            entry.setTextContent(label);
            thead.appendChild(entry);
        }

        // Ruler columns
        for (AxesSignal.Ruler ruler : AXES.getRulers()) {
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
        // Index i addresses AXES.SIGNALS, LINE_STYLES and highlights alike. Only visible signals
        // get a row.
        for (int i = 0; i < vis.length; i++) {
            if (vis[i]) {
                Signal signal = AXES.SIGNALS.get(i);
                Element row = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "row");

                LineStyle lineStyle = AXES.LINE_STYLES.get(i);
                // This assigns to the LineStyle held in AXES.LINE_STYLES, not to a copy. When
                // markers are shown, a NONE marker therefore stays DOT in the plot after the
                // report is built.
                switch (lineStyle.marker) {
                    case NONE:
                        if (AXES.showMarkers) {
                            lineStyle.marker = LineStyle.Marker.DOT;
                        }
                        break;
                    default:
                        break;
                }
                row.appendChild(lineStyle.makeElement(doc, AXES.highlights[i]));

                // The tag and description columns widen to the longest text. Example: header "tag"
                // gives 3, and a 6-character tag raises it to 6. Ruler and unit columns keep their
                // header lengths.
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
            final Element colWidth = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "column");
            colWidth.setAttributeNS(null, "width", Integer.toString(width));
            table.appendChild(colWidth);
        }

        table.appendChild(thead);
        table.appendChild(tbody);
        // The table goes inside the figure, not directly under the report root.
        figure.appendChild(table);

        return doc;
    }

    /**
     * Clears this {@code TrendGUI}. Asks to store changes if necessary.
     *
     * @param listener listener processing response
     */
    private void clear(final TaskListener listener) {
        // The anonymous class gives the enclosing method's name for the log record.
        logger.logp(Level.FINE, TrendGUI.class.getName(), new Object() {
        }
                .getClass().getEnclosingMethod().getName(), "Clearing.");

        // The reset always runs on the event thread through invokeLater. abort stays true while
        // the data is dropped, and the listener is told only after everything is reset.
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

        // The store prompt appears only when there are unsaved changes and at least one signal.
        // Otherwise clearing starts immediately.
        if (hasChanged && !AXES.SIGNALS.isEmpty()) {
            final JFrame dialog = new JFrame(APP_NAME);
            dialog.setMinimumSize(new Dimension(300, 100));
            AbstractAction okAction = new AbstractAction("OK") {

                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                    // OK stores as ASZ first and clears only when the store completes. An aborted
                    // store passes its cause on and keeps the current data.
                    TrendGUI.this.store(FileIO.Type.ASZ, false, false, false,
                            Signal.Precision.DOUBLE, "22.12", new TaskListener() {
                                @Override
                                public void taskAborted(String cause) {
                                    listener.taskAborted(cause);
                                }

                                @Override
                                public void taskCompleted() {
                                    SwingUtilities.invokeLater(CLEAR);
                                }
                            });
                }
            };
            AbstractAction noAction = new AbstractAction("No") {

                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                    SwingUtilities.invokeLater(CLEAR);
                }
            };
            AbstractAction cancelAction = new AbstractAction("Cancel") {

                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                    listener.taskAborted("Cancelled");
                }
            };
            // Enter clicks whichever button has focus, so Enter on "No" answers No rather than the
            // default OK.
            AbstractAction enterAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {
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

            String msg = "Store changes?\n";
            if (lastFile != null) {
                msg += lastFile.getName();
            }
            Skin.showOptionDialog(dialog, msg, new JButton[]{okButton, noButton, cancelButton}, null, this);
            // OK takes focus so that a plain Enter stores by default.
            okButton.requestFocusInWindow();
            JComponent contentPane = ((JComponent) dialog.getContentPane());
            contentPane.getActionMap().put("cancelAction", cancelAction);
            contentPane.getActionMap().put("enterAction", enterAction);

            // Escape maps to Cancel, which keeps the data and reports "Cancelled" to the listener.
            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelAction"
            );
            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction"
            );
        } else {
            SwingUtilities.invokeLater(CLEAR);
        }
    }

    /**
     * Deletes all rulers on the current window.
     */
    public void deleteRulers() {
        AXES.deleteRulers();
    }

    @Override
    public void done() {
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

        List<Signal> list = new ArrayList<>(AXES.SIGNALS.size());
        for (Signal signal : AXES.SIGNALS) {
            // Each signal goes through new Signal(signal), so the two windows hold separate Signal
            // instances.
            list.add(new Signal(signal));
        }
        TrendGUI trend = new TrendGUI(list);
        trend.AXES.setDimension(AXES.getSize());
        trend.setSize(this.getSize());
        trend.setDividerLocation(SPLIT_PANE.getDividerLocation());
        trend.setLimits(AXES.getTimeLimits());
        trend.setPercentageScale(AXES.percScale);
        trend.setShowAnnotations(AXES.showAnns);
        trend.setShowLines(AXES.showLines);
        trend.setShowMarkers(AXES.showMarkers);
        trend.MODEL.setVisibility(AXES.getVisibility());
        // Existing rulers are deleted so the new window shows exactly this window's rulers.
        trend.AXES.deleteRulers();
        for (AxesSignal.Ruler ruler : AXES.getRulers()) {
            trend.AXES.addRuler(ruler.time);
        }
        // Ruler columns must exist in the new table before the width loop below. That loop
        // addresses columns by position 0..count-1 of this window's table.
        trend.updateRulerColumns();

        TableColumnModel columnModel = TABLE.getColumnModel();
        TableColumnModel trendColumnModel = trend.TABLE.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            trendColumnModel.getColumn(i).setPreferredWidth(
                    columnModel.getColumn(i).getWidth()
            );
        }

        // Sort keys are copied into a new list before being applied to the new window's sorter.
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.addAll(TABLE.getRowSorter().getSortKeys());
        RowSorter<SignalTableModel> rowSorter
                = (RowSorter<SignalTableModel>) trend.TABLE.getRowSorter();
        rowSorter.setSortKeys(sortKeys);
        trend.TABLE.setRowSorter(rowSorter);

        // Menu items are matched by position, so both VIEWS_MENUs must list the views in the same
        // order. The loop runs over VIEWS.size() items, not over the menu's own item count.
        for (int i = 0; i < VIEWS.size(); i++) {
            AbstractButton item = (AbstractButton) VIEWS_MENU.getMenuComponent(i);
            AbstractButton item2 = (AbstractButton) trend.VIEWS_MENU.getMenuComponent(i);
            item2.setSelected(item.isSelected());
        }
        trend.setActiveViews(ACTIVE_VIEWS);
        trend.updateViews();
        // Model indices carry over because the new window holds the signals in the same order.
        trend.addSelectedRows(getSelectedRows());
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

        // Hiding and disposing happen only after clear completes. Choosing Cancel in the store
        // prompt leaves the window open.
        clear(new TaskListener() {
            @Override
            public void taskCompleted() {
                SignalMeta.hideHelp();
                setVisible(false);
                dispose();
                // The process ends only when no other frame is visible. This frame is already
                // hidden at this point, so it does not count.
                for (Frame frame : Frame.getFrames()) {
                    if (frame.isVisible()) {
                        return;
                    }
                }
                // The JavaFX platform is shut down before the JVM exits.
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
            // Rejected types raise IllegalArgumentException, not IOException. The enum name is
            // compared case-sensitively with the ImageIO writer format names.
            throw new IllegalArgumentException("Unsupported export format: " + fileType.name());
        }

        int loc = SPLIT_PANE.getDividerLocation();
        int max = SPLIT_PANE.getMaximumDividerLocation();

        Dimension size = new Dimension(AXES.getWidth(), AXES.getHeight());

        // A divider below its maximum means the table is visible. The image then grows by the
        // header and table heights.
        if (loc < max) {
            Skin.packTable(TABLE);
            TABLE.repaint();
            size.height += TABLE.getTableHeader().getHeight() + TABLE.getHeight();
        }

        // Get thumbnail and write image to file
        BufferedImage image = makeImage(fileType, size);
        ImageIO.write(image, fileType.name(), file);
        // The file is remembered per type.
        STORE_FILES.put(fileType, file);
    }

    /**
     * View changes are applied to all open TrendGUI frames and stored in the
     * configuration. Package friendly.
     *
     * @param views the new views
     */
    static void fireViewsChanged(Collection<View> views) {
        logger.config("Views changed event is fired.");

        // Update constant map
        VIEWS.clear();
        views.stream()
                .forEach((view) -> {
                    VIEWS.put(view.name, view);
                });

        // Update views menu of current frames
        for (Frame frame : TrendGUI.getFrames()) {
            if (frame instanceof TrendGUI) {
                ((TrendGUI) frame).updateViews();
            }
        }

        // Update views menu of future frames
        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
            Element config = confDoc.getDocumentElement();
            NodeList viewsList
                    = config.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "views");
            for (int i = 0; i < viewsList.getLength(); i++) {
                config.removeChild(viewsList.item(i));
            }
            Element viewsNode = confDoc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "views");
            config.appendChild(viewsNode);
            for (View view : VIEWS.values()) {
                viewsNode.appendChild(view.makeElement(confDoc));
            }

            // A failure here is only logged. Open frames have already been updated with the new
            // views.
            SignalMeta.storeConfig(TrendGUI.class);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure storing changed views.", ex);
        }
    }

    /**
     * Sets the widths of the first three table columns.
     */
    public void fixColumnWidths() {
        final TableColumnModel colModel = TABLE.getColumnModel();

        TableColumn column0 = colModel.getColumn(0);
        column0.setMaxWidth(60);
        column0.setMinWidth(20);

        // Check boxes
        TableColumn column1 = colModel.getColumn(1);
        // The check box column is fixed at 18 pixels. Its header renders a check box showing
        // CHECK_BOX_HEADER's selected state.
        column1.setMaxWidth(18);
        column1.setMinWidth(18);
        column1.setHeaderRenderer(CHECK_BOX_HEADER);
        column1.setHeaderValue(CHECK_BOX_HEADER.isSelected());

        TableColumn column2 = colModel.getColumn(2);
        column2.setMaxWidth(55);
        column2.setMinWidth(55);
    }

    /**
     * Creates a new {@code NEW_ACTION} with modifications.
     */
    public static AbstractStandardAction getNewAction() {
        AbstractStandardAction out;
        try {
            // Cloning leaves the shared NEW_ACTION untouched. If cloning fails, NEW_ACTION itself
            // is modified.
            out = NEW_ACTION.clone();
        } catch (CloneNotSupportedException ex) {
            out = NEW_ACTION;
        }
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
        int[] out = TABLE.getSelectedRows();
        for (int i = 0; i < out.length; i++) {
            out[i] = TABLE.convertRowIndexToModel(out[i]);
        }
        // The result is model indices in ascending order, independent of the table's sort.
        Arrays.sort(out);
        return out;
    }

    /**
     * Helper method to get visibility state of signals.
     * @return array that indicates which signals are active
     */
    public boolean[] getVisibility() {
        return AXES.getVisibility();
    }

}

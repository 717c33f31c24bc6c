package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@code TrendGUI} shows signals in axes, with a table listing the signals
 * below them.
 *
 * @see AxesSignal
 */
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    public static final String APP_NAME;
    private volatile boolean hasChanged;
    public final AxesSignal AXES;
    private volatile File lastFile;
    private volatile File openDir;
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
    private final AbstractStandardAction removeNaNsAction;
    private final AbstractStandardAction removeAction;
    private final AbstractStandardAction DIVIDER_UP_ACTION;
    private final AbstractStandardAction DIVIDER_DOWN_ACTION;
    private final AbstractStandardAction resetAction;
    private final AbstractStandardAction showAllAction;
    private final AbstractStandardAction toggleShowAction;
    private final AbstractStandardAction showLinesAction;
    private final AbstractStandardAction showMarkersAction;
    private final AbstractStandardAction antiAliasAction;
    private final AbstractStandardAction openDirAction;
    private final AbstractStandardAction statsAction;
    private final AbstractStandardAction selectAction;
    private final JButton abortButton;
    private final JList<Signal.Quantity> filterList;
    public final StatusPanel STATUS_PANEL;
    public final Skin.Table TABLE;

    private void importTXT(File file) {
        final File sourceFile = file;

        this.STATUS_PANEL.setString("Importing " + sourceFile.getName());
        this.STATUS_PANEL.setIndeterminate(true);
        setCursor(Skin.WAIT_CURSOR);

        try {
            Document confDoc = SignalMeta.getConfig(TrendGUI.class);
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

                        // The current signals are cleared first, and the new data is installed
                        // only once clearing has completed.
                        clear(new TaskListener() {
                            @Override
                            public void taskCompleted() {
                                setData(signals);
                                lastFile = sourceFile;
                                // The data now matches the file it came from, so it does not count
                                // as an unsaved change.
                                hasChanged = false;
                                updateTitle();

                                DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<Signal.Quantity>();
                                for (Signal.Quantity quantity : getQuantities()) {
                                    listModel.addElement(quantity);
                                }
                                filterList.setModel(listModel);

                                // Any existing TXT import element is removed before the new one is
                                // appended, so the configuration holds at most one. The new
                                // element stores the column map and the conversions used for this
                                // import.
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

                                // Actions are enabled only after a successful import. On an
                                // exception only the error is published.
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

    private void importXLS() {

        JFileChooser fileChooser = new JFileChooser();
        // Only spreadsheet files can be chosen, because the "all files" filter is switched off.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonMnemonic(KeyEvent.VK_I);
        fileChooser.setCurrentDirectory(this.openDir);
        fileChooser.setDialogTitle("Import Speadsheet");
        fileChooser.setFileFilter(FileIO.Type.XLS_XLSX.FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setSelectedFile(null);

        // Only an approved selection imports; cancelling or closing the dialog does nothing.
        switch (fileChooser.showDialog(this, "Import...")) {
            case JFileChooser.APPROVE_OPTION:
                importXLS(fileChooser.getSelectedFile());
        }
    }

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

                                // Same replacement as for TXT import: the old XLS import element
                                // is dropped and rebuilt from the current map and conversions.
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
                    STATUS_PANEL.clear();
                }
            }, this, this.STATUS_PANEL);
        } catch (Exception exception) {
            this.STATUS_PANEL.publish(exception);
        }
    }

    private void initActions() {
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

        this.DIVIDER_UP_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
        this.DIVIDER_UP_ACTION.putValue(Action.NAME, "Divider Up");
        this.DIVIDER_UP_ACTION.putValue(Action.SHORT_DESCRIPTION, "Moves the divider to the highest position");

        this.DIVIDER_DOWN_ACTION.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
        this.DIVIDER_DOWN_ACTION.putValue(Action.NAME, "Divider Down");
        this.DIVIDER_DOWN_ACTION.putValue(Action.SHORT_DESCRIPTION, "Moves the divider to the lowest position");

        // These actions start disabled.
        this.toggleShowAction.setEnabled(false);

        this.showAllAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK));
        this.showAllAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        this.showAllAction.putValue(Action.NAME, "Show All");
        this.showAllAction.putValue(Action.SELECTED_KEY, true);
        this.showAllAction.putValue(Action.SHORT_DESCRIPTION, "Shows all signals or show none");

        this.removeNaNsAction.putValue(Action.NAME, "Delete NaN Samples");
        this.removeNaNsAction.putValue(Action.SHORT_DESCRIPTION, "Deletes NaNs from selected -not necessarily visible- signals");
        this.removeNaNsAction.setEnabled(false);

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
        // The tooltip names the directory only when one is known at this point.
        if (this.openDir != null) {
            this.openDirAction.putValue(Action.SHORT_DESCRIPTION, "Opens containing directory (" + this.openDir + ")");
        }

        // Underlines the character at index 7 of the action's name as the mnemonic hint.
        this.statsAction.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, 7);
        this.statsAction.putValue(Action.SHORT_DESCRIPTION, "Shows signal statistics");

        this.selectAction.putValue(Action.ACCELERATOR_KEY, null);
        // Null clears any mnemonic the action may already carry.
        this.selectAction.putValue(Action.MNEMONIC_KEY, null);
        this.selectAction.putValue(Action.NAME, SelectionGUI.APP_NAME);
        this.selectAction.putValue(Action.SHORT_DESCRIPTION, "Opens new " + SelectionGUI.APP_NAME + " window");

        // The abort button starts hidden.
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
        // The group is set before searching, even if no files turn out to be found.
        setGroup(group);

        // A linked set drops files found through more than one directory or prefix while keeping
        // the order in which they were found.
        Set<File> files = new LinkedHashSet<>();
        for (Path dir : group.DIRS) {
            // A failure in one directory is reported as a warning, and the remaining directories
            // are still searched.
            try {
                files.addAll(Signal.getFiles(dir, group.PREFIXES, timeRange));
            } catch (Exception exception) {
                STATUS_PANEL.warning(exception);
            }
        }

        // Nothing is opened when no file matches, so the current signals stay as they are.
        if (files.isEmpty()) {
            STATUS_PANEL.setString("No files found in requested time range");
        } else {
            open(files, Collections.EMPTY_SET, true);
        }
    }

    BufferedImage makeImage(FileIO.Type fileType, Dimension size, float... fontSize) {
        int type;
        // GIF, PNG and TIFF keep an alpha channel, while BMP and JPEG use plain RGB. Any other
        // file type fails here before any image work starts.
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

        // The table is added only when the requested height is greater than the axes' current
        // on-screen height. Otherwise the whole requested size goes to the axes alone.
        boolean addTable = size.height > AXES.getHeight();
        JTableHeader header = TABLE.getTableHeader();

        Dimension tempSize = getSize();
        Dimension tableSize = new Dimension(size.width, TABLE.getHeight());
        Dimension headerSize = new Dimension(size.width, header.getHeight());
        // With a table, the axes get what is left after the table and its header. For example, a
        // 800x600 request with a 150 px table and a 20 px header gives axes of 800x430.
        Dimension axesSize = addTable ? new Dimension(size.width, size.height - tableSize.height - headerSize.height) : size;

        tempSize.width += tableSize.width - TABLE.getWidth();

        BufferedImage axesImage = AXES.makeImage(fileType, axesSize, fontSize);
        BufferedImage out = new BufferedImage(size.width, size.height, type);

        Graphics2D g = out.createGraphics();

        // formats without transparency get a white background
        switch (fileType) {
            case BMP:
            case JPEG:
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, size.width, size.height);
                break;
        }
        g.drawImage(axesImage, null, 0, 0);

        if (addTable) {
            // The header is drawn directly below the axes image. The second translate then moves
            // the origin below the header, so the table follows without overlap.
            g.translate(0, axesSize.height);
            // Double buffering is off while painting into the image's graphics, and it is turned
            // back on right after.
            header.setDoubleBuffered(false);
            header.setSize(headerSize);
            header.paint(g);
            header.setDoubleBuffered(true);
            g.translate(0, headerSize.height);

            TABLE.setDoubleBuffered(false);
            // The table is pinned to the export width while it paints. The size limits are then
            // reset to null so normal layout applies again on screen.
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

        g.dispose();

        return out;
    }
}

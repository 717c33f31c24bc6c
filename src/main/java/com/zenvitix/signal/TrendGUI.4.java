package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Main trend window; it is also the import listener that receives the result when exactly one ASC
 * or CSV file is imported.
 */
public class TrendGUI extends JFrame implements DCS.DcsImportListener {

    public static final String APP_NAME;
    private static final Logger logger;

    /**
     * Volatile because import callbacks set it and other threads may read it. It is cleared after
     * a binary or SQL import has loaded fresh data.
     */
    private volatile boolean hasChanged;

    /**
     * lastFile is set by a binary import and reset to null after any ASC import. openDir is the
     * folder that import file choosers start in.
     */
    private volatile File lastFile, openDir;

    private final AbstractStandardAction openDirAction;

    private final JList<Signal.Quantity> filterList;
    public final StatusPanel STATUS_PANEL;

    /**
     * Opens a dialog that creates a group, or edits one when group is not null. The group is
     * replaced only when Add Group passes its checks; Cancel, Escape or closing the window leave
     * it as it was.
     */
    private void groupDialog(Group group) {
        final ArrayList<String> PREFIXES;
        final ArrayList<Path> PATHS;
        final JFrame dialog = new JFrame(APP_NAME + " >> Group");

        if (group == null) {
            PREFIXES = new ArrayList<>();
            PATHS = new ArrayList<>();
        } else {
            PATHS = new ArrayList<>(group.DIRS);
            PREFIXES = new ArrayList<>(group.PREFIXES);
        }

        final JTextField nameField = new JTextField(group == null ? "" : group.NAME, 20),
                prefixField = new JTextField(),
                pathField = new JTextField();

        // This model reads and writes PREFIXES instead of DefaultListModel's own storage. Any
        // method that is not overridden would act on storage that getSize and getElementAt ignore.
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
                // Null, empty and duplicate prefixes are dropped silently, so the list holds only
                // distinct, non-empty entries.
                if (element == null || element.isEmpty() || PREFIXES.contains(element)) {
                    return;
                }

                PREFIXES.add(index, element);
                fireIntervalAdded(element, index, index);
            }

            @Override
            public boolean removeElement(Object object) {
                // The index is read before removal; afterwards indexOf would no longer return the
                // old position for the removal event.
                final int index = PREFIXES.indexOf(object);
                final boolean out = PREFIXES.remove((String) object);

                fireIntervalRemoved(object, index, index);

                return out;
            }
        };
        final JList<String> prefixList = new JList<>(prefixModel);
        final JScrollPane prefixScroll = Skin.makeScrollPane(prefixList);

        // Pressing Enter appends the typed prefix and clears the field, even when the entry is
        // rejected as empty or duplicate.
        prefixField.addActionListener(event -> {
            final JTextField textField = (JTextField) event.getSource();

            prefixModel.insertElementAt(textField.getText(), prefixModel.getSize());
            textField.setText("");
        });

        prefixField.setColumns(20);

        // Backed by PATHS in the same way as the prefix model.
        final DefaultListModel<Path> pathModel = new DefaultListModel<Path>() {

            // Routed through insertElementAt so chosen directories get the same null and duplicate
            // filtering and are stored in PATHS.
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
                // Paths are compared with Path.equals, so two spellings of the same folder can
                // both be listed.
                if (element == null || PATHS.contains(element)) {
                    return;
                }

                PATHS.add(index, element);
                fireIntervalAdded(element, index, index);
            }

            @Override
            public boolean removeElement(Object object) {
                // The index is captured before removal, as in the prefix model.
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

            // Paths.get throws InvalidPathException on text the file system cannot parse.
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

        final Dimension box = new Dimension(10, 10);

        final JPanel prefixPanel = new JPanel(new BorderLayout());
        prefixPanel.setBorder(Skin.getBorder("File Prefixes"));
        prefixPanel.setOpaque(false);
        prefixPanel.add(prefixScroll, BorderLayout.CENTER);

        final JPanel prefixCtrlPanel = new JPanel();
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

        // getSelectedValuesList builds its list when called, so removing entries from the model
        // inside the loop does not disturb the iteration.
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
            // Only approval adds anything; cancel and error leave the list unchanged.
            switch (fileChooser.showOpenDialog(dialog)) {
                case JFileChooser.APPROVE_OPTION:
                    for (File dir : fileChooser.getSelectedFiles()) {
                        pathModel.addElement(dir.toPath());
                    }
                    break;
            }
        });
        pathCtrlPanel.add(addDirButton);

        openDirButton.addActionListener(event -> {
            // getSelectedValue returns the selected entry with the lowest index, so only one
            // folder opens when several are selected.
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

            // Checks run in this order and the first one that fails is shown; the dialog stays
            // open until all three pass.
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

            // The group is built from the same lists the models edited.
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

        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.setIconImages(Skin.iconImages());
        dialog.pack();
        dialog.setLocationRelativeTo(TrendGUI.this);
        dialog.setVisible(true);

        Skin.addEscapeDispose(dialog);
    }

    /**
     * Import dialog for one or more ASC files; nothing happens unless the user approves.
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
                importASC(Arrays.asList(fileChooser.getSelectedFiles()));
                break;
        }
    }

    /**
     * Exactly one file: the result goes to this frame. Any other count, including an empty list,
     * takes the default branch. There each file is stored beside its source as name plus ".asz",
     * for example "run1.asc" becomes "run1.asc.asz", and nothing is displayed.
     */
    private void importASC(List<File> files) {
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
                    // Progress before file i; with 4 files it reads 0, 0.25, 0.5, 0.75 and never
                    // 1. Each file's done callback resets it to 0.
                    STATUS_PANEL.setProgress(i / (float) files.size());

                    final File sourceFile = files.get(i);
                    final File aszFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".asz");

                    try {
                        DCS.readASC(sourceFile, new DCS.DcsImportListener() {

                            @Override
                            public void signalsImported(DCS.SignalsImportedEvent event) {
                                // A failed store is published and the loop goes on to the next
                                // file.
                                try {
                                    Signal.store(aszFile, event.getSignals());
                                } catch (Exception exception) {
                                    STATUS_PANEL.publish(exception);
                                }
                            }

                            @Override
                            public void done() {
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

        // Runs after both branches, so the window is no longer tied to a loaded binary file.
        lastFile = null;
    }

    /**
     * Loads one binary file through the configured import map and conversions. On success the
     * current data is replaced only after clear has completed.
     */
    private void importBinary(File file) {
        setCursor(Skin.WAIT_CURSOR);

        try {
            final Document confDoc = SignalMeta.getConfig(TrendGUI.class);

            final EnumMap<DCS.XlsImport, Integer> importMap = DCS.XlsImport.getMap(confDoc);
            final DefaultListModel<DSP.Conversion> conversions = DCS.XlsImport.getConversions(confDoc);

            DCS.importBinary(file, importMap, conversions, new DCS.DcsImportListener() {

                @Override
                public void signalsImported(DCS.SignalsImportedEvent event) {
                    final Throwable exception = event.getException();

                    // On a failed import the error is published and the signals already shown stay
                    // in place.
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

                            // Set before updateTitle so the title shows the new file as unchanged.
                            lastFile = file;
                            hasChanged = false;
                            updateTitle();

                            final DefaultListModel<Signal.Quantity> listModel = new DefaultListModel<>();
                            getQuantities().forEach(quantity -> listModel.addElement(quantity));

                            filterList.setModel(listModel);

                            // Must come before the tooltip below, which reads openDir.
                            setLastOpenDir(file.getParentFile());

                            openDirAction.putValue(Action.SHORT_DESCRIPTION, "Open containing folder: " + openDir);
                            setActionsEnabled(true);
                        }
                    });
                }

                @Override
                public void done() {
                    STATUS_PANEL.clear();
                    setCursor(null);
                }
            }, this, STATUS_PANEL);
        } catch (Exception exception) {
            STATUS_PANEL.publish(exception);
        }
    }

    /**
     * Asks for a file of the given type and imports it. Multiple selection is on, but
     * getSelectedFile passes only one file.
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
                // The panel is switched to indeterminate mode before the import starts.
                STATUS_PANEL.setIndeterminate(true);
                STATUS_PANEL.setProgress(0);

                importBinary(fileChooser.getSelectedFile());
                break;
        }
    }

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
     * Same split as importASC: one file is shown in this frame, and several files are each stored
     * beside their source as name plus ".asz".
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
                // Progress step per file; with 4 files it is 0.25, so progress reads 0, 0.25, 0.5,
                // 0.75. For an empty list the value is Infinity, but the loop does not run.
                final float part = 1f / files.size();

                logger.info(String.format("Importing %d files", files.size()));

                for (int i = 0; i < files.size(); i++) {
                    STATUS_PANEL.setProgress(part * i);

                    final File sourceFile = files.get(i);
                    final File aszFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".asz");

                    try {
                        DCS.readCSV(sourceFile, new DCS.DcsImportListener() {

                            @Override
                            public void signalsImported(DCS.SignalsImportedEvent event) {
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

                // Progress is reset once after the loop here, not in each done callback as in
                // importASC.
                STATUS_PANEL.setProgress(0);
                break;
        }
    }

    /**
     * Disables the frame and shows a wait cursor while a connection is chosen. Both are restored
     * on cancel, on a failed connection and in done.
     */
    private void importSQL() {
        STATUS_PANEL.setIndeterminate(false);
        setCursor(Skin.WAIT_CURSOR);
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

                    // A cancelled dialog and a failed connection are handled the same way: the UI
                    // is re-enabled and nothing is imported.
                    if (connEvent.isCancelled() || !connEvent.isConnected()) {
                        setCursor(null);
                        setEnabled(true);

                        return;
                    }

                    try {
                        DCS.importSQL(connEvent.getConnection(), new DCS.DcsImportListener() {

                            @Override
                            public void signalsImported(DCS.SignalsImportedEvent event) {
                                final Throwable exception = event.getException();

                                // The signals already shown are kept when the import reports an
                                // error.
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
                                        // No file backs SQL data, so lastFile and the open-folder
                                        // action stay as they were.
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

                                // Saves the connection just used. The old connection element is
                                // removed first, then the new one is appended, so the config then
                                // holds the new element and not the old one.
                                try {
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
     * Single-file import of a text file.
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

}

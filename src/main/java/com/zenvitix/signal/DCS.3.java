package com.zenvitix.signal;

import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public abstract class DCS {
    public interface DcsImportListener {
        void signalsImported(SignalsImportedEvent event);

        void done();
    }
    /**
     * Carries the imported signals, any failure, and the source file, if there is one.
     */
    public static class SignalsImportedEvent {

        private final List<Signal> SIGNALS;
        private final Throwable THROWABLE;
        private final File FILE;

        protected SignalsImportedEvent(final List<Signal> signals, Throwable throwable, File file) {
            SIGNALS = signals;
            THROWABLE = throwable;
            FILE = file;
        }

        public Throwable getException() {
            return THROWABLE;
        }

        public File getFile() {
            return FILE;
        }

        public List<Signal> getSignals() {
            return SIGNALS;
        }
    }

    /**
     * Shows a browser of the connection's catalogs and tables and imports the selected table as
     * one signal per numeric column.
     */
    static void importSQL(final Connection connection,
                                  final DcsImportListener LISTENER, final JFrame PARENT,
                                  final StatusPanel... STATUS_PANELS) throws SQLException {
        // The connection must be open. It is closed again on import or cancel.
        if(connection.isClosed()) {
            throw new IllegalStateException("Database connection is closed");
        }

        // The panels stay indeterminate while catalogs are listed and are reset once the tree is
        // built.
        for(StatusPanel statusPanel : STATUS_PANELS) {
            statusPanel.setIndeterminate(true);
        }

        connection.setReadOnly(true);

        final JFrame frame = new JFrame("Import - MySQL Database");
        final JButton IMPORT_BUTTON = new JButton("Import");
        final JButton CANCEL_BUTTON = new JButton("Cancel");

        IMPORT_BUTTON.setEnabled(false);

        final DatabaseMetaData META = connection.getMetaData();
        final String SEL_CATALOG = connection.getCatalog();
        TreePath treePath = null;
        ResultSet catalogs = META.getCatalogs();
        final DefaultMutableTreeNode ROOT = new DefaultMutableTreeNode(META.getURL(), true);
        final JPanel BLANK_PANEL = new JPanel();

        BLANK_PANEL.add(new JLabel("Select a table from a database on the left."));
        BLANK_PANEL.setOpaque(false);

        while (catalogs.next()) {
            String catalog = catalogs.getString("TABLE_CAT");
            DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(catalog, true);

            ROOT.add(dbNode);

            if (catalog.equals(SEL_CATALOG)) {
                treePath = new TreePath(dbNode.getPath());
            }
        }

        // asksAllowsChildren is true, so catalog nodes with no children yet still show as
        // expandable. Their tables are loaded on expansion and marked as leaves.
        final JTree TREE = new JTree(ROOT, true);
        final DefaultTreeCellRenderer RENDERER = new DefaultTreeCellRenderer();

        RENDERER.setClosedIcon(SQL.DATABASE_ICON);
        RENDERER.setOpenIcon(SQL.DATABASE_ICON);
        RENDERER.setLeafIcon(SQL.TABLE_ICON);
        TREE.setCellRenderer(RENDERER);

        final JScrollPane TREE_PANE = Skin.makeScrollPane(TREE);
        final JSplitPane SPLIT_PANE = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, TREE_PANE, BLANK_PANEL);

        SPLIT_PANE.setBackground(Skin.transparent);
        SPLIT_PANE.setBorder(null);
        SPLIT_PANE.setContinuousLayout(true);
        SPLIT_PANE.setOneTouchExpandable(true);
        SPLIT_PANE.setOpaque(false);
        TREE.addTreeSelectionListener(event -> {
            TreePath path = event.getNewLeadSelectionPath();

            IMPORT_BUTTON.setEnabled(false);

            if (path == null) {
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();

            SPLIT_PANE.setRightComponent(BLANK_PANEL);

            // Only table nodes, which sit two levels below the root, build a table view. Selecting
            // a catalog leaves the blank panel shown and Import disabled.
            if ((node.isRoot()) || (parentNode.isRoot())) {
                return;
            }

            String tableName = (String) node.getUserObject();
            String database = (String) parentNode.getUserObject();
            SQL.Table table;
            int divLoc;

            frame.setCursor(Skin.WAIT_CURSOR);
            // setRightComponent resets the divider, so its position is saved here and restored
            // after the table view is swapped in.
            divLoc = SPLIT_PANE.getDividerLocation();

            try {
                table = new SQL.Table(connection, tableName, database);
            } catch (SQLException exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                frame.setCursor(null);

                return;
            }

            frame.setCursor(null);
            SPLIT_PANE.setRightComponent(table);
            SPLIT_PANE.setDividerLocation(divLoc);
            IMPORT_BUTTON.setEnabled(true);
        });
        TREE.addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
            }

            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();

                // The hidden root has no parent and lists catalogs, not tables.
                if (node.getParent() == null) {
                    return;
                }

                frame.setCursor(Skin.WAIT_CURSOR);

                // The node's text is the catalog name. The null patterns match every schema, table
                // and type.
                try (ResultSet tables = META.getTables(node.toString(), null, null, null)) {
                    while (tables.next()) {
                        DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(tables.getString("TABLE_NAME"));
                        tableNode.setAllowsChildren(false);
                        node.insert(tableNode, node.getChildCount());
                    }
                } catch (SQLException exception) {
                    LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                }

                frame.setCursor(null);
            }

        });
        TREE.setRootVisible(false);

        // Expanding the current catalog fires treeWillExpand, which loads its tables before the
        // path is selected.
        if (treePath != null) {
            TREE.expandPath(treePath);
            TREE.setSelectionPath(treePath);
        }

        final Dimension treePrefSize = TREE.getPreferredSize();

        // Adds 20 pixels of room beside the widest tree entry.
        treePrefSize.width += 20;
        TREE_PANE.setMinimumSize(treePrefSize);
        SPLIT_PANE.setDividerLocation(treePrefSize.width);

        for(StatusPanel statusPanel : STATUS_PANELS) {
            statusPanel.setIndeterminate(false);
        }

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

        actionPanel.setOpaque(false);
        IMPORT_BUTTON.addActionListener(event -> {
            // The frame is disposed before the import runs, so windowClosed (and with it
            // LISTENER.done()) fires on this path too. done() therefore does not mean the signals
            // have arrived.
            frame.dispose();

            for(StatusPanel panelItem : STATUS_PANELS) {
                panelItem.setIndeterminate(true);
            }

            PARENT.setCursor(Skin.WAIT_CURSOR);

            try {
                new SwingWorker<List<Signal>, Void>() {

                    @Override
                    protected List<Signal> doInBackground() throws Exception {
                        List<Signal> out = new ArrayList<>();
                        int time = 0;
                        int timestamp = 0;
                        int integer = 0;
                        ResultSet resultSet;
                        TreePath path = TREE.getSelectionPath();
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                        String database = parent.getUserObject().toString();
                        String table = node.getUserObject().toString();
                        Map<Integer, Samples> samples = new LinkedHashMap<>();

                        // The catalog is switched because the queries below name the table without
                        // a database prefix.
                        connection.setCatalog(database);

                        try(Statement statement = connection.createStatement()) {
                            // Backticks inside identifiers are doubled so the quoting holds
                            resultSet = statement.executeQuery("select * from `" + table.replace("`", "``")
                                    + "` limit 0;");

                            ResultSetMetaData meta = resultSet.getMetaData();

                            for(int i = 1; i <= meta.getColumnCount(); i++) {
                                // Each numeric column becomes its own Samples, keyed by column
                                // index. The LinkedHashMap keeps the signals in table column
                                // order. If several TIME or TIMESTAMP columns exist, the last one
                                // wins.
                                switch(meta.getColumnType(i)) {
                                    case Types.TINYINT:
                                    case Types.BIGINT:
                                    case Types.INTEGER:
                                    case Types.SMALLINT:
                                        integer = i;
                                        break;
                                    case Types.NUMERIC:
                                    case Types.DECIMAL:
                                    case Types.FLOAT:
                                    case Types.REAL:
                                    case Types.DOUBLE:
                                        Samples s = new Samples(-1);

                                        s.setName(meta.getColumnLabel(i));
                                        samples.put(i, s);
                                        break;
                                    case Types.TIME:
                                        time = i;
                                        break;
                                    case Types.TIMESTAMP:
                                        timestamp = i;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // A TIMESTAMP column is preferred over a TIME column when both exist.
                            boolean useTimestamp = timestamp > 0;

                            // Exceptions thrown here reach done() wrapped in an ExecutionException
                            // from get().
                            if(!useTimestamp && (time == 0)) {
                                throw new IllegalArgumentException("Can't find any time column in table " + table);
                            }

                            if(samples.isEmpty()) {
                                throw new IllegalArgumentException("Can't find numeric columns in table " + table);
                            }

                            final String timeCol = useTimestamp ? meta.getColumnName(timestamp) : meta.getColumnName(time);
                            // A UTC calendar keeps the local time zone from shifting the stored
                            // times.
                            final Calendar cal = Skin.getCalendarUTC();

                            // Take all rows and import them
                            resultSet = statement.executeQuery("select * from `" + table.replace("`", "``")
                                    + "` order by `" + timeCol.replace("`", "``") + "` asc;");

                            while(resultSet.next()) {
                                // Milliseconds since the epoch. A TIME value lands on the epoch
                                // day, e.g. 01:30:00 gives 5,400,000.
                                final long t = useTimestamp ? resultSet.getTimestamp(timestamp, cal).getTime() :
                                        resultSet.getTime(time, cal).getTime();

                                for(int key : samples.keySet()) {
                                    double value = resultSet.getDouble(key);

                                    // getDouble returns 0 for SQL NULL, so wasNull is checked to
                                    // store NaN instead. A NULL reading becomes a gap, not a false
                                    // zero.
                                    samples.get(key).add(t, resultSet.wasNull() ? Double.NaN : value);
                                }
                            }
                        }

                        try {
                            // The connection is used for this one import only and is closed once
                            // all rows are read.
                            if(!connection.isClosed()) {
                                connection.close();
                            }
                        } catch(SQLException e1) {
                            // ignore
                        }

                        for(Samples s : samples.values()) {
                            try {
                                final Signal signal = s.getSignal();

                                // A Samples that yields no signal is skipped, and it is not
                                // disposed.
                                if(signal == null) {
                                    continue;
                                }

                                out.add(signal);
                                s.dispose();
                            } catch(Exception exception) {
                                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
                            }
                        }

                        return out;
                    }

                    @Override
                    protected void done() {
                        for(StatusPanel statusPanel : STATUS_PANELS) {
                            statusPanel.clear();
                        }

                        PARENT.setCursor(null);

                        List<Signal> signals = new ArrayList<>();
                        Throwable throwable = null;

                        try {
                            signals = get();
                        } catch (InterruptedException | ExecutionException ex) {
                            LOGGER.log(Level.SEVERE, "Failure retrieving signals", ex);
                            throwable = ex;
                        }

                        // When get() throws, signals stays empty and the listener is never called.
                        // The failure only reaches the log.
                        if(signals.isEmpty()) {
                            return;
                        }

                        // No file is given because the source is a database.
                        LISTENER.signalsImported(new SignalsImportedEvent(signals, throwable, null));
                    }
                }.execute();
            } catch (Exception e) {
                for(StatusPanel statusPanel : STATUS_PANELS) {
                    statusPanel.publish(e);
                }

                PARENT.setCursor(null);
            }
        });
        IMPORT_BUTTON.setToolTipText("Imports selected table");
        actionPanel.add(IMPORT_BUTTON);
        CANCEL_BUTTON.addActionListener(event -> {
            try {
                // Cancel also ends the connection, so this method owns it from here on.
                connection.close();
            } catch (SQLException e) {
                // ignore
            }

            frame.dispose();
        });
        actionPanel.add(CANCEL_BUTTON);

        final JPanel PANEL = Skin.makePanel(SPLIT_PANE);

        PANEL.setBorder(Skin.getBorder("Table to Import"));
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                LISTENER.done();
            }

        });
        frame.setContentPane(PANEL);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setIconImages(PARENT.getIconImages());
        // Keeps this frame usable while a modal dialog elsewhere in the application is open.
        frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        frame.add(actionPanel, BorderLayout.PAGE_END);
        frame.setPreferredSize(Skin.getScreenSize(0.5));
        frame.pack();
        frame.setLocationRelativeTo(PARENT);
        frame.setVisible(true);
    }

    static final Logger LOGGER = Logger.getLogger(DCS.class.getName());

}

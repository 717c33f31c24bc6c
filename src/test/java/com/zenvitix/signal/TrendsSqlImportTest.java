/*
 * Fills a table with 1500 rows one second apart over JDBC. Then, for each of two database types,
 * the test walks the SQL import UI: the connect dialog, the database tree, the paged preview table
 * and the import itself. A connect attempt on a wrong port must leave the dialog open, while the
 * second attempt connects. After that the first table under signal_test is selected, its preview
 * must hold 1000 rows until scrolled to the end, and the import must yield two signals. Only the
 * two DOUBLE columns become signals, timed by the DATETIME column. If the setup connection fails,
 * the test is aborted as an unmet assumption instead of failing.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ImportDriver.await;
import static com.zenvitix.signal.ImportDriver.importMenu;
import static com.zenvitix.signal.ImportDriver.signals;
import static com.zenvitix.signal.ImportDriver.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * File > Import > SQL Database against the MariaDB server on 127.0.0.1:3306 (user and password
 * "signal", see .ci/run); skipped when no server answers.
 */
class TrendsSqlImportTest {

    static final long T0 = 1_706_781_600_000L; // 2024-02-01 10:00:00 UTC

    @Test
    void connectBrowsePageAndImportWithBothDrivers() throws Exception {
        // Setup uses its own connection, separate from the one the UI opens later.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306", "signal", "signal")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE IF NOT EXISTS signal_test");
                // Dropping and recreating the table keeps rows from an earlier run out of the 1500
                // counted below.
                s.execute("DROP TABLE IF EXISTS signal_test.trend");
                s.execute("CREATE TABLE signal_test.trend (t DATETIME(3), flow DOUBLE, power DOUBLE, label VARCHAR(8))");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO signal_test.trend VALUES (?, ?, ?, ?)")) {
                // Row i has time 10:00:00 plus i seconds, flow i and power 2i, so the last row
                // (i=1499) holds 1499 and 2998.
                for (int i = 0; i < 1500; i++) {
                    p.setObject(1, LocalDateTime.of(2024, 2, 1, 10, 0).plusSeconds(i));
                    p.setDouble(2, i);
                    p.setDouble(3, 2 * i);
                    p.setString(4, "x");
                    p.addBatch();
                }
                p.executeBatch();
            }
        } catch (java.sql.SQLException ex) {
            // assumeTrue(false) aborts the test, so JUnit reports it as skipped instead of failed.
            Assumptions.assumeTrue(false, "No MariaDB server on 127.0.0.1: " + ex);
        }
        // Each pass opens and disposes its own trends window, so the two database types do not
        // share UI state.
        for (String type : new String[] {"MariaDB", "MySQL"}) {
            TrendGUI gui = TrendsUi.open(null);
            try {
                importMenu(gui, "SQL Database...");
                Frame dialog = await(Frame.class, f -> f.getTitle().equals("Connect SQL Database"));
                // a wrong port fails and leaves the dialog open, the right one connects
                connect(dialog, type, "1");
                // Gives the failing connect attempt time to finish before the dialog is checked.
                Thread.sleep(300);
                assertTrue(dialog.isShowing());
                connect(dialog, type, "3306");

                JTree tree = await(JTree.class, t -> true);
                SwingUtilities.invokeAndWait(() -> {
                    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                    for (Enumeration<?> e = root.children(); e.hasMoreElements();) {
                        DefaultMutableTreeNode db = (DefaultMutableTreeNode) e.nextElement();
                        // Databases are matched by their node's user object; the first child of
                        // signal_test is selected, and the only table created above is trend.
                        if ("signal_test".equals(db.getUserObject())) {
                            tree.expandPath(new TreePath(db.getPath()));
                            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) db.getFirstChild()).getPath()));
                        }
                    }
                });
                // the preview shows a page of 1000 rows and loads the rest when scrolled to the end
                JTable preview = await(JTable.class, t -> t.getColumnCount() == 4);
                assertEquals(1000, preview.getRowCount());
                // Setting the scroll bar to its maximum makes the preview load the next page;
                // until keeps polling until all 1500 rows are present.
                JScrollBar bar = await(SQL.Table.class, t -> true).getVerticalScrollBar();
                SwingUtilities.invokeAndWait(() -> bar.setValue(bar.getMaximum()));
                until(() -> preview.getRowCount() == 1500 ? true : null);

                ImportDriver.click("Import - ", "Import");
                List<Signal> signals = signals(gui, 2);
                assertEquals(2, signals.size());
                Signal flow = signals.get(0);
                assertEquals("flow", flow.getName());
                assertEquals("power", signals.get(1).getName());
                assertEquals(1500, flow.getTime().length);
                // Rows are one second apart, so the second sample is T0 plus 1000 ms.
                assertArrayEquals(new long[] {T0, T0 + 1000}, new long[] {flow.getTime()[0], flow.getTime()[1]});
                assertEquals(1499, flow.getValues()[1499], 1e-9);
                assertEquals(2998, signals.get(1).getValues()[1499], 1e-9);
            } finally {
                ImportDriver.dispose(gui);
            }
        }
    }

    /**
     * Fills the dialog by position: the first combo is the database type and the second the host,
     * and the text fields are user, password and port in component order; a JPasswordField counts
     * as a JTextField here.
     */
    static void connect(Frame dialog, String type, String port) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            List<JComboBox<?>> combos = new ArrayList<>();
            List<JTextField> fields = new ArrayList<>();
            collect(dialog, combos, fields);
            combos.get(0).setSelectedItem(type);
            combos.get(1).setSelectedItem("localhost");
            fields.get(0).setText("signal");
            fields.get(1).setText("signal");
            fields.get(2).setText(port);
            ImportDriver.collectButton(dialog, "Connect").doClick();
        });
    }

    /**
     * Depth-first walk in component order; a JComboBox or JTextField is collected and not
     * descended into, so the editor field inside an editable combo is never counted as one of the
     * text fields.
     */
    static void collect(java.awt.Container c, List<JComboBox<?>> combos, List<JTextField> fields) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JComboBox) {
                combos.add((JComboBox<?>) child);
            } else if (child instanceof JTextField) {
                fields.add((JTextField) child);
            } else if (child instanceof java.awt.Container) {
                collect((java.awt.Container) child, combos, fields);
            }
        }
    }
}

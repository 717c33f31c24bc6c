/*
 * Drives the whole user path with a real mouse and the Swing event thread. A Trends window of two
 * grid-shaped signals is dragged onto an XY Graph, and Tools > 3D Analysis opens the histogram
 * frame. The test then checks the layer count, the bin table, the top-down view, alpha painting,
 * the Layers window, and both the table and image exports. Every read or change of Swing state
 * goes through edt. Waits and file choosing run on the test thread, so modal choosers opened with
 * clickLater can be answered. Every window is disposed at the end, even when an assertion fails.
 */
package com.zenvitix.signal;

import static com.zenvitix.FileDrag.drag;
import static com.zenvitix.signal.ToolsUi.chooseFile;
import static com.zenvitix.signal.ToolsUi.find;
import static com.zenvitix.signal.ToolsUi.menuItem;
import static com.zenvitix.signal.ToolsUi.waitFor;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.gui.Axes3D;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two signals dragged from a Trends window onto an XY Graph, then the 3D
 * Histogram window with its bins, views, Layers window and exports.
 */
class Histogram3DTest {

    /**
     * JUnit gives each test a fresh temporary folder, and all exported files are written into it.
     */
    @TempDir
    Path dir;

    /**
     * Builds two 100-value signals whose (x, y) pairs cover a 10 x 10 grid exactly once: x cycles
     * 0..9 and y steps up every ten samples, so sample 37 gives (7, 3). Both share the time pair 0
     * and 1000, so they share one time base and can be plotted against each other.
     */
    static List<Signal> signals() {
        final double[] x = new double[100];
        final double[] y = new double[100];
        for (int i = 0; i < x.length; i++) {
            x[i] = i % 10;
            y[i] = i / 10;
        }
        return Arrays.asList(new Signal(new long[] {0, 1000}, x, null, null, "Flow", "F1"),
                new Signal(new long[] {0, 1000}, y, null, null, "Level", "L1"));
    }

    @Test
    void droppedSignalsGiveHistogramTableViewsAndExports() throws Exception {
        // The licence flag is set before any window is built.
        Licensed.grant();
        // edt runs the lambda on the event thread and hands its result back to the test thread.
        final TrendGUI trends = edt(() -> new TrendGUI(signals()));
        final AxesGUI xy = edt(AxesGUI::new);
        // Declared before the try and assigned inside it; h below is the final copy that the
        // lambdas use.
        JFrame histogram = null;
        try {
            edt(() -> {
                // xvfb-run gives a 640 x 480 screen: both windows side by side, table in view.
                trends.setBounds(0, 0, 400, 480);
                xy.setBounds(400, 0, 240, 480);
                trends.setVisible(true);
                xy.setVisible(true);
                ((javax.swing.JSplitPane) SwingUtilities.getAncestorOfClass(javax.swing.JSplitPane.class, trends.TABLE)).setDividerLocation(0.3);
                return null;
            });
            // The XY window holds one AxesXY, and an always-true predicate takes the first one
            // found.
            final AxesXY axes = find(xy.getContentPane(), AxesXY.class, a -> true);
            final Rectangle row = edt(() -> {
                // Selecting every row makes the drag carry both signals, and the rectangle of row
                // 0's last column gives the grab point.
                trends.TABLE.selectAll();
                return trends.TABLE.getCellRect(0, trends.TABLE.getColumnCount() - 1, true);
            });
            // The drag needs both components mapped on screen; the 300 ms sleep after that lets
            // pending layout and painting finish before the mouse moves.
            waitFor("both windows on screen", () -> trends.TABLE.isShowing() && axes.isShowing());
            Thread.sleep(300);
            // A real mouse drag; under a loaded machine the first gesture may be missed, so it is
            // tried up to three times.
            for (int attempt = 0; attempt < 3 && edt(() -> axes.DATA.isEmpty()); attempt++) {
                // Grabs the centre of that cell and releases at (120, 200) in the axes, a point
                // inside the 240 x 480 XY window.
                drag(trends.TABLE, new Point(row.x + row.width / 2, row.y + row.height / 2), axes, new Point(120, 200));
                for (int i = 0; i < 40 && edt(() -> axes.DATA.isEmpty()); i++) {
                    Thread.sleep(100);
                }
            }
            // The two dropped signals form one data set, x from the first and y from the second,
            // so exactly one entry is expected and its first label is Flow.
            waitFor("the dropped pair", () -> axes.DATA.size() == 1);
            assertEquals("Flow", axes.DATA.get(0).LABELS[0]);
            // TIME holds one entry per sample, 100 here.
            assertEquals(100, axes.DATA.get(0).TIME.length);

            // Tools > 3D Analysis opens the histogram: one layer of bars.
            edt(() -> { menuItem(xy.getJMenuBar(), "Tools", "3D Analysis").doClick(); return null; });
            // The menu action opens the frame without returning it, so the frame is found among
            // all showing frames by its title; null fails the next assertion.
            histogram = edt(() -> {
                for (Frame frame : Frame.getFrames()) {
                    if (frame.isShowing() && "3D Histogram".equals(frame.getTitle())) {
                        return (JFrame) frame;
                    }
                }
                return null;
            });
            assertNotNull(histogram);
            final JFrame h = histogram;
            final Axes3D axes3D = find(h.getContentPane(), Axes3D.class, a -> true);
            // One dropped pair gives one layer of bars.
            assertEquals(1, edt(() -> axes3D.getLayers().size()));

            // The table tab sums the time per bin; 5 x bins follow the spinner.
            final JTabbedPane tabs = find(h.getContentPane(), JTabbedPane.class, t -> true);
            // The bin table sits on tab 1, and the x-bin spinner is picked out by its tool tip
            // text.
            final JTable table = find(h.getContentPane(), JTable.class, t -> true);
            edt(() -> {
                tabs.setSelectedIndex(1);
                final JSpinner xBins = find(h.getContentPane(), JSpinner.class, s -> "Number of x-axis bins".equals(s.getToolTipText()));
                xBins.setValue(5);
                return null;
            });
            // Setting 5 x bins gives 5 columns; the 20 rows come from the y-bin setting, which
            // this test leaves alone.
            assertEquals(5, (int) edt(() -> table.getColumnCount()));
            assertEquals(20, (int) edt(() -> table.getRowCount()));
            // Adds up every cell's VALUE after the bins are set; this total is later compared with
            // both exported sheets.
            final double total = edt(() -> {
                double sum = 0;
                for (int i = 0; i < table.getRowCount(); i++) {
                    for (int j = 0; j < table.getColumnCount(); j++) {
                        sum += ((com.zenvitix.gui.Skin.TableValue) table.getValueAt(i, j)).VALUE;
                    }
                }
                return sum;
            });
            assertTrue(total > 0);

            // Views: the X-Y button looks straight down.
            edt(() -> {
                // Returns to the plot tab, then clicks the view button, which is found by its
                // action's name.
                tabs.setSelectedIndex(0);
                find(h.getContentPane(), javax.swing.AbstractButton.class, b -> b.getAction() != null && "X-Y View".equals(b.getAction().getValue(javax.swing.Action.NAME))).doClick();
                return null;
            });
            // getView()[1] is in radians, and a straight-down view is 90 degrees to within 1e-6.
            assertEquals(90, Math.toDegrees(edt(() -> axes3D.getView())[1]), 1e-6);

            // View > Alpha: opaque bars paint differently from fully transparent ones.
            final java.util.function.IntFunction<int[]> paintedWithAlpha = value -> {
                // Sets the spinner inside the View > Alpha submenu popup, paints the 3D axes
                // offscreen into an RGB image of its current size, and returns every pixel row by
                // row; it must run on the event thread.
                final JSpinner alpha = find(((javax.swing.JMenu) menuItem(h.getJMenuBar(), "View", "Alpha")).getPopupMenu(),
                        JSpinner.class, s -> true);
                alpha.setValue(value);
                final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(axes3D.getWidth(), axes3D.getHeight(),
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                final java.awt.Graphics2D g = image.createGraphics();
                axes3D.paint(g);
                g.dispose();
                return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            };
            // Both paints run inside one edt call, so no other event repaints between them; equal
            // pixel arrays would show that alpha changed nothing.
            assertTrue(edt(() -> !Arrays.equals(paintedWithAlpha.apply(255), paintedWithAlpha.apply(0))));

            // View > Layers... shows the layers window listing the one layer.
            edt(() -> { menuItem(h.getJMenuBar(), "View", "Layers...").doClick(); return null; });
            // Looks for a showing window other than the three known ones that holds a table with
            // exactly one row, one row per layer.
            assertTrue(edt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window != h && window != xy && window != trends
                            && find((JFrame) window, JTable.class, t -> t.getRowCount() == 1) != null) {
                        return true;
                    }
                }
                return false;
            }));

            // Export Table as .xls and .xlsx, read back.
            for (String name : new String[] {"table.xls", "table.xlsx"}) {
                // clickLater presses the item without waiting because it opens a modal chooser,
                // which chooseFile then fills in and approves from the test thread.
                clickLater(menuItem(h.getJMenuBar(), "File", "Export Table..."));
                final File file = dir.resolve(name).toFile();
                chooseFile(file);
                // try-with-resources closes the workbook read back for each of the two formats.
                try (Workbook workbook = ToolsUi.waitForWorkbook(file)) {
                    final Sheet sheet = workbook.getSheetAt(0);
                    // getLastCellNum is the cell count, so a header of 7 cells (two leading cells
                    // and then 5 bins) gives 7 - 2 = 5.
                    assertEquals(5, sheet.getRow(0).getLastCellNum() - 2);
                    // getLastRowNum is zero-based: 22 rows are two header rows plus the 20 y bins.
                    assertEquals(22, sheet.getLastRowNum() + 1);
                    double sum = 0;
                    // Bin values start at row 2 and fill columns 2 to 6; missing cells are
                    // skipped, so empty bins add nothing.
                    for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                        for (int j = 2; j < 7; j++) {
                            if (sheet.getRow(i).getCell(j) != null) {
                                sum += sheet.getRow(i).getCell(j).getNumericCellValue();
                            }
                        }
                    }
                    // The exported sum must match the on-screen table to 1e-9.
                    assertEquals(total, sum, 1e-9);
                }
            }

            // Export Graphics writes the bars as an image.
            clickLater(menuItem(h.getJMenuBar(), "File", "Export Graphics..."));
            final File png = dir.resolve("bars.png").toFile();
            chooseFile(png);
            // A non-null result means an image was read back from the written file.
            assertNotNull(ToolsUi.waitForImage(png));
        } finally {
            // Disposes every window, including the Layers window and any open chooser, so a failed
            // run leaves no frames for the next test.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
    }
}

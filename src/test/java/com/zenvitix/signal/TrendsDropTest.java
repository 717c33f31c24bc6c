/*
 * Drives drag and drop into a Trends window from start to finish. A stored signal file is written
 * to a temporary folder, and a CSV grid report is generated through TrendsImportTest. FileDrag
 * then drops the first onto the plot and the second onto the table. Each drop waits on a condition
 * over AXES.SIGNALS, and the shown signals are then copied on the event thread and checked by tag.
 * The window is sized and its split divider moved before any drop, so both targets have screen
 * area to receive it.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ImportDriver.tag;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvitix.FileDrag;
import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drag and drop: files dragged from another window onto a Trends window's plot or table. */
class TrendsDropTest {

    /**
     * JUnit injects a new temporary folder per test. The same path is handed to the
     * TrendsImportTest instance below, so the CSV lands beside the stored file.
     */
    @TempDir
    Path dir;

    /**
     * Copies the axes' signal list inside invokeAndWait, so the test reads a snapshot taken on the
     * event thread rather than the live list.
     */
    static List<Signal> shown(TrendGUI gui) throws Exception {
        List<Signal> out = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> out.addAll(gui.AXES.SIGNALS));
        return out;
    }

    @Test
    void droppedAszOnPlotOpensAndDroppedCsvReportOnTableImports() throws Exception {
        File asz = dir.resolve("run.asz").toFile();
        // Two time stamps carry three values. The checks after the drop expect exactly these three
        // values back from the loaded file.
        Signal.store(asz, List.of(new Signal(new long[] {0, 1000}, new double[] {1, 2, 3}, null, Signal.Unit.kg_s, "Flow", "F1")));
        // TrendsImportTest.grid writes through the instance's dir field, so dir must be set before
        // grid is called.
        TrendsImportTest input = new TrendsImportTest();
        input.dir = dir;
        File csv = input.grid("grid.csv");

        TrendGUI gui = TrendsUi.open(null);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // xvfb-run gives a 640 x 480 screen: the file window sits at the left.
                gui.setBounds(160, 0, 480, 480);
                gui.setVisible(true);
                // the plot takes the whole height at first: the divider brings the table in view
                ((JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, gui.TABLE)).setDividerLocation(0.3);
            });
            // The drop point is the centre of the plot, in the plot component's own coordinates.
            Point plot = new Point(gui.AXES.getWidth() / 2, gui.AXES.getHeight() / 2);
            // The window was opened with null, so the list starts empty, and a size of one marks
            // the dropped file as loaded.
            FileDrag.drop(gui.AXES, plot, () -> gui.AXES.SIGNALS.size() == 1, asz);
            Signal flow = tag(shown(gui), "F1");
            assertEquals("Flow", flow.getName());
            assertArrayEquals(new double[] {1, 2, 3}, flow.getValues(), 1e-9);

            // a CSV report dropped on the table replaces the shown signals with its own
            FileDrag.drop(gui.TABLE, new Point(20, 5), () -> gui.AXES.SIGNALS.size() == 2, csv);
            // The grid report holds two tags, which is why the drop above waits for exactly two
            // signals.
            List<Signal> grid = shown(gui);
            TrendsImportTest.assertSignal(tag(grid, "LBA10CF001"), "Flow", Signal.Unit.kg_s,
                    new long[] {TrendsImportTest.at("10:00:00"), TrendsImportTest.at("10:00:10")}, 1.5, 2.5);
            assertEquals(Signal.Unit.MW, tag(grid, "LBA10CE001").getUnit());
        } finally {
            // Disposing in finally keeps a failed assertion from leaving the window open for the
            // next test.
            ImportDriver.dispose(gui);
        }
    }
}

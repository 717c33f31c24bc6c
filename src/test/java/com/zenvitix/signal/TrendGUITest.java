/*
 * Builds one empty Trends window and one from two signals, after granting the licence, and checks
 * that the menus, chart and table reflect what each was given.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The Trends window opens behind the licence and shows the signals it is given. */
class TrendGUITest {

    static List<Signal> twoSignals() {
        return Arrays.asList(
                new Signal(new long[] {0, 1000}, new double[] {1, 2, 3, 4}, null, null, "Flow", "F1"),
                new Signal(new long[] {0, 1000}, new double[] {5, 6, 7, 8}, null, null, "Level", "L1"));
    }

    @Test
    void opensWithMenusAndShowsGivenSignals() throws Exception {
        // Granted first, because the windows open behind the licence.
        Licensed.grant();
        TrendGUI[] windows = new TrendGUI[2];
        // Both windows are built on the event thread, and the finally block disposes them there
        // even when an assertion fails.
        SwingUtilities.invokeAndWait(() -> {
            windows[0] = new TrendGUI();
            windows[1] = new TrendGUI(twoSignals());
        });
        try {
            assertTrue(windows[0].getJMenuBar().getMenuCount() > 3);
            assertEquals(0, windows[0].TABLE.getRowCount());
            assertEquals(2, windows[1].AXES.SIGNALS.size());
            assertEquals(2, windows[1].TABLE.getRowCount());
        } finally {
            SwingUtilities.invokeAndWait(() -> Arrays.stream(windows).forEach(w -> w.dispose()));
        }
    }
}

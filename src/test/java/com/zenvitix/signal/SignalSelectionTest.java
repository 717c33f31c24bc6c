/*
 * Writes three group files into a temporary folder: two days of blower with B1 and B2, and one day
 * of pump with P1. It then drives the Signal Selection window opened from a Trends window,
 * choosing the folder, the blower group and tag B1, and saving a merged file that must hold 48
 * hourly values. Next it moves the end time into the first day and opens the selection in a new
 * Trends window with 24 values. Last, it starts the window through its own main. Frames are
 * disposed and the debug flag is reset in finally.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ToolsUi.chooseFile;
import static com.zenvitix.signal.ToolsUi.find;
import static com.zenvitix.signal.ToolsUi.menuItem;
import static com.zenvitix.signal.ToolsUi.waitFor;
import static com.zenvitix.signal.ToolsUi.waitForFrame;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signal Selection, opened from the Trends Tools menu and by its own main, scans a folder of
 * group files written with Signal's own save code, saves the chosen group, tags and time range
 * as one merged file and opens the selection in a Trends window.
 */
class SignalSelectionTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;
    /** 2011-02-21T00:00:00Z. */
    private static final long T0 = 1298246400000L;

    @TempDir
    Path dir;

    /**
     * 24 hourly values offset, offset + 1, …, offset + 23; B1's second day uses offset 24, so the
     * two days join into 0..47.
     */
    private static Signal ramp(final String tag, final long start, final double offset) {
        final double[] values = new double[24];
        for (int i = 0; i < values.length; i++) {
            values[i] = offset + i;
        }
        return new Signal(new long[] {start, start + 3600_000L}, values, null, null, tag + " flow", tag);
    }

    /**
     * The name comes from Signal.makeFilename with the group and the first and last hour, start to
     * start + 23 h.
     */
    private void write(final String group, final long start, final Signal... signals) throws Exception {
        final File file = dir.resolve(Signal.makeFilename(group, new long[] {start, start + 23 * 3600_000L})).toFile();
        Signal.store(file, Arrays.asList(signals));
    }

    /**
     * Buttons are told apart by their action's short description.
     */
    private static AbstractButton button(final java.awt.Container root, final String description) {
        return find(root, AbstractButton.class, b -> b.getAction() != null
                && description.equals(b.getAction().getValue(Action.SHORT_DESCRIPTION)));
    }

    @Test
    void selectsGroupTagsAndRangeSavesMergedAndOpensTrends() throws Exception {
        Licensed.grant();
        write("blower", T0, ramp("B1", T0, 0), ramp("B2", T0, 100));
        write("blower", T0 + DAY, ramp("B1", T0 + DAY, 24), ramp("B2", T0 + DAY, 124));
        write("pump", T0, ramp("P1", T0, 500));
        final TrendGUI trends = edt(TrendGUI::new);
        try {
            edt(() -> { menuItem(trends.getJMenuBar(), "Tools", SelectionGUI.APP_NAME).doClick(); return null; });
            final SelectionGUI gui = waitForFrame(SelectionGUI.class);
            clickLater(button(gui.getContentPane(), "Opens a dialog to select a directory containing signals"));
            chooseFile(dir.toFile());
            // The first JList found is taken as groups, and tags is the next list that is not the
            // same one.
            final JList<?> groups = find(gui.getContentPane(), JList.class, l -> true);
            final JList<?> tags = find(gui.getContentPane(), JList.class, l -> l != groups);
            waitFor("the groups", () -> groups.getModel().getSize() == 2);
            assertEquals("blower", groups.getModel().getElementAt(0));

            // The blower group lists both tags; only B1 is kept, over both days.
            edt(() -> { groups.setSelectedIndex(0); return null; });
            // Choosing a group fills the tags list with both tags selected, so the wait needs size
            // 2 and two selections before the choice is narrowed to B1.
            waitFor("the tags", () -> tags.getModel().getSize() == 2 && tags.getSelectedIndices().length == 2);
            assertEquals("B1 — B1 flow", tags.getModel().getElementAt(0));
            edt(() -> { tags.setSelectedIndex(0); return null; });
            clickLater(button(gui.getContentPane(), "Stores selected signals"));
            // The merged name spans T0 to the last hour of the second day, T0 + 1 day + 23 h.
            final File both = dir.resolve(Signal.makeFilename("blower", new long[] {T0, T0 + DAY + 23 * 3600_000L})).toFile();
            // Signal.store and Signal.load share one lock, so a load after the file appears waits
            // for the store to end.
            waitFor("the merged file", () -> both.length() > 0);
            final List<Signal> merged = Signal.load(both);
            assertEquals(1, merged.size());
            assertEquals("B1", merged.get(0).getTag());
            // 48 values are 24 from each day, and the time limits run from T0 to T0 + 47 h.
            assertEquals(48, merged.get(0).NUMBER_OF_VALUES);
            assertArrayEquals(new long[] {T0, T0 + 47 * 3600_000L}, merged.get(0).getTimeLimits());

            // An end time on the first day leaves the second day's file out.
            edt(() -> {
                // The end-time spinner is the Date spinner now at the second day's last hour;
                // moving it to T0 + 12 h leaves only the first day's file, so 24 values open.
                find(gui.getContentPane(), JSpinner.class, s -> s.getValue() instanceof Date
                        && ((Date) s.getValue()).getTime() == T0 + DAY + 23 * 3600_000L).setValue(new Date(T0 + 12 * 3600_000L));
                return null;
            });
            clickLater(button(gui.getContentPane(), "Opens selected signals in " + TrendGUI.APP_NAME));
            final TrendGUI opened = waitForFrame(TrendGUI.class, trends);
            assertEquals(1, opened.AXES.SIGNALS.size());
            assertEquals(24, opened.AXES.SIGNALS.get(0).NUMBER_OF_VALUES);

            // Its own main starts the same window.
            SelectionGUI.main(new String[0]);
            waitForFrame(SelectionGUI.class, gui);
        } finally {
            // Resets the global debugMode flag so later tests start with it off.
            com.zenvitix.Main.debugMode = false;
            ToolsUi.disposeAll();
        }
    }
}

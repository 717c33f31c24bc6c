/*
 * Walks the Edit menu of one Trends window over the fixture signals from TrendsUi.signals,
 * checking the table model or the signals after each click. The steps depend on each other: Crop
 * shortens the data before NaN samples are deleted from the second signal, and Delete Signals
 * leaves only L1 for the final Close. Swing state is read through edt. Await polls wherever an
 * item finishes after its click returns.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.Test;

/** The Edit menu: Editing Mode, NaN annotations, Crop, Delete NaN Samples, Delete Signals. */
class TrendsEditMenuTest {

    /**
     * Looks up the item under Edit by its exact text and passes its doClick to TrendsUi.run.
     */
    static void click(TrendGUI trend, String text) throws Exception {
        TrendsUi.run(item(trend, "Edit", text)::doClick);
    }

    @Test
    void editMenuChangesTheSignals() throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        try {
            // Editing Mode lets the legend (line style) cell be edited; off again, it is read-only.
            assertFalse(edt(() -> trend.TABLE.getModel().isCellEditable(0, SignalTableModel.LEGEND)));
            click(trend, "Editing Mode");
            assertTrue(edt(() -> trend.TABLE.getModel().isCellEditable(0, SignalTableModel.LEGEND)));
            click(trend, "Editing Mode");
            assertFalse(edt(() -> trend.TABLE.getModel().isCellEditable(0, SignalTableModel.LEGEND)));

            // The signal object is held before any edit, so the annotation checks follow it even
            // as the list changes later.
            Signal level = trend.AXES.SIGNALS.get(1);
            click(trend, "Add NaN Annotations");
            // The annotation is added after the click returns, so its arrival is polled instead of
            // asserted at once.
            await(() -> level.getAnnotations().size() == 1);
            assertTrue(level.getAnnotations().get(0).isNanAnnotation());
            assertTrue(trend.getTitle().length() > 0);
            click(trend, "Delete NaN Annotations");
            assertTrue(level.getAnnotations().isEmpty());

            // Crop cuts every signal to the visible time range.
            TrendsUi.run(() -> trend.setLimits(new long[] {1000, 3000}));
            click(trend, "Crop Signals");
            // With limits 1000 to 3000, the first fixture signal is expected to keep three values,
            // 2, 3 and 4.
            assertArrayEquals(new double[] {2, 3, 4}, trend.AXES.SIGNALS.get(0).getValues());

            // Delete NaN Samples acts on the selected rows only.
            TrendsUi.run(() -> trend.TABLE.setRowSelectionInterval(1, 1));
            click(trend, "Delete NaN Samples");
            // Only row 1 is selected, so only the second signal loses its NaN sample and keeps two
            // values.
            await(() -> trend.AXES.SIGNALS.get(1).getNumberOfValues() == 2);
            assertArrayEquals(new double[] {7, 8}, trend.AXES.SIGNALS.get(1).getValues());

            // Delete Signals drops the selected rows.
            TrendsUi.run(() -> trend.TABLE.setRowSelectionInterval(0, 0));
            click(trend, "Delete Signals");
            await(() -> trend.AXES.SIGNALS.size() == 1);
            assertEquals("L1", trend.AXES.SIGNALS.get(0).getTag());
            // The row count is read through edt, so the table is asked on the event thread after
            // the deletion has run.
            assertEquals(1, (int) edt(trend.TABLE::getRowCount));

            // With no NaN left, the NaN annotation items keep the unsaved changes: Close still asks.
            click(trend, "Delete NaN Annotations");
            click(trend, "Add NaN Annotations");
            // The default cursor coming back is taken as the sign that the annotation work is done
            // before Close is pressed.
            await(() -> trend.getCursor().getType() == Cursor.DEFAULT_CURSOR);
            AtomicBoolean asked = new AtomicBoolean();
            // The handler is registered before Close is clicked. It presses the showing "No"
            // button of the store question as soon as it appears, and asked records that the
            // question came up.
            TrendsUi.whenShown(AbstractButton.class, b -> "No".equals(b.getText()) && b.isShowing(), b -> {
                asked.set(true);
                b.doClick();
            });
            TrendsUi.clickLater(item(trend, "File", "Close"));
            // Answering No lets Close go on without storing, which empties the axes.
            await(() -> trend.AXES.SIGNALS.isEmpty());
            assertTrue(asked.get(), "Store changes? was not asked");
        } finally {
            TrendsUi.dispose(trend);
        }
    }
}

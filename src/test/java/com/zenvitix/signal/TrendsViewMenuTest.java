/*
 * Clicks each View menu item of a Trends window built from the two sample signals and checks the
 * effect on the axes, the table and the stored settings. Because each click is waited on through
 * the event thread, the assertions can follow it directly. Toggles are clicked a second time where
 * leaving them would change later state. For Anti-Aliasing, a second window is opened to show that
 * the constructor applies the stored value.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.gui.Skin;
import java.awt.RenderingHints;
import javax.swing.JMenuItem;
import org.junit.jupiter.api.Test;

/** The View menu items act on the chart; Anti-Aliasing is in the menu and its stored setting applies. */
class TrendsViewMenuTest {

    static void click(TrendGUI trend, String text) throws Exception {
        JMenuItem item = item(trend, "View", text);
        // doClick runs through invokeAndWait, so the item's listeners have finished when this
        // returns.
        TrendsUi.run(item::doClick);
    }

    @Test
    void viewMenuTogglesTheChart() throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        TrendGUI restarted = null;
        try {
            // Narrowing the time limits to 1000..2000 ensures that Reset Axes must visibly restore
            // the full 0..3000.
            TrendsUi.run(() -> trend.setLimits(new long[] {1000, 2000}));
            click(trend, "Reset Axes");
            assertArrayEquals(new long[] {0, 3000}, trend.AXES.getTimeLimits());

            click(trend, "Select All");
            assertEquals(2, (int) edt(trend.TABLE::getSelectedRowCount));
            click(trend, "Select None");
            assertEquals(0, (int) edt(trend.TABLE::getSelectedRowCount));

            // Show All toggles. Both signals start visible, so the first click hides both and the
            // second shows them again.
            click(trend, "Show All");
            assertArrayEquals(new boolean[] {false, false}, edt(trend::getVisibility));
            click(trend, "Show All");
            assertArrayEquals(new boolean[] {true, true}, edt(trend::getVisibility));

            click(trend, "Percentage Scale");
            assertTrue(trend.AXES.percScale);
            click(trend, "X Grid");
            click(trend, "Y Grid");
            assertFalse(trend.AXES.grid.X || trend.AXES.grid.Y);
            // Lines and markers are never both off: hiding lines shows markers.
            assertTrue(trend.AXES.showLines);
            assertFalse(trend.AXES.showMarkers);
            click(trend, "Data Lines");
            assertFalse(trend.AXES.showLines);
            assertTrue(trend.AXES.showMarkers);
            assertTrue(item(trend, "View", "Data Markers").isSelected());
            // Lines come back first, so that turning markers off is allowed. This restores the
            // starting state of lines on and markers off.
            click(trend, "Data Lines");
            click(trend, "Data Markers");
            assertTrue(trend.AXES.showLines);
            assertFalse(trend.AXES.showMarkers);
            boolean anns = trend.AXES.showAnns;
            click(trend, "Annotations");
            assertEquals(!anns, trend.AXES.showAnns);

            click(trend, "Dark Mode");
            assertEquals(Skin.getBackground(), trend.AXES.getBackground());
            // The second click restores the starting skin.
            click(trend, "Dark Mode");

            // Anti-Aliasing sits in the View menu, is stored, and a new window applies the stored value.
            boolean aa = item(trend, "View", "Anti-Aliasing").isSelected();
            click(trend, "Anti-Aliasing");
            Object expected = aa ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON;
            assertEquals(expected, Skin.RENDERING_HINTS.get(RenderingHints.KEY_ANTIALIASING));
            // The hint is removed from the shared map, so the value found after opening a new
            // window can only come from the stored setting.
            Skin.RENDERING_HINTS.remove(RenderingHints.KEY_ANTIALIASING);
            restarted = TrendsUi.open(null);
            assertEquals(expected, Skin.RENDERING_HINTS.get(RenderingHints.KEY_ANTIALIASING));
            assertEquals(!aa, item(restarted, "View", "Anti-Aliasing").isSelected());
            // Restores the starting anti-aliasing setting.
            click(trend, "Anti-Aliasing");
        } finally {
            TrendsUi.dispose(trend, restarted);
        }
    }
}

/*
 * Opens Trends windows over test signals and drives the chart as a user would: mouse and key
 * events go straight to the axes, alongside menu clicks and popup menus. The tests then read back
 * the divider, font, visibility, time limits, highlights, drawn shapes and the table model's ruler
 * columns. Swing state is read through edt and changed through TrendsUi.run, and await polls until
 * painting or layout has caught up. Every test disposes its window in finally, and tests that
 * change static AxesSignal settings, the stored font size or the sort order put them back.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.gui.Skin;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SortOrder;
import javax.swing.RowSorter;
import org.junit.jupiter.api.Test;

/** The chart's divider, font size, filters, keys, clicks and rulers with their table columns. */
class TrendsChartTest {

    /**
     * Waits until the axes are showing and taller than 100 pixels, so the plot box and ruler track
     * used for click positions are laid out.
     */
    static TrendGUI show() throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        TrendsUi.run(() -> trend.setVisible(true));
        await(() -> trend.AXES.isShowing() && trend.AXES.getHeight() > 100);
        return trend;
    }

    static void mouse(AxesSignal axes, int id, int x, int y, int button, int clicks, boolean popup) throws Exception {
        // Events go straight to the axes' listeners without passing through the system event
        // queue, and popup sets the event's popup-trigger flag.
        TrendsUi.run(() -> axes.dispatchEvent(new MouseEvent(axes, id, System.currentTimeMillis(), 0, x, y,
                clicks, popup, button)));
    }

    /** The popup menu the axes show on a right click at this point, the press being the trigger as on Linux. */
    static JPopupMenu popup(AxesSignal axes, int x, int y) throws Exception {
        // Clears any menu left open, so the search below cannot return a stale popup.
        TrendsUi.run(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
        // The release follows so the axes see a complete press and release pair.
        mouse(axes, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3, 1, true);
        mouse(axes, MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON3, 1, false);
        return edt(() -> {
            // Every window is searched because a showing popup may sit in its own window or inside
            // its owner's window.
            for (Window window : Window.getWindows()) {
                JPopupMenu menu = TrendsUi.find(window, JPopupMenu.class, JPopupMenu::isShowing);
                if (menu != null) {
                    return menu;
                }
            }
            throw new AssertionError("No popup menu");
        });
    }

    static JMenuItem popupItem(Component[] items, String text) {
        // get throws NoSuchElementException when no item has exactly this text, which fails the
        // test.
        return (JMenuItem) Arrays.stream(items)
                .filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())).findFirst().get();
    }

    /** The vertical line segments among the shapes' vertices, one for each drawn step of a sample-hold line. */
    static int steps(Iterable<Shape> shapes) {
        int out = 0;
        for (Shape shape : shapes) {
            // old starts as null for each shape, so a step is only counted between vertices of the
            // same shape.
            float[] p = new float[6], old = null;
            for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
                // A step is a LINETO that keeps x and changes y. For the path (0,5) to (10,5) to
                // (10,0), only the last segment counts.
                if (it.currentSegment(p) == PathIterator.SEG_LINETO && old != null && old[0] == p[0] && old[1] != p[1]) {
                    out++;
                }
                // Cloned because p is overwritten by the next currentSegment call.
                old = p.clone();
            }
        }
        return out;
    }

    /** With the shortest line buffer, a sample-hold line draws every step, painted serially and in parallel. */
    @Test
    void sampleHoldDrawsEveryStepWithTheShortestLineBuffer() throws Exception {
        // The static settings are saved here and restored in finally, since every chart shares
        // them.
        int lineLimit = AxesSignal.lineLimit;
        boolean parallel = AxesSignal.parallelPainting;
        double[] values = new double[20];
        for (int i = 0; i < values.length; i++) {
            // Values alternate 0, 10, 0, 10 and so on, so each of the 19 samples after the first
            // changes the level and 19 steps are expected.
            values[i] = i % 2 * 10;
        }
        try {
            AxesSignal.lineLimit = 8;
            // Serial and parallel painting run with the same limit and must give the same count.
            for (boolean inParallel : new boolean[] {false, true}) {
                AxesSignal.parallelPainting = inParallel;
                Signal hold = new Signal(new long[] {0, 1000}, values, null, null, "Hold", "H1").setSampleHold(true);
                TrendGUI trend = TrendsUi.open(List.of(hold));
                try {
                    TrendsUi.run(() -> trend.setVisible(true));
                    // Painting fills visShapes only after the window shows, so the count waits for
                    // the first shapes of signal 0.
                    await(() -> !trend.AXES.visShapes[0].isEmpty());
                    assertEquals(values.length - 1, (int) edt(() -> steps(trend.AXES.visShapes[0])),
                            "parallel painting " + inParallel);
                } finally {
                    TrendsUi.dispose(trend);
                }
            }
        } finally {
            AxesSignal.lineLimit = lineLimit;
            AxesSignal.parallelPainting = parallel;
        }
    }

    @Test
    void dividerAndFontSize() throws Exception {
        TrendGUI trend = show();
        // The current font size is kept so that finally can restore it, because the stored
        // configuration changes below.
        int size = Skin.getFont().getSize();
        try {
            // The split pane is found as the one whose top component is the chart.
            JSplitPane split = edt(() -> TrendsUi.find(trend, JSplitPane.class, p -> p.getTopComponent() == trend.AXES));
            int start = edt(split::getDividerLocation);
            TrendsViewMenuTest.click(trend, "Divider Up");
            // Divider Up moves the divider to 1 at the top of the pane. Divider Down then returns
            // it to where it started, and a second Down takes it to the bottom: the pane height
            // less the divider size.
            assertEquals(1, (int) edt(split::getDividerLocation));
            TrendsViewMenuTest.click(trend, "Divider Down");
            assertEquals(start, (int) edt(split::getDividerLocation));
            TrendsViewMenuTest.click(trend, "Divider Down");
            assertEquals(edt(() -> split.getHeight() - split.getDividerSize()), edt(split::getDividerLocation));

            // A size picked in the Font Size list applies to the chart and is stored.
            JMenu fonts = (JMenu) item(trend, "View", "Font Size");
            // The Font Size menu holds a JList as its first component instead of menu items.
            JList<Integer> list = (JList<Integer>) edt(() -> fonts.getMenuComponent(0));
            TrendsUi.run(() -> list.setSelectedValue(16, false));
            assertEquals(16, trend.AXES.getFont().getSize());
            // Picking a size also writes font-size into the TrendGUI configuration, which is why
            // finally sets the old size back.
            assertEquals("16", SignalMeta.getConfig(TrendGUI.class).getDocumentElement().getAttributeNS(null, "font-size"));
        } finally {
            TrendsUi.run(() -> trend.setFontSize(size));
            TrendsUi.dispose(trend);
        }
    }

    @Test
    void toggleVisibilityAndQuantityFilter() throws Exception {
        // A temperature signal plus the first test signal give the Quantity Filter two distinct
        // quantities to list.
        Signal temp = new Signal(new long[] {0, 1000}, new double[] {10, 20, 30, 40},
                Signal.Quantity.TEMPERATURE, Signal.Unit.Celsius, "Temp", "T1");
        TrendGUI trend = TrendsUi.open(Arrays.asList(temp, TrendsUi.signals().get(0)));
        try {
            // Only the selected row is toggled, so the second signal stays visible, and a second
            // toggle restores the first.
            TrendsUi.run(() -> trend.TABLE.setRowSelectionInterval(0, 0));
            TrendsViewMenuTest.click(trend, "Toggle Visibility");
            assertArrayEquals(new boolean[] {false, true}, edt(trend::getVisibility));
            TrendsViewMenuTest.click(trend, "Toggle Visibility");
            assertArrayEquals(new boolean[] {true, true}, edt(trend::getVisibility));

            // The Quantity Filter lists the signals' quantities; picking one shows only its signals.
            JMenu filter = (JMenu) item(trend, "View", "Quantity Filter");
            JList<Signal.Quantity> list = (JList<Signal.Quantity>) edt(() -> filter.getMenuComponent(0));
            assertEquals(2, (int) edt(() -> list.getModel().getSize()));
            TrendsUi.run(() -> list.setSelectedValue(Signal.Quantity.TEMPERATURE, false));
            // Picking TEMPERATURE hides the second signal, whose quantity differs.
            assertArrayEquals(new boolean[] {true, false}, edt(trend::getVisibility));
        } finally {
            TrendsUi.dispose(trend);
        }
    }

    @Test
    void arrowKeysPanAndZoomAndClicksHighlight() throws Exception {
        TrendGUI trend = show();
        AxesSignal axes = trend.AXES;
        try {
            // From reset limits of 0 to 3000 ms, 1 % is 30 ms. Left shifts both limits down by 30
            // and Right shifts them up by 30. Up narrows the span to 30..2970 and Down widens it
            // to -30..3030.
            long[][] expected = {{-30, 2970}, {30, 3030}, {30, 2970}, {-30, 3030}};
            int[] keys = {KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN};
            // Resetting before every key makes each expected pair independent of the keys pressed
            // before it.
            for (int i = 0; i < keys.length; i++) {
                // Each key moves a limit by 1 % of the reset span of 3 s.
                TrendsViewMenuTest.click(trend, "Reset Axes");
                int key = keys[i];
                TrendsUi.run(() -> axes.dispatchEvent(new KeyEvent(axes, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
                assertArrayEquals(expected[i], axes.getTimeLimits(), "key " + KeyEvent.getKeyText(key));
            }
            TrendsViewMenuTest.click(trend, "Reset Axes");

            // A click on a drawn line highlights that signal and selects its table row.
            await(() -> !axes.visShapes[0].isEmpty());
            // old is copied before currentSegment overwrites p, so it holds the previous vertex.
            // The midpoint of that first drawn segment therefore lies on signal 0's line.
            Point onLine = edt(() -> {
                for (Shape shape : axes.visShapes[0]) {
                    float[] p = new float[6], old;
                    for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
                        old = p.clone();
                        if (it.currentSegment(p) == PathIterator.SEG_LINETO) {
                            return new Point(Math.round((old[0] + p[0]) / 2), Math.round((old[1] + p[1]) / 2));
                        }
                    }
                }
                return null;
            });
            assertNotNull(onLine);
            mouse(axes, MouseEvent.MOUSE_CLICKED, onLine.x, onLine.y, MouseEvent.BUTTON1, 1, false);
            // The click both highlights signal 0 in the chart and selects its row in the table.
            assertArrayEquals(new int[] {0}, edt(axes::getHighlights));
            assertArrayEquals(new int[] {0}, edt(trend.TABLE::getSelectedRows));
            // A click outside the plot box and the ruler track clears the highlights.
            mouse(axes, MouseEvent.MOUSE_CLICKED, 1, 1, MouseEvent.BUTTON1, 1, false);
            assertArrayEquals(new int[0], edt(axes::getHighlights));
            assertEquals(0, (int) edt(trend.TABLE::getSelectedRowCount));
        } finally {
            TrendsUi.dispose(trend);
        }
    }

    @Test
    void rulersAddEditDeleteWithTableColumns() throws Exception {
        TrendGUI trend = show();
        AxesSignal axes = trend.AXES;
        SignalTableModel model = (SignalTableModel) edt(trend.TABLE::getModel);
        try {
            // A new window has ruler 1 in the middle, with its column after the description.
            assertEquals("ruler 1", edt(() -> model.getColumnName(SignalTableModel.RULER_1)));
            assertEquals(2.5, ((Skin.TableDouble) model.getValueAt(0, SignalTableModel.RULER_1)).VALUE, 1e-9);

            // Add Ruler on the ruler track puts a ruler at the clicked time and a column for it.
            Rectangle box = axes.box;
            // Three pixels above the bottom inset lies the ruler track, where the popup offers Add
            // Ruler.
            int y = edt(() -> axes.getHeight() - axes.getInsets().bottom - 3);
            // A third of the box width maps to about 1000 ms of the reset 0..3000 ms span, hence
            // the 20 ms tolerance below.
            int x = box.x + box.width / 3;
            TrendsUi.run(popupItem(popup(axes, x, y).getComponents(), "Add Ruler")::doClick);
            assertEquals(2, (int) edt(model::getRulerCount));
            assertEquals("ruler 2", edt(() -> model.getColumnName(SignalTableModel.RULER_1 + 1)));
            // The new ruler sits at index 1, since ruler 1 keeps its place first.
            AxesSignal.Ruler ruler = model.getRulers()[1];
            assertEquals(1000, ruler.getTime(), 20);
            assertTrue(model.getValueAt(0, SignalTableModel.RULER_1 + 1) instanceof Skin.TableValue);

            // A double click on its knob opens the editor; a new time there moves the ruler and
            // refreshes its column. At 1 s the Level signal holds NaN, which shows as an empty cell.
            await(() -> ruler.shape != null);
            // Painting sets the knob shape, which is why its bounds are read only after the wait
            // above.
            Rectangle knob = edt(() -> ruler.shape.getBounds());
            // A click count of 2 makes this a double click on the knob's centre.
            mouse(axes, MouseEvent.MOUSE_CLICKED, (int) knob.getCenterX(), (int) knob.getCenterY(), MouseEvent.BUTTON1, 2, false);
            // The editor is recognised as a showing window, other than the trend window, that
            // holds a spinner whose value is a Date.
            await(() -> Arrays.stream(Window.getWindows()).anyMatch(
                    w -> w.isShowing() && TrendsUi.find(w, JSpinner.class, s -> s.getValue() instanceof Date) != null
                    && w != trend));
            Window editor = edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w != trend
                    && TrendsUi.find(w, JSpinner.class, s -> s.getValue() instanceof Date) != null).findFirst().get());
            // Setting Date(1000) moves the ruler to exactly 1000 ms before the editor is closed,
            // as the next assertion checks.
            TrendsUi.run(() -> TrendsUi.find(editor, JSpinner.class, s -> true).setValue(new Date(1000)));
            TrendsUi.dispose(editor);
            assertEquals(1000, ruler.getTime());
            assertEquals(2.0, ((Skin.TableDouble) model.getValueAt(0, SignalTableModel.RULER_1 + 1)).VALUE, 1e-9);
            assertEquals("", model.getValueAt(1, SignalTableModel.RULER_1 + 1).toString());

            // The ruler column sorts although it holds an empty cell; NaN sorts as the largest.
            RowSorter<?> sorter = edt(trend.TABLE::getRowSorter);
            // Sorting descending on the new ruler column puts model row 1 first, because its NaN
            // ranks above signal 0's 2.0.
            TrendsUi.run(() -> sorter.setSortKeys(List.of(new RowSorter.SortKey(SignalTableModel.RULER_1 + 1, SortOrder.DESCENDING))));
            assertEquals(1, (int) edt(() -> trend.TABLE.convertRowIndexToModel(0)));
            // The sort keys are cleared so the row indexes used later are model indexes again.
            TrendsUi.run(() -> sorter.setSortKeys(null));

            // Delete Ruler on the track drops the ruler and its column.
            JMenu delete = (JMenu) popupItem(popup(axes, box.x + box.width / 6, y).getComponents(), "Delete Ruler");
            // The popup opened at a sixth of the box width offers a Delete Ruler submenu naming
            // each ruler. Choosing ruler 1 removes the original middle ruler.
            TrendsUi.run(popupItem(delete.getMenuComponents(), "ruler 1")::doClick);
            assertEquals(1, (int) edt(model::getRulerCount));
            assertEquals(1, axes.getRulers().size());
            // findColumn gives a negative index once the column is gone.
            assertTrue(edt(() -> model.findColumn("ruler 1")) < 0);

            // A ruler added again takes the free name ruler 1 and its column comes first again,
            // with its own values and ruler.
            TrendsUi.run(popupItem(popup(axes, box.x + box.width * 2 / 3, y).getComponents(), "Add Ruler")::doClick);
            // The popup at two thirds of the width, about 2000 ms, placed this ruler. Signal 0
            // reads about 3.0 there, hence the 0.05 tolerance below.
            assertEquals("ruler 1", edt(() -> model.getColumnName(SignalTableModel.RULER_1)));
            assertEquals("ruler 1", edt(() -> model.getRuler(SignalTableModel.RULER_1).toString()));
            assertEquals(3.0, ((Skin.TableDouble) model.getValueAt(0, SignalTableModel.RULER_1)).VALUE, 0.05);
            assertEquals(2.0, ((Skin.TableDouble) model.getValueAt(0, SignalTableModel.RULER_1 + 1)).VALUE, 1e-9);
        } finally {
            // Clears any popup that a failed step left open before the window is disposed.
            TrendsUi.run(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
            TrendsUi.dispose(trend);
        }
    }
}

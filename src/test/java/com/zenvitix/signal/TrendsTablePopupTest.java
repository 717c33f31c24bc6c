/*
 * Exercises the signal table of a trends window through its right-click popup and the Ctrl+C and
 * Ctrl+V keys, with events dispatched directly to the table on the event thread. popup finds
 * whichever popup menu is showing after a synthetic right click, and item walks that menu by item
 * text, descending into submenus. One test works on a temperature signal in row 0: it opens
 * another window, adds text and band annotations, deletes one, and converts Celsius to Kelvin. The
 * other test copies two rows and pastes them into a second window. Each test disposes every window
 * it opened in its finally block, and any open menu path is cleared first.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The signal table's popup menu items, Ctrl+C and Ctrl+V. */
class TrendsTablePopupTest {

    /** Right-clicks the table cell and returns the popup menu it shows. */
    static JPopupMenu popup(TrendGUI trend, int row, int col) throws Exception {
        return edt(() -> {
            // Clears any menu left open, so the search below can only find the popup this click
            // opens.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            Rectangle cell = trend.TABLE.getCellRect(row, col, true);
            // A MOUSE_CLICKED event with button 3, two pixels inside the cell's top-left corner,
            // is what the search below relies on to open the table's popup.
            trend.TABLE.dispatchEvent(new MouseEvent(trend.TABLE, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON3));
            // The popup may sit in a window of its own, so every window is searched for a showing
            // popup menu.
            for (Window window : Window.getWindows()) {
                JPopupMenu menu = TrendsUi.find(window, JPopupMenu.class, JPopupMenu::isShowing);
                if (menu != null) {
                    return menu;
                }
            }
            throw new AssertionError("No popup menu");
        });
    }

    /** The popup item reached through the given texts (a submenu text first, if any). */
    static JMenuItem item(JPopupMenu menu, String... path) throws Exception {
        // For each text, the last matching JMenuItem among the current items wins; a JMenu match
        // makes its menu components the items for the next text, so "Convert Unit", "K" reaches
        // the K entry of that submenu.
        return edt(() -> {
            List<?> items = Arrays.asList(menu.getComponents());
            JMenuItem found = null;
            for (String text : path) {
                found = null;
                for (Object child : items) {
                    if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) {
                        found = (JMenuItem) child;
                    }
                }
                if (found == null) {
                    throw new AssertionError("No popup item " + text);
                }
                if (found instanceof JMenu) {
                    items = Arrays.asList(((JMenu) found).getMenuComponents());
                }
            }
            return found;
        });
    }

    @Test
    void popupItemsActOnTheClickedSignal() throws Exception {
        // The signal has four values and the time pair {0, 1000}; the band check below expects it
        // to span 0 to 3000 ms.
        Signal temp = new Signal(new long[] {0, 1000}, new double[] {10, 20, 30, 40},
                Signal.Quantity.TEMPERATURE, Signal.Unit.Celsius, "Temp", "T1");
        // Row 0 is the temperature signal and row 1 is the first of TrendsUi.signals(), whose tag
        // F1 is checked in the new window.
        TrendGUI trend = TrendsUi.open(Arrays.asList(temp, TrendsUi.signals().get(0)));
        TrendGUI opened = null;
        try {
            TrendsUi.run(() -> trend.setVisible(true));
            SignalTableModel model = (SignalTableModel) edt(trend.TABLE::getModel);
            // A new window holds one default ruler at the middle of the time range.
            assertEquals(1, (int) edt(model::getRulerCount));
            // The ruler time is read before any annotation is added, so the text annotation's time
            // can be compared with it.
            long rulerTime = edt(() -> model.getRulers()[0].getTime());

            // Open in New Window opens the selected signals in another window.
            TrendsUi.run(() -> trend.TABLE.setRowSelectionInterval(1, 1));
            JMenuItem open = item(popup(trend, 1, SignalTableModel.TAG), "Open in New Window...");
            TrendsUi.run(open::doClick);
            // The new window is any showing TrendGUI other than this one.
            await(() -> Arrays.stream(Window.getWindows())
                    .anyMatch(w -> w instanceof TrendGUI && w != trend && w.isShowing()));
            opened = edt(() -> (TrendGUI) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof TrendGUI && w != trend && w.isShowing()).findFirst().get());
            // opened is assigned inside try and read in finally, so the lambdas below need this
            // final copy.
            TrendGUI other = opened;
            await(() -> other.AXES.SIGNALS.size() == 1);
            assertEquals("F1", other.AXES.SIGNALS.get(0).getTag());

            // Add Text Annotation puts a text annotation at the ruler time.
            TrendsUi.whenShown(JTextField.class, f -> f.isShowing() && SwingUtilities.getWindowAncestor(f) instanceof JDialog,
                    field -> {
                        field.setText("Note");
                        TrendsUi.find(SwingUtilities.getWindowAncestor(field), AbstractButton.class,
                                b -> "OK".equals(b.getText())).doClick();
                    });
            // clickLater keeps the click from blocking this thread while the modal dialog is open.
            TrendsUi.clickLater(item(popup(trend, 0, SignalTableModel.TAG), "Add Text Annotation..."));
            await(() -> trend.AXES.SIGNALS.get(0).getAnnotations().size() == 1);
            Annotation text = trend.AXES.SIGNALS.get(0).getAnnotations().get(0);
            assertEquals(Annotation.Type.TEXT, text.getType());
            assertEquals("Note", text.getDescription());
            assertArrayEquals(new long[] {rulerTime}, text.getTime());

            // Add Annotation opens the dialog; Add there puts a band over the whole signal.
            TrendsUi.pressWhenShown("Add");
            TrendsUi.clickLater(item(popup(trend, 0, SignalTableModel.TAG), "Add Annotation..."));
            await(() -> trend.AXES.SIGNALS.get(0).getAnnotations().size() == 2);
            Annotation band = trend.AXES.SIGNALS.get(0).getAnnotations().get(1);
            assertEquals(Annotation.Type.BAND, band.getType());
            assertArrayEquals(new long[] {0, 3000}, band.getTime());

            // Delete Annotation lists the annotations and removes the chosen one.
            JPopupMenu menu = popup(trend, 0, SignalTableModel.TAG);
            JMenu delete = (JMenu) item(menu, "Delete Annotation");
            // One entry per annotation, in the order they were added, so item 0 is the text
            // annotation and the band is left after the click.
            assertEquals(2, (int) edt(delete::getItemCount));
            TrendsUi.run(edt(() -> delete.getItem(0))::doClick);
            assertEquals(1, trend.AXES.SIGNALS.get(0).getAnnotations().size());
            assertEquals(Annotation.Type.BAND, trend.AXES.SIGNALS.get(0).getAnnotations().get(0).getType());

            // Convert Unit replaces the signal with its values in the chosen unit; the current unit is disabled.
            menu = popup(trend, 0, SignalTableModel.TAG);
            // The signal's current unit is offered but disabled in the submenu.
            assertFalse(item(menu, "Convert Unit", "°C").isEnabled());
            TrendsUi.run(item(menu, "Convert Unit", "K")::doClick);
            await(() -> trend.AXES.SIGNALS.get(0).getUnit() == Signal.Unit.Kelvin
                    && "K".equals(model.getValueAt(0, model.unit)));
            // Kelvin is Celsius plus 273.15, so 10, 20, 30 and 40 become 283.15 to 313.15, and the
            // value limits follow as the minimum and maximum.
            assertArrayEquals(new double[] {283.15, 293.15, 303.15, 313.15},
                    trend.AXES.SIGNALS.get(0).getValues(), 1e-9);
            assertArrayEquals(new double[] {283.15, 313.15}, trend.AXES.SIGNALS.get(0).getValueLimits(), 1e-9);
            // the ruler column shows the converted value too
            String atRuler = edt(() -> String.valueOf(model.getValueAt(0, SignalTableModel.RULER_1)));
            // Every Kelvin value of this signal is above 273, so this shows the ruler column was
            // converted without relying on the exact value at the ruler.
            assertTrue(Double.parseDouble(atRuler) > 273, "ruler value " + atRuler);
        } finally {
            // Closes a popup left open if an assertion failed partway through.
            TrendsUi.run(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
            TrendsUi.dispose(trend, opened);
        }
    }

    @Test
    void ctrlCCopiesTheSelectedRowsAsTextAndCtrlVPastesThem() throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        // Holds the second window so finally can dispose it even when an assertion fails first.
        TrendGUI[] others = new TrendGUI[1];
        try {
            TrendsUi.run(() -> {
                trend.setVisible(true);
                trend.TABLE.setRowSelectionInterval(0, 1);
                // Ctrl+C is dispatched straight to the table instead of going through keyboard
                // focus.
                trend.TABLE.dispatchEvent(new KeyEvent(trend.TABLE, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED));
            });
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Both the rows' text and the signals themselves are offered.
            assertEquals(2, ((List<?>) clipboard.getData(Signal.DATA_FLAVOUR)).size());
            String text = (String) clipboard.getData(DataFlavor.stringFlavor);
            // One line per selected row, with tab-separated cells in which the tag and the name
            // are adjacent columns.
            String[] lines = text.split("\n");
            assertEquals(2, lines.length);
            assertTrue(lines[0].contains("\tF1\tFlow\t"), lines[0]);
            assertTrue(lines[1].contains("\tL1\tLevel\t"), lines[1]);

            // Ctrl+V on another window's table adds the copied signals there.
            TrendGUI target = TrendsUi.open(null);
            others[0] = target;
            TrendsUi.run(() -> {
                target.setVisible(true);
                target.TABLE.dispatchEvent(new KeyEvent(target.TABLE, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED));
            });
            await(() -> target.AXES.SIGNALS.size() == 2);
            // Pasted signals keep the copied row order, so F1 comes first.
            assertEquals("F1", target.AXES.SIGNALS.get(0).getTag());
        } finally {
            TrendsUi.dispose(trend, others[0]);
        }
    }
}

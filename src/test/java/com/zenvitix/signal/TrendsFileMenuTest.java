/*
 * Runs one long scenario over the Trends File menu, where each step builds on the window state the
 * previous one left. Three layouts are saved in versions 22.12, 18.01 and 14.10, the last cut to a
 * visible range. They are then opened, added and reopened through the recent list, after which
 * New, Duplicate and two Close paths run. Dialog answers such as chooseWhenShown and
 * pressWhenShown are registered before the click that opens the dialog. Windows present before the
 * test are recorded, so cleanup can recognise the frames it added.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.chooseWhenShown;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static com.zenvitix.signal.TrendsUi.pressWhenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Trends File menu: New, Duplicate, Save As in each version, Open, Add, Recent, Close. */
class TrendsFileMenuTest {

    /** Save As through the options frame and the chooser, with the given version and choices. */
    static void saveAs(TrendGUI trend, File file, String version, Signal.Precision precision, boolean visibleRange)
            throws Exception {
        // The options frame opens after the click, so it is polled for by its title rather than
        // expected at once.
        clickLater(item(trend, "File", "Save As..."));
        await(() -> saveFrame() != null);
        JFrame frame = edt(TrendsFileMenuTest::saveFrame);
        TrendsUi.run(() -> {
            // Combos are told apart by content. The version list starts with "22.12", the
            // precision list holds Signal.Precision values, and the range choice has two items,
            // the second starting with "Visible time". That last one is switched only when
            // visibleRange is set.
            for (JComboBox<?> combo : combos(frame)) {
                if (combo.getItemAt(0).equals("22.12")) {
                    combo.setSelectedItem(version);
                } else if (combo.getItemAt(0) instanceof Signal.Precision) {
                    combo.setSelectedItem(precision);
                } else if (visibleRange && combo.getItemCount() == 2 && combo.getItemAt(1).toString().startsWith("Visible time")) {
                    combo.setSelectedIndex(1);
                }
            }
        });
        // The chooser answer is registered before OK, which is what opens the chooser.
        chooseWhenShown(file);
        clickLater(TrendsUi.find(frame, AbstractButton.class, b -> "OK".equals(b.getText())));
        // The save counts as done once the title starts with the file name and the file has
        // content.
        await(() -> trend.getTitle().startsWith(file.getName()) && file.length() > 0);
    }

    /**
     * Returns the first showing frame whose title ends with ">> Save", or null, so it can serve as
     * an await condition.
     */
    static JFrame saveFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().endsWith(">> Save")) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<JComboBox<?>> combos(Window window) {
        List<JComboBox<?>> out = new ArrayList<>();
        TrendsUi.components(window).stream().filter(c -> c instanceof JComboBox).forEach(c -> out.add((JComboBox<?>) c));
        return out;
    }

    static double[] values(Signal signal) {
        return signal.getValues();
    }

    @Test
    void savesEachVersionAndOpensAddsRecentsAndCloses(@TempDir Path dir) throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        // This snapshot lets the New/Duplicate count and the cleanup tell new windows from old
        // ones.
        List<Window> before = Arrays.asList(Window.getWindows());
        try {
            File v2212 = dir.resolve("v2212.asz").toFile();
            File v1801 = dir.resolve("v1801.asz").toFile();
            File v1410 = dir.resolve("v1410.asz").toFile();
            saveAs(trend, v2212, "22.12", Signal.Precision.DOUBLE, false);
            saveAs(trend, v1801, "18.01", Signal.Precision.FLOAT, false);
            // The limits are set before the 14.10 save, so its visible-range choice cuts to 1000
            // to 2000. The recent step checks this later.
            TrendsUi.run(() -> trend.setLimits(new long[] {1000, 2000}));
            saveAs(trend, v1410, "14.10", Signal.Precision.DOUBLE, true);

            // Open the newest layout, skipping the second signal in the header preview.
            clickLater(item(trend, "File", "Open..."));
            // The handler selects the file and sets every editable cell of row 1 in the header
            // preview model to false before approving. The await below then expects only one
            // signal to load.
            TrendsUi.whenShown(JFileChooser.class, c -> c.isShowing(), chooser -> {
                chooser.setSelectedFiles(new File[] {v2212});
                JTable preview = TrendsUi.find(SwingUtilities.getWindowAncestor(chooser), JTable.class,
                        t -> t.getModel() instanceof SignalMeta.TableModel);
                SignalMeta.TableModel model = (SignalMeta.TableModel) preview.getModel();
                for (int c = 0; c < model.getColumnCount(); c++) {
                    if (model.isCellEditable(1, c)) {
                        model.setValueAt(false, 1, c);
                    }
                }
                chooser.approveSelection();
            });
            await(() -> trend.getTitle().startsWith("v2212.asz") && trend.AXES.SIGNALS.size() == 1);
            assertEquals("F1", trend.AXES.SIGNALS.get(0).getTag());
            assertArrayEquals(new double[] {1, 2, 3, 4}, values(trend.AXES.SIGNALS.get(0)));

            // Add the float layout: F1 merges, L1 joins, NaN kept.
            chooseWhenShown(v1801);
            clickLater(item(trend, "File", "Add..."));
            // F1 is already shown, so reaching two signals means the added file brought in L1.
            await(() -> trend.AXES.SIGNALS.size() == 2);
            assertArrayEquals(new double[] {5, Double.NaN, 7, 8}, values(trend.AXES.SIGNALS.get(1)));

            // Recent: the oldest layout, cut to the visible range; the added data is not stored.
            javax.swing.JMenu recents = (javax.swing.JMenu) item(trend, "File", "Open Recent");
            await(() -> recent(recents, v1410) != null);
            JMenuItem recent = edt(() -> recent(recents, v1410));
            // The unsaved Add makes opening a recent file ask about storing. "No" is armed in
            // advance, so the added data is dropped rather than written.
            pressWhenShown("No");
            clickLater(recent);
            await(() -> trend.getTitle().startsWith("v1410.asz"));
            assertEquals(2, trend.AXES.SIGNALS.size());
            // The 14.10 file holds only the samples inside 1000 to 2000, values 2 and 3, and its
            // time limits equal that saved range.
            assertArrayEquals(new double[] {2, 3}, values(trend.AXES.SIGNALS.get(0)));
            assertArrayEquals(new long[] {1000, 2000}, trend.AXES.SIGNALS.get(0).getTimeLimits());

            // New and Duplicate each open another window.
            clickLater(item(trend, "File", "New"));
            clickLater(item(trend, "File", "Duplicate"));
            // Success is counted as exactly two new showing TrendGUI windows that were not in the
            // snapshot.
            await(() -> Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof TrendGUI && w.isShowing() && !before.contains(w)).count() == 2);

            // Close after a change, with a store that fails: the data and the change mark stay.
            JMenuItem crop = item(trend, "Edit", "Crop Signals");
            // Cropping marks the window as changed, so Close asks whether to store.
            TrendsUi.run(crop::doClick);
            // Because plain is an ordinary file, no path below it can be created, so storing to
            // closed.asz under it fails.
            File plain = dir.resolve("plain").toFile();
            assertTrue(plain.createNewFile());
            // OK answers the store question, and the chooser then supplies the path that cannot be
            // written.
            pressWhenShown("OK");
            chooseWhenShown(new File(plain, "closed.asz"));
            clickLater(item(trend, "File", "Close"));
            // After the failed store, the title takes the chosen name but still ends with the
            // asterisk, and both signals remain.
            await(() -> trend.getTitle().startsWith("closed.asz*"));
            assertEquals(2, trend.AXES.SIGNALS.size());

            // Close after a change: "Store changes?" OK saves through the chooser, then clears.
            TrendsUi.run(crop::doClick);
            // This time the path sits directly in the temporary folder, so the store succeeds and
            // Close then empties the axes.
            File stored = dir.resolve("closed.asz").toFile();
            pressWhenShown("OK");
            chooseWhenShown(stored);
            clickLater(item(trend, "File", "Close"));
            await(() -> trend.AXES.SIGNALS.isEmpty());
            assertTrue(stored.length() > 0);

        } finally {
            // Since && binds tighter than ||, this disposes every TrendGUI, including any open
            // before the test, and only those JFrames that were added.
            TrendsUi.run(() -> Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof TrendGUI || w instanceof JFrame && !before.contains(w))
                    .forEach(Window::dispose));
        }
    }

    /** The enabled recent-file entry for this file, once its file check has run. */
    static JMenuItem recent(javax.swing.JMenu menu, File file) {
        // Entry texts are matched by their ending: the file name followed by "</html>". Disabled
        // entries are skipped, and null means no match yet.
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item != null && item.getText().endsWith(file.getName() + "</html>") && item.isEnabled()) {
                return item;
            }
        }
        return null;
    }
}

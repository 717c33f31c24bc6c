/*
 * Creates a file group through the Groups menu, then checks how it loads more data and how it is
 * switched, edited and deleted. Two files with the "plant" prefix are stored in a temporary
 * folder, one before and one after the data the window opens with. The group points at that folder
 * and prefix, so Load More should fill the axes range from both. The name carries System.nanoTime
 * to avoid clashing with groups already in the config returned by SignalMeta.getConfig. The last
 * step removes it from there.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static com.zenvitix.signal.TrendsUi.pressWhenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.gui.Skin;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Groups: New Group, Load More from the group's folder, Active, Edit, Delete. */
class TrendsGroupsTest {

    static final long T0 = 1577836800000L; // 2020-01-01T00:00:00Z

    /**
     * Returns the first showing frame whose title ends with suffix, or null. The same call
     * therefore works as an await condition and as the lookup.
     */
    static JFrame frame(String suffix) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().endsWith(suffix)) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    /** The text field that sits beside the given label. */
    static JTextField fieldBy(JFrame frame, String label) {
        // Matches the text field whose parent also holds a JLabel with exactly this text, so label
        // and field must share one container.
        return TrendsUi.find(frame, JTextField.class, f -> Arrays.stream(f.getParent().getComponents())
                .anyMatch(c -> c instanceof JLabel && label.equals(((JLabel) c).getText())));
    }

    /**
     * Compares only the direct components of the menu, by exact button text.
     */
    static boolean hasItem(JMenu menu, String text) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void newGroupLoadsMoreAndIsActivatedEditedAndDeleted(@TempDir Path dir) throws Exception {
        // The older data runs from 10000 ms to 7000 ms before T0, so it ends before the opened
        // data begins.
        long start = T0 - 10000, end = T0 - 7000;
        // The name is built from the prefix, a dot, and two Skin.makeTimeString values joined with
        // "--", then ".asz". The newer file below uses day-only ends in the same form.
        File older = dir.resolve("plant." + Skin.makeTimeString(start) + "--" + Skin.makeTimeString(end) + ".asz").toFile();
        // Both stored files use tag F1, so Load More can join their samples to the signal the
        // window opens with.
        Signal.store(older, List.of(new Signal(new long[] {start, start + 1000}, new double[] {-4, -3, -2, -1}, null, null, "Flow", "F1")));
        // A later file named by days only.
        File newer = dir.resolve("plant.2020-01-01--2020-01-02.asz").toFile();
        Signal.store(newer, List.of(new Signal(new long[] {T0 + 4000, T0 + 5000}, new double[] {5, 6}, null, null, "Flow", "F1")));
        TrendGUI trend = TrendsUi.open(List.of(new Signal(new long[] {T0, T0 + 1000}, new double[] {1, 2, 3, 4}, null, null, "Flow", "F1")));
        String name = "G" + System.nanoTime();
        try {
            clickLater(item(trend, "Groups", "New Group..."));
            await(() -> frame(">> Group") != null);
            JFrame dialog = edt(() -> frame(">> Group"));
            TrendsUi.run(() -> {
                fieldBy(dialog, "Group name").setText(name);
                JTextField prefixField = fieldBy(dialog, "Add file prefix");
                prefixField.setText("plant");
                // postActionEvent fires the field's action as Enter would, which is what takes in
                // the prefix.
                prefixField.postActionEvent();
            });
            // Source directories come from a chooser behind "Add...".
            TrendsUi.chooseWhenShown(dir.toFile());
            clickLater(TrendsUi.find(dialog, AbstractButton.class, b -> "Add...".equals(b.getText())));
            // Waits until the dialog's list holds exactly one entry equal to the chosen folder.
            await(() -> TrendsUi.find(dialog, javax.swing.JList.class, l -> l.getModel().getSize() == 1
                    && dir.equals(l.getModel().getElementAt(0))) != null);
            TrendsUi.run(TrendsUi.find(dialog, AbstractButton.class, b -> "Add Group".equals(b.getText()))::doClick);
            // A dialog that is no longer displayable was disposed by Add Group.
            assertFalse(dialog.isDisplayable());
            assertTrue(hasItem((JMenu) item(trend, "Groups", "Active"), name));
            assertTrue(item(trend, "Groups", "Active", name).isSelected());
            // Besides the menus, the group is expected in the shared config document under its
            // name.
            assertTrue(TrendGUI.Group.getInstances(SignalMeta.getConfig(TrendGUI.class).getDocumentElement()).containsKey(name));

            // Load More fetches the files of the active group that cover the axes outside the data.
            TrendsUi.run(() -> trend.setLimits(new long[] {start, T0 + 5000}));
            TrendsUi.run(item(trend, "Groups", "Load More")::doClick);
            await(() -> trend.AXES.SIGNALS.get(0).getNumberOfValues() == 10);
            assertArrayEquals(new double[] {-4, -3, -2, -1, 1, 2, 3, 4, 5, 6}, trend.AXES.SIGNALS.get(0).getValues());

            // Active: none, then the group again.
            TrendsUi.run(item(trend, "Groups", "Active", "<none>")::doClick);
            assertFalse(edt(() -> entry(trend, "Load More").isEnabled()));
            TrendsUi.run(item(trend, "Groups", "Active", name)::doClick);
            assertTrue(edt(() -> entry(trend, "Load More").isEnabled()));

            // Edit shows the group in its dialog.
            TrendsUi.run(item(trend, "Groups", "Edit...", name)::doClick);
            JFrame edit = edt(() -> frame(">> Group"));
            assertEquals(name, edt(() -> fieldBy(edit, "Group name").getText()));
            TrendsUi.dispose(edit);

            // Delete asks first, then drops it from the menus and the config.
            pressWhenShown("OK");
            TrendsUi.run(item(trend, "Groups", "Delete", name)::doClick);
            // The Active submenu is polled until the name disappears.
            await(() -> !hasItem((JMenu) entry(trend, "Active"), name));
            assertFalse(TrendGUI.Group.getInstances(SignalMeta.getConfig(TrendGUI.class).getDocumentElement()).containsKey(name));
        } finally {
            TrendsUi.dispose(trend);
        }
    }

    /** Groups menu entry, on the event thread. */
    private static AbstractButton entry(TrendGUI trend, String text) {
        // Takes the second menu of the bar as Groups. Text that matches no entry fails with an
        // AssertionError carrying that text.
        for (Component c : trend.getJMenuBar().getMenu(1).getMenuComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError(text);
    }
}

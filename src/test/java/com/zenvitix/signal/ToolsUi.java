/*
 * Helpers that let tests wait for and operate Swing windows. waitFor polls a condition every 50 ms
 * for up to 20 s and throws an AssertionError on timeout. The other waiting helpers build on it:
 * each keeps the last value its condition produced in an AtomicReference or array and returns it
 * once that value is non-null. find searches a component tree depth first, and menuItem,
 * chooseFile and the popup helpers use such lookups to reach controls by their visible text.
 */
package com.zenvitix.signal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test code only: drives the tools windows as a user would, through their menus and the file
 * choosers they open.
 */
final class ToolsUi {

    private ToolsUi() {
    }

    static void waitFor(final String what, final BooleanSupplier condition) throws Exception {
        // The deadline is fixed once, and the condition is always tested before the clock is
        // compared. A condition that holds on the first poll therefore returns without sleeping,
        // and the condition gets one more test after the deadline passes before the error is
        // thrown.
        final long end = System.currentTimeMillis() + 20_000;
        while (!TrendsUi.edt(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static JMenuItem menuItem(final JMenuBar bar, final String menu, final String item) {
        // Only the bar's top-level menus and their direct items are searched, so an item inside a
        // submenu is not found. Menus sharing the same text are all tried in order.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            final JMenu m = bar.getMenu(i);
            if (m != null && menu.equals(m.getText())) {
                for (int j = 0; j < m.getItemCount(); j++) {
                    final JMenuItem candidate = m.getItem(j);
                    // JMenu.getItem gives null for entries that are not menu items, such as
                    // separators, hence the null check.
                    if (candidate != null && item.equals(candidate.getText())) {
                        return candidate;
                    }
                }
            }
        }
        throw new AssertionError("No menu item " + menu + " > " + item);
    }

    static <T extends Component> T find(final Container root, final Class<T> type, final java.util.function.Predicate<T> test) {
        // The search runs depth first in component order. A matching child wins before its own
        // children or later siblings are looked at, the root itself is never tested, and null
        // comes back when nothing matches.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                final T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the file reads back as an image. */
    static java.awt.image.BufferedImage waitForImage(final File file) throws Exception {
        final AtomicReference<java.awt.image.BufferedImage> out = new AtomicReference<>();
        waitFor(file.getName(), () -> {
            try {
                // An empty file is skipped, and ImageIO.read returns null when no reader accepts
                // the bytes. Both cases, like an IOException from a file still being written,
                // leave null so the next poll tries again.
                out.set(file.length() > 0 ? javax.imageio.ImageIO.read(file) : null);
            } catch (java.io.IOException ex) {
                out.set(null);
            }
            return out.get() != null;
        });
        return out.get();
    }

    /** Waits until the file reads back as a workbook. */
    static org.apache.poi.ss.usermodel.Workbook waitForWorkbook(final File file) throws Exception {
        final AtomicReference<org.apache.poi.ss.usermodel.Workbook> out = new AtomicReference<>();
        waitFor(file.getName(), () -> {
            try (java.io.FileInputStream stream = new java.io.FileInputStream(file)) {
                // Any failure, from a missing file to a partly written one, counts as not ready
                // yet. The workbook returned is the one opened on the first successful poll, and
                // closing it is left to the caller.
                out.set(org.apache.poi.ss.usermodel.WorkbookFactory.create(stream));
            } catch (Exception ex) {
                out.set(null);
            }
            return out.get() != null;
        });
        return out.get();
    }

    /** Clicks the named item of the popup menu now showing. */
    static void clickPopupItem(final String text) throws Exception {
        TrendsUi.edt(() -> {
            // Element 0 of the selected path is the open popup menu, so a popup must be showing
            // before this is called.
            final javax.swing.MenuElement[] path = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath();
            // Only the popup's direct items are searched, not those inside its submenus.
            for (javax.swing.MenuElement element : path[0].getSubElements()) {
                if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText())) {
                    // The selection is cleared first so the popup is closed before the item's
                    // action runs.
                    javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
                    ((JMenuItem) element).doClick();
                    return null;
                }
            }
            throw new AssertionError("No popup item " + text);
        });
    }

    /** Right-clicks the component at the point. */
    static void rightClick(final Component component, final java.awt.Point point) throws Exception {
        TrendsUi.edt(() -> {
            // Only one MOUSE_CLICKED event is sent, with the popup-trigger flag and button 3.
            // Listeners that act on clicks see it; those waiting for a press or release do not.
            component.dispatchEvent(new java.awt.event.MouseEvent(component, java.awt.event.MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, point.x, point.y, 1, true, java.awt.event.MouseEvent.BUTTON3));
            return null;
        });
    }

    /** Waits for a showing frame of the type other than the ones given. */
    static <T extends java.awt.Frame> T waitForFrame(final Class<T> type, final java.awt.Frame... others) throws Exception {
        // Frames the caller already holds go into skip, so a window opened by the action under
        // test can be told apart from them.
        final java.util.List<java.awt.Frame> skip = java.util.Arrays.asList(others);
        final AtomicReference<T> out = new AtomicReference<>();
        waitFor("a " + type.getSimpleName() + " window", () -> {
            // The loop does not stop at the first match, so when several frames qualify the last
            // one in getFrames order is returned.
            for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
                if (type.isInstance(frame) && frame.isShowing() && !skip.contains(frame)) {
                    out.set(type.cast(frame));
                }
            }
            return out.get() != null;
        });
        return out.get();
    }

    /** Disposes every window, on the event thread. */
    static void disposeAll() throws Exception {
        // invokeAndWait blocks until every window has been disposed, so this must be called off
        // the event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Waits for a showing file chooser, enters the file and approves it. */
    static void chooseFile(final File file) throws Exception {
        // A one-element array lets the polling lambda hand the found chooser back to the code
        // below.
        final JFileChooser[] chooser = new JFileChooser[1];
        waitFor("a file chooser", () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    // The first chooser in any showing window is taken. A window without one sets
                    // the slot to null, which is why the null check follows.
                    chooser[0] = find(window, JFileChooser.class, c -> true);
                    if (chooser[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        TrendsUi.edt(() -> {
            // The directory is set before the file, then approveSelection accepts the file as if
            // the approve button had been pressed.
            chooser[0].setCurrentDirectory(file.getParentFile());
            chooser[0].setSelectedFile(file);
            chooser[0].approveSelection();
            return null;
        });
    }
}

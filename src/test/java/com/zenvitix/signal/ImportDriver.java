/*
 * Helpers that drive Trends windows from the test thread. They find menu items, file choosers and
 * buttons by walking the component trees of showing windows on the event thread, and poll through
 * until for up to 20 seconds. An item is pressed later when the press may block in a modal dialog,
 * and synchronously otherwise. A typical run is importMenu, then choose for the chooser it opened,
 * then click or signals to await the result, and dispose at the end.
 */
package com.zenvitix.signal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Test code only: drives a Trends window's menus and import windows as a user would. */
final class ImportDriver {

    private ImportDriver() {
    }

    /** Clicks File > Import > item later on the event thread (the item may open a modal chooser). */
    static void importMenu(TrendGUI gui, String item) throws Exception {
        // A one-element array lets the event-thread lambda hand back its result, since a captured
        // local must be effectively final.
        JMenuItem[] found = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            for (int m = 0; m < gui.getJMenuBar().getMenuCount(); m++) {
                JMenu menu = gui.getJMenuBar().getMenu(m);
                for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
                    // Every top-level menu with an Import submenu is searched; when several items
                    // match, the last one found is kept.
                    if (menu.getItem(i) instanceof JMenu && "Import".equals(menu.getItem(i).getText())) {
                        JMenu imports = (JMenu) menu.getItem(i);
                        for (int j = 0; j < imports.getItemCount(); j++) {
                            if (item.equals(imports.getItem(j).getText())) {
                                found[0] = imports.getItem(j);
                            }
                        }
                    }
                }
            }
        });
        if (found[0] == null) {
            throw new AssertionError("No File > Import > " + item);
        }
        // Pressed with invokeLater rather than invokeAndWait: a modal chooser would block the
        // event-thread call until it closed, and the test thread would never reach choose.
        SwingUtilities.invokeLater(found[0]::doClick);
    }

    /** Picks the files in the open file chooser and approves them. */
    static void choose(File... files) throws Exception {
        // Blocks until some showing window holds a JFileChooser.
        JFileChooser chooser = await(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            // With multi-selection on, all files are set first; setSelectedFile then makes
            // files[0] the single selection too. At least one file is needed, or files[0] throws.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            }
            chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    /** Clicks the button with this text in the showing window whose title starts with title. */
    static void click(String title, String button) throws Exception {
        // The button must sit in a Frame whose title starts with title; buttons inside dialogs are
        // not matched.
        AbstractButton b = await(AbstractButton.class, c -> button.equals(c.getText())
                && SwingUtilities.getWindowAncestor(c) instanceof java.awt.Frame
                && ((java.awt.Frame) SwingUtilities.getWindowAncestor(c)).getTitle().startsWith(title));
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Finds the button with this text inside the container. */
    static AbstractButton collectButton(Container container, String text) {
        List<AbstractButton> out = new ArrayList<>();
        collect(container, AbstractButton.class, b -> text.equals(b.getText()), out);
        // Returns the first match in depth-first order; out.get(0) throws
        // IndexOutOfBoundsException when no button has this text.
        return out.get(0);
    }

    /** Collects the components of this type inside the container, in layout order. */
    static <T extends Component> void collectAll(Container container, Class<T> type, List<T> out) {
        collect(container, type, c -> true, out);
    }

    /** Waits for a showing component of this type that passes the test. */
    static <T extends Component> T await(Class<T> type, Predicate<T> test) throws Exception {
        // Each poll collects on the event thread and returns null while nothing matches, which
        // keeps until polling.
        return until(() -> {
            List<T> found = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        // Only showing windows are searched, so hidden or disposed frames are
                        // ignored.
                        collect(window, type, test, found);
                    }
                }
            });
            return found.isEmpty() ? null : found.get(0);
        });
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> out) {
        // Visits the parent before its children, depth first, so out is filled in tree order.
        if (type.isInstance(c) && test.test(type.cast(c))) {
            out.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, test, out);
            }
        }
    }

    /** Waits until the window shows at least n signals and returns them. */
    static List<Signal> signals(TrendGUI gui, int n) throws Exception {
        return until(() -> {
            List<Signal> out = new ArrayList<>();
            // Copies the signal list on the event thread, so the test thread never reads it while
            // the window changes it.
            SwingUtilities.invokeAndWait(() -> out.addAll(gui.AXES.SIGNALS));
            return out.size() >= n ? out : null;
        });
    }

    /**
     * Returns the first signal with this tag; on failure the message lists every signal present.
     */
    static Signal tag(List<Signal> signals, String tag) {
        return signals.stream().filter(s -> tag.equals(s.getTag())).findFirst()
                .orElseThrow(() -> new AssertionError("No signal " + tag + " in " + signals));
    }

    /**
     * Polls every 50 ms until probe gives non-null, and throws AssertionError after 20 s;
     * exceptions from probe pass straight out.
     */
    static <T> T until(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        for (;;) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    static void dispose(TrendGUI gui) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                // Other Trends windows stay open; only showing windows of other kinds are
                // disposed, and then gui itself.
                if (window != gui && window.isShowing() && !(window instanceof TrendGUI)) {
                    window.dispose();
                }
            }
            gui.dispose();
        });
    }
}

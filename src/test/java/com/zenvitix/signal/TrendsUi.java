/*
 * Lets a test thread drive Trends windows through Swing as a user would. Every read and action
 * goes through invokeAndWait, via edt or run, so the test sees the state only after the event
 * thread has handled the call. A modal dialog needs two steps. First, whenShown or one of its
 * wrappers starts a 100 ms Swing timer that watches for the dialog. Then clickLater queues the
 * triggering click, because a doClick waited on from the test thread would not return until the
 * dialog closed. The await method polls a condition on the event thread for up to 15 s.
 */
package com.zenvitix.signal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test code only: drives a Trends window the way a user does (menu items, dialog buttons, file
 * choosers) from the test thread, feeding modal dialogs from a short Swing timer.
 */
final class TrendsUi {

    private TrendsUi() {
    }

    /** Two signals of four samples each on a 1 s raster, the second with a NaN. */
    static List<Signal> signals() {
        // Both signals share the time array, and the four samples on the 1 s raster are what make
        // Reset Axes expect 0 to 3000 in the View menu test. The second signal is tagged L1, which
        // the views test hides by pattern.
        return Arrays.asList(
                new Signal(new long[] {0, 1000}, new double[] {1, 2, 3, 4}, null, null, "Flow", "F1"),
                new Signal(new long[] {0, 1000}, new double[] {5, Double.NaN, 7, 8}, null, null, "Level", "L1"));
    }

    /**
     * The callable runs on the event thread while this thread waits. Any Exception it throws,
     * checked or runtime, is caught there, carried back and rethrown here unwrapped. Errors such
     * as AssertionError are not caught, so invokeAndWait reports them as
     * InvocationTargetException. Like invokeAndWait, this must not be called from the event thread
     * itself.
     */
    static <T> T edt(Callable<T> call) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return out.get();
    }

    static void run(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * The grant comes before construction. A null list selects the constructor without signals.
     */
    static TrendGUI open(List<Signal> signals) throws Exception {
        Licensed.grant();
        return edt(() -> signals == null ? new TrendGUI() : new TrendGUI(signals));
    }

    /**
     * Null entries are skipped, so a finally block may pass a window that was never created.
     */
    static void dispose(Window... windows) throws Exception {
        run(() -> Arrays.stream(windows).filter(w -> w != null).forEach(Window::dispose));
    }

    /** The menu item reached through the given texts, starting at a menu bar menu. */
    static JMenuItem item(TrendGUI trend, String... path) throws Exception {
        return edt(() -> {
            MenuElement element = trend.getJMenuBar();
            for (String text : path) {
                MenuElement next = null;
                for (MenuElement child : element.getSubElements()) {
                    if (child instanceof JMenu || child instanceof JMenuItem) {
                        if (text.equals(((JMenuItem) child).getText())) {
                            next = child;
                            break;
                        }
                    } else {
                        // a JPopupMenu between a JMenu and its items
                        for (MenuElement grand : child.getSubElements()) {
                            if (text.equals(((JMenuItem) grand).getText())) {
                                next = grand;
                                break;
                            }
                        }
                    }
                }
                if (next == null) {
                    throw new AssertionError("No menu item " + text + " in " + Arrays.toString(path));
                }
                element = next;
            }
            return (JMenuItem) element;
        });
    }

    /** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
    static void clickLater(AbstractButton button) {
        // This returns at once, before the click has happened.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * The condition is checked on the event thread every 50 ms, at least once, and fails after
     * 15000 ms.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Every component below the given container, itself included. */
    static List<Component> components(Component root) {
        // The order is depth first with the root first, and hidden components are included.
        List<Component> out = new ArrayList<>();
        out.add(root);
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                out.addAll(components(child));
            }
        }
        return out;
    }

    /**
     * Returns the first match in components order, or null if there is none.
     */
    static <T> T find(Window window, Class<T> type, Predicate<T> test) {
        for (Component component : components(window)) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
        }
        return null;
    }

    /** Runs the consumer once on the event thread as soon as a showing window holds a match. */
    static <T> void whenShown(Class<T> type, Predicate<T> test, Consumer<T> then) {
        // The listener runs on the event thread every 100 ms with no time limit until a showing
        // window holds a match. The timer is stopped before the consumer runs, so a consumer that
        // opens or closes dialogs is not fired again.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    T found = find(window, type, test);
                    if (found != null) {
                        timer.stop();
                        then.accept(found);
                        return;
                    }
                }
            }
        });
        timer.start();
    }

    /** Presses the button with this text once a window shows it. */
    static void pressWhenShown(String text) {
        // The isShowing test leaves out buttons of the same text in hidden panels or windows.
        whenShown(AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing(), AbstractButton::doClick);
    }

    /** Answers the next file chooser with these files. */
    static void chooseWhenShown(File... files) {
        // In single selection mode only the first file is used, so at least one file must be
        // given. approveSelection closes the chooser as its approve button would.
        whenShown(JFileChooser.class, c -> c.isShowing(), chooser -> {
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            chooser.approveSelection();
        });
    }
}

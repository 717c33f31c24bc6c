/*
 * Opens the About window through SignalMeta's about action and checks its text and logo.
 * Exceptions on the Swing event thread are captured by a handler installed there first, so a
 * failure inside the later event that builds the window fails the test instead of being lost. The
 * window is found among the frames that did not exist before the action ran, and it is disposed in
 * the finally block whether the assertions pass or not.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Help > About shows the logo, the versions and the memory. */
class AboutDialogTest {

    /**
     * Depth-first search that returns every descendant of root that is an instance of type, in
     * component order. Each child is tested before its own children, so a matching container comes
     * before any matches inside it. The list is empty when nothing matches.
     */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof Container) {
                out.addAll(find((Container) child, type));
            }
        }
        return out;
    }

    @Test
    void aboutShowsLogoVersionsAndMemory() throws Exception {
        // Frames that existed before the action are excluded later, so an About window left over
        // from another test cannot satisfy the search.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        Throwable[] failure = {null};
        // The handler is set on the event thread itself, because the action's work runs there and
        // not on the test thread.
        SwingUtilities.invokeAndWait(() -> Thread.currentThread()
                .setUncaughtExceptionHandler((thread, ex) -> failure[0] = ex));
        SignalMeta.getAboutAction().actionPerformed(null);
        JFrame[] about = {null};
        // the action shows the dialog in a later event
        SwingUtilities.invokeAndWait(() -> { });
        // Reading the frames on the event thread after the empty invokeAndWait means any event the
        // action queued has already run.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> !before.contains(f) && f.isShowing() && "About".equals(f.getTitle()))
                .findFirst().ifPresent(f -> about[0] = (JFrame) f));
        try {
            // A non-null entry is the exception thrown on the event thread while the window was
            // built.
            assertEquals(null, failure[0]);
            assertNotNull(about[0], "About window");
            JEditorPane pane = find(about[0].getContentPane(), JEditorPane.class).get(0);
            // Document.getText returns the rendered text without HTML tags, so the checks below
            // match visible labels.
            String html = pane.getDocument().getText(0, pane.getDocument().getLength());
            assertTrue(html.contains("Version:"), html);
            assertTrue(html.contains("Annotated Signal version: 22.12"), html);
            assertTrue(html.contains("Allocated memory:"), html);
            assertTrue(html.contains("Physical memory:"), html);
            // The first label that carries an icon counts as the logo, and a positive width shows
            // that the image actually loaded.
            JLabel logo = find(about[0].getContentPane(), JLabel.class).stream()
                    .filter(l -> l.getIcon() != null).findFirst().orElse(null);
            assertNotNull(logo, "logo");
            assertTrue(logo.getIcon().getIconWidth() > 0);
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                if (about[0] != null) {
                    about[0].dispose();
                }
            });
        }
    }
}

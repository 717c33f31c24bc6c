/*
 * Follows one view from end to end. It is created in the Options window and given a single change
 * that hides signals matching L1. It is then applied through View > Views, exported to XML and
 * imported back, and finally seen by a TrendGUI class loaded afresh from the class path. The tree
 * selection in the Options window decides which panel and buttons show, and buttons are found by
 * text among showing components. The export and import file choosers are answered by a TrendsUi
 * timer that is started before the button is clicked later on the event thread.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.chooseWhenShown;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.FileIO;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** A view made in Options > Views changes the plot, is exported, imported and survives a restart. */
class TrendsViewsTest {

    /**
     * Exported view and change elements must be in this namespace.
     */
    static final String NS = "http://www.zenvitix.com/ns/2009/HumEngLib";

    /**
     * Returns the first showing OptionsGUI frame, or null. It is called on the event thread
     * through edt or run.
     */
    static OptionsGUI options() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof OptionsGUI && frame.isShowing()) {
                return (OptionsGUI) frame;
            }
        }
        return null;
    }

    /** Selects the tree node with this text, so its panel shows. */
    static void select(JTree tree, String text) {
        // Only visible rows are searched, meaning nodes whose parents are expanded, and the first
        // match wins.
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            if (text.equals(path.getLastPathComponent().toString())) {
                tree.setSelectionPath(path);
                return;
            }
        }
        throw new AssertionError("No node " + text);
    }

    static void press(JFrame frame, String text) {
        // If no showing button has the text, find returns null and the call fails the test with a
        // NullPointerException.
        TrendsUi.find(frame, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()).doClick();
    }

    static List<String> viewItems(JMenu views) {
        List<String> out = new ArrayList<>();
        for (Component c : views.getMenuComponents()) {
            out.add(((AbstractButton) c).getText());
        }
        return out;
    }

    @Test
    void viewChangesPlotAndSurvivesExportImportAndRestart(@TempDir Path dir) throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        try {
            TrendsUi.run(item(trend, "View", "Edit Views")::doClick);
            OptionsGUI options = edt(TrendsViewsTest::options);
            JTree tree = edt(() -> TrendsUi.find(options, JTree.class, t -> true));
            // Edit Views opens the Options window on its Views section.
            assertEquals("Views", edt(() -> String.valueOf(tree.getLastSelectedPathComponent())));

            // New View, then New Change on it: signals tagged L1 are hidden.
            TrendsUi.run(() -> press(options, "New View"));
            // The still-selected node is taken as the Views parent and its last child as the new
            // view. With no children, the parent's own text is used.
            String name = edt(() -> {
                DefaultMutableTreeNode views = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
                TreeNode last = views.getChildCount() > 0 ? views.getLastChild() : views;
                return last.toString();
            });
            TrendsUi.run(() -> select(tree, name));
            TrendsUi.run(() -> press(options, "New Change"));
            // New Change selects the new change node, whose user object is the Change.
            Change change = edt(() -> (Change) ((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject());
            TrendsUi.run(() -> {
                change.pattern = "L1";
                change.visible = false;
                // The fields are set directly, so the change event is fired by hand for the view's
                // listeners to react.
                change.VIEW.fireChangeChanged(new View.ChangeEvent(change));
            });

            // Choosing the view in the Views menu applies it to the plot.
            JMenu viewsMenu = (JMenu) item(trend, "View", "Views");
            assertTrue(edt(() -> viewItems(viewsMenu)).contains(name));
            TrendsUi.run(item(trend, "View", "Views", name)::doClick);
            // Index 1 is Level, tagged L1, and index 0 is Flow, which stays visible.
            assertFalse(edt(trend::getVisibility)[1]);
            assertTrue(edt(trend::getVisibility)[0]);

            // Export writes the view and its change; import reads them back.
            File file = dir.resolve("views.xml").toFile();
            // The Export Views... and Import Views... buttons are looked up while the Views node
            // is selected.
            TrendsUi.run(() -> select(tree, "Views"));
            chooseWhenShown(file);
            // The chooser watcher is started first. The click is queued so that the modal chooser
            // does not block this thread.
            clickLater(edt(() -> TrendsUi.find(options, AbstractButton.class, b -> "Export Views...".equals(b.getText()))));
            await(() -> file.length() > 0);
            // A non-empty file may still be partly written, so the writer gets extra time before
            // parsing.
            Thread.sleep(300);
            Document doc = FileIO.loadXML(file);
            assertTrue(doc.getElementsByTagNameNS(NS, "view").getLength() > 0);
            // Counting view elements in any namespace against those in the expected one shows that
            // every view element carries it.
            assertEquals(doc.getElementsByTagNameNS(NS, "view").getLength(), doc.getElementsByTagNameNS("*", "view").getLength());
            assertTrue(doc.getElementsByTagNameNS(NS, "change").getLength() > 0);

            chooseWhenShown(file);
            clickLater(edt(() -> TrendsUi.find(options, AbstractButton.class, b -> "Import Views...".equals(b.getText()))));
            await(() -> viewItems(viewsMenu).contains(name));
            // Searches the visible tree rows for a View with the name. If none is found, the null
            // result makes the next line fail.
            View imported = edt(() -> {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    Object node = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
                    if (node instanceof View && name.equals(((View) node).name)) {
                        return (View) node;
                    }
                }
                return null;
            });
            assertEquals("L1", imported.CHANGES.get(0).pattern);
            assertFalse(imported.CHANGES.get(0).visible);

            // A restart: a fresh TrendGUI class reading the stored config knows the view.
            List<URL> urls = new ArrayList<>();
            // Every class path entry becomes a URL. With the platform loader as parent, TrendGUI
            // and its static state load again, separate from this JVM's copies, so the known views
            // can only come from the stored config.
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
            try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
                // The fresh Licensed class has its own static state and needs its own grant.
                loader.loadClass(Licensed.class.getName()).getMethod("grant").invoke(null);
                Class<?> fresh = loader.loadClass(TrendGUI.class.getName());
                Object[] window = new Object[1];
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        // Reflection is needed because the fresh class is not this test's TrendGUI
                        // type. A failure is rethrown unchecked so that invokeAndWait reports it.
                        window[0] = fresh.getConstructor().newInstance();
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
                try {
                    // The private VIEWS_MENU field is read reflectively from the fresh window.
                    Field menuField = fresh.getDeclaredField("VIEWS_MENU");
                    menuField.setAccessible(true);
                    JMenu menu = (JMenu) menuField.get(window[0]);
                    assertTrue(edt(() -> viewItems(menu)).contains(name));
                } finally {
                    // JFrame comes from the platform loader shared by both class copies, so the
                    // cast holds.
                    TrendsUi.dispose((JFrame) window[0]);
                }
            }
        } finally {
            // The Options window is disposed even when an assertion failed.
            TrendsUi.run(() -> {
                if (options() != null) {
                    options().dispose();
                }
            });
            TrendsUi.dispose(trend);
        }
    }
}

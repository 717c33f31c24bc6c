/*
 * Drives the Animation3D window end to end. It builds an Axes3D with a five-frame mesh layer,
 * stores it as XMLZ and opens it, then exercises key actions, playback, reload, the Recent menu,
 * drag and drop, the Layers window and the view menu items. It also checks that a file without 3D
 * axes is refused and that Exit disposes the window. The static helpers find and item walk the
 * Swing component tree, including JMenu popups, and the XML panel test reuses find. Component
 * interaction goes through invokeAndWait so it runs on the event thread.
 */
package com.zenvitix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.FileDrag;
import com.zenvitix.FileIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Animate 3D plays the frames of a .3dz file. */
class Animate3DTest {

    @TempDir
    Path dir;

    /**
     * Recursive search that collects every component of type T passing test, depth first, with
     * each parent before its children. A JMenu's items live in its popup rather than among its
     * children, so for menus getMenuComponents is walked instead.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                out.add(type.cast(c));
            }
            if (c instanceof Container) {
                out.addAll(find((Container) c, type, test));
            }
        }
        return out;
    }

    /**
     * Returns the first button or menu item whose Action has the given NAME; get(0) throws when
     * nothing matches.
     */
    static AbstractButton item(Container root, String name) {
        return find(root, AbstractButton.class, b -> b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME))).get(0);
    }

    /**
     * Calls the named entry of the content pane's action map directly, as a key binding would,
     * with a null event.
     */
    private static void key(JComponent content, String action) throws Exception {
        SwingUtilities.invokeAndWait(() -> content.getActionMap().get(action).actionPerformed(null));
    }

    @Test
    void opensA3dzAndPlaysItsFrames() throws Exception {
        // Frame i gets time i * 1000 ms and the values i and 4 - i, so the layer has frames 0 to
        // 4.
        Axes3D source = new Axes3D(new java.awt.Dimension(100, 100));
        Layer layer = new Layer("mesh", Patch.createMeshPatch(new double[]{0, 1, 2}, new double[]{0, 1}, new double[][]{{0, 1, 2}, {1, 2, 3}}));
        for (int i = 0; i < 5; i++) {
            layer.add(new Layer.Frame(i * 1000L, new double[]{i, 4 - i}));
        }
        source.addLayer(layer);
        File file = dir.resolve("movie.3dz").toFile();
        FileIO.storeXMLZ(file, source.makeDocument());

        assertEquals(7, Animation3D.makeIcons().size());
        AtomicReference<Animation3D> ref = new AtomicReference<>();
        // Construction, showing and opening all happen on the event thread. open returns true when
        // the file was accepted.
        SwingUtilities.invokeAndWait(() -> {
            ref.set(new Animation3D());
            ref.get().setVisible(true);
            assertTrue(ref.get().open(file));
        });
        Animation3D anim = ref.get();
        try {
            JComponent content = (JComponent) anim.getContentPane();
            JScrollBar bar = find(content, JScrollBar.class, b -> true).get(0);
            assertTrue(bar.isEnabled());
            // Five frames give a scroll bar maximum of 4, one position per frame index.
            assertEquals(4, bar.getMaximum());
            assertEquals("Animate 3D - movie.3dz", anim.getTitle());

            key(content, "end");
            assertEquals(4, bar.getValue());
            key(content, "home");
            assertEquals(0, bar.getValue());
            SwingUtilities.invokeAndWait(() -> bar.setValue(2));
            assertEquals(2, bar.getValue());

            // Page Down plays, Pause stops; the accelerator restarts playback at its new rate
            key(content, "play");
            // Polls up to 100 times at 20 ms until playback moves the bar off frame 2.
            for (int i = 0; i < 100 && bar.getValue() == 2; i++) {
                Thread.sleep(20);
            }
            key(content, "pause");
            assertNotEquals(2, bar.getValue());
            JSpinner accelerator = find(content, JSpinner.class, s -> true).get(0);
            SwingUtilities.invokeAndWait(() -> accelerator.setValue(1000));
            key(content, "pause");

            // F5 reloads at frame 0, the file is listed under Recent
            SwingUtilities.invokeAndWait(() -> bar.setValue(2));
            SwingUtilities.invokeAndWait(() -> item(anim.getJMenuBar(), "Reload").doClick());
            assertEquals(0, bar.getValue());
            // frameIndex is private in Axes3D, so reflection is used to check that reload reset
            // the axes themselves and not only the scroll bar.
            java.lang.reflect.Field frameIndex = Axes3D.class.getDeclaredField("frameIndex");
            frameIndex.setAccessible(true);
            assertEquals(0, frameIndex.getInt(anim.AXES_3D));
            // The Recent menu is the menu whose text ends in "Recent" and has at least one item.
            // The file may be named in the item's text or in its tooltip.
            JMenu recent = find(anim.getJMenuBar(), JMenu.class, m -> m.getItemCount() > 0 && m.getText().endsWith("Recent")).get(0);
            assertTrue(recent.getItem(0).getText().contains("movie.3dz") || String.valueOf(recent.getItem(0).getToolTipText()).contains("movie.3dz"));

            // two files dropped at once both open, so both are listed under Recent
            File first = dir.resolve("first.3dz").toFile(), second = dir.resolve("second.3dz").toFile();
            FileIO.storeXMLZ(first, source.makeDocument());
            FileIO.storeXMLZ(second, source.makeDocument());
            // Fixed bounds put the drop point (240, 240) over the content pane.
            SwingUtilities.invokeAndWait(() -> anim.setBounds(160, 0, 480, 480));
            List<String> dropped = List.of(first.getAbsolutePath(), second.getAbsolutePath());
            // FileDrag.drop is given a condition: both dropped paths appear in tooltips of Recent
            // items.
            FileDrag.drop(content, new Point(240, 240), () -> find(recent, JMenuItem.class,
                    m -> dropped.stream().anyMatch(String.valueOf(m.getToolTipText())::contains)).size() == 2, first, second);

            // Layers window (F8), aspect, axes, mesh and view items
            SwingUtilities.invokeAndWait(() -> item(anim.getJMenuBar(), "Layers...").doClick());
            // The Layers window is recognised as another showing window that holds a table with
            // exactly one row, matching the single layer.
            assertTrue(Window.getWindows().length > 0 && java.util.Arrays.stream(Window.getWindows())
                    .anyMatch(w -> w != anim && w.isShowing() && find(w, javax.swing.JTable.class, t -> t.getRowCount() == 1).size() == 1));
            SwingUtilities.invokeAndWait(() -> {
                item(anim.getJMenuBar(), "Aspect Ratio").doClick();
                item(anim.getJMenuBar(), "Show Axes").doClick();
                item(anim.getJMenuBar(), "Mesh").doClick();
                item(anim.getJMenuBar(), "X-Z View").doClick();
            });
            // After these four clicks, the first aspect-ratio element is NaN, axes are shown, the
            // mesh is hidden and the second view component is 0 for the X-Z view.
            assertTrue(Double.isNaN(anim.AXES_3D.getAspectRatio()[0]));
            assertTrue(anim.AXES_3D.isShowAxes());
            assertFalse(anim.AXES_3D.isShowMesh());
            assertEquals(0, anim.AXES_3D.getView()[1], 1e-9);
            assertTrue(item(anim.getJMenuBar(), "Open Directory...").isEnabled());

            // a file without 3D axes is refused, and neither reloaded nor listed under Recent
            File broken = dir.resolve("broken.3dz").toFile();
            // The root element "other" carries no 3D axes, so open should return false.
            Document other = FileIO.newXMLDocument();
            other.appendChild(other.createElement("other"));
            FileIO.storeXMLZ(broken, other);
            SwingUtilities.invokeAndWait(() -> assertFalse(anim.open(broken)));
            assertFalse(anim.getTitle().contains("broken"));
            assertTrue(find(recent, JMenuItem.class, m -> String.valueOf(m.getToolTipText()).contains("broken.3dz")).isEmpty());
        } finally {
            // Exit runs in finally so the window goes away even when an assertion fails;
            // isDisplayable being false afterwards shows it was disposed.
            SwingUtilities.invokeAndWait(() -> item(anim.getJMenuBar(), "Exit").doClick());
        }
        assertFalse(anim.isDisplayable());
    }
}

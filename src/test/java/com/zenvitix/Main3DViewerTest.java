/*
 * Starts the application and drives its Axes3D window through Swing: view buttons and keys,
 * painting under a decimal-comma locale, opening .xml and .xmlz documents through the file
 * chooser, a file drop with an F5 reload, the About text and keeping the colour map in the config
 * file. The static helpers walk component trees, wait for windows and click buttons on the event
 * dispatch thread, and other tests use them too.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.gui.Axes3D;
import com.zenvitix.gui.Layer;
import com.zenvitix.gui.Patch;
import com.zenvitix.gui.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 3D axes viewer shows its demo scene and opens 3D documents. */
class Main3DViewerTest {

    @TempDir
    Path dir;

    /**
     * Depth-first search below root, not including root itself; a JMenu is walked through
     * getMenuComponents, as its items are not among its plain children.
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
     * Polls up to 200 rounds of 50 ms, about ten seconds; each round first runs an empty task with
     * invokeAndWait, so events queued before it, such as a window being shown, are handled. Throws
     * AssertionError when nothing matches.
     */
    static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> test) throws Exception {
        for (int i = 0; i < 200; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + type.getSimpleName());
    }

    /**
     * Matches the text or the action's NAME and takes the first match in tree order; with no match
     * get(0) throws IndexOutOfBoundsException.
     */
    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText())
                || b.getAction() != null && text.equals(b.getAction().getValue(Action.NAME))).get(0);
    }

    static void click(Container root, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(root, text).doClick());
    }

    /**
     * The Open... click goes through invokeLater so the test thread is free to find the chooser
     * dialog while the click may still be running; the last empty invokeAndWait lets events queued
     * by the approval be handled.
     */
    private static void open(JFrame frame, File file) throws Exception {
        SwingUtilities.invokeLater(() -> button(frame.getJMenuBar(), "Open...").doClick());
        JFileChooser chooser = find(waitForWindow(java.awt.Dialog.class, d -> true), JFileChooser.class, c -> true).get(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void showsDemoSceneOpensDocumentsAndKeepsColourMap() throws Exception {
        Main.main(new String[0]);
        // The main window is known by its title, the Axes3D class name.
        JFrame frame = waitForWindow(JFrame.class, f -> Axes3D.class.getName().equals(f.getTitle()));
        try {
            Axes3D axes = find(frame.getContentPane(), Axes3D.class, a -> true).get(0);
            // Sorted, so the order of getLayers does not matter; the Layers menu has one item per
            // layer.
            assertEquals(List.of("cylinder", "sinc"), axes.getLayers().stream().map(Layer::getID).sorted().collect(Collectors.toList()));
            JMenu layers = find(frame.getJMenuBar(), JMenu.class, m -> "Layers".equals(m.getText())).get(0);
            assertEquals(2, layers.getItemCount());

            // view buttons, reverse, perspective, dark mode and the Up key change the view
            click(frame.getContentPane(), "X-Y View");
            // getView() holds angles in radians, hence toDegrees; X-Y view sets element 1 to 90
            // and Y-Z view sets element 0 to 90.
            assertEquals(90, Math.toDegrees(axes.getView()[1]), 1e-9);
            click(frame.getContentPane(), "Y-Z View");
            assertEquals(90, Math.toDegrees(axes.getView()[0]), 1e-9);
            JComponent content = (JComponent) frame.getContentPane();
            // The Up action is looked up in the content pane's WHEN_IN_FOCUSED_WINDOW maps and run
            // directly, so no keyboard focus is needed.
            SwingUtilities.invokeAndWait(() -> content.getActionMap().get(content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .get(KeyStroke.getKeyStroke("UP"))).actionPerformed(null));
            assertEquals(5, Math.toDegrees(axes.getView()[1]), 1e-9);

            // under a decimal-comma default locale the axes paint with their z ticks, and ticks
            // written to a document read back
            Locale locale = Locale.getDefault();
            // GERMANY writes numbers with a decimal comma; the old default comes back in finally
            // so other tests keep theirs.
            Locale.setDefault(Locale.GERMANY);
            try {
                SwingUtilities.invokeAndWait(() -> frame.paint(frame.getGraphics()));
                Axes3D ticked = new Axes3D(new java.awt.Dimension(100, 100));
                ticked.setTicks(new double[]{0.5, 1.5}, null);
                Axes3D read = new Axes3D(new java.awt.Dimension(100, 100));
                read.load(ticked.makeDocument());
                // TICKS is private, so reflection reads it; its row 0 must hold the ticks given as
                // the first argument of setTicks.
                Field ticks = Axes3D.class.getDeclaredField("TICKS");
                ticks.setAccessible(true);
                assertArrayEquals(new double[]{0.5, 1.5}, ((double[][]) ticks.get(read))[0]);
            } finally {
                Locale.setDefault(locale);
            }

            click(frame.getContentPane(), "Reverse X");
            click(frame.getContentPane(), "Perspective");
            click(frame.getContentPane(), "Dark Mode");
            click(frame.getContentPane(), "Dark Mode");
            SwingUtilities.invokeAndWait(() -> frame.paint(frame.getGraphics()));

            // a document written by Axes3D.makeDocument, with a mesh, a cylinder and an arrow, opens
            // from .xml and from .xmlz
            Axes3D source = new Axes3D(new java.awt.Dimension(100, 100));
            source.addLayer(new Layer("written", Patch.createMeshPatch(new double[]{0, 1}, new double[]{0, 1}, new double[][]{{0, 1}, {1, 2}}),
                    new com.zenvitix.gui.Cylinder(101, new double[][]{{0, 0, 0}, {0, 0, 1}}, new double[]{0.5, 0.5}, java.awt.Color.RED),
                    new com.zenvitix.gui.Arrow(102, new double[][]{{0, 0, 0}, {1, 1, 1}}, java.awt.Color.BLUE)));
            File xml = dir.resolve("axes.xml").toFile();
            File xmlz = dir.resolve("axes.xmlz").toFile();
            FileIO.storeXML(xml, source.makeDocument());
            FileIO.storeXMLZ(xmlz, source.makeDocument());
            // An extra layer old is added before each open, so finding only written shows that
            // opening replaces the layers.
            for (File file : new File[]{xml, xmlz}) {
                SwingUtilities.invokeAndWait(() -> axes.addLayer(new Layer("old")));
                open(frame, file);
                assertEquals(List.of("written"), axes.getLayers().stream().map(Layer::getID).collect(Collectors.toList()), file.getName());
            }

            // an .xmlz dragged onto the window opens, and F5 loads it again from disk
            SwingUtilities.invokeAndWait(() -> {
                frame.setBounds(160, 0, 480, 480);
                axes.addLayer(new Layer("old"));
            });
            // The condition passed, one layer left, holds only after the dropped file has replaced
            // old.
            FileDrag.drop(axes, new Point(240, 240), () -> axes.getLayers().size() == 1, xmlz);
            assertEquals(List.of("written"), axes.getLayers().stream().map(Layer::getID).collect(Collectors.toList()));
            Axes3D changed = new Axes3D(new java.awt.Dimension(100, 100));
            changed.addLayer(new Layer("rewritten", Patch.createMeshPatch(new double[]{0, 1}, new double[]{0, 1}, new double[][]{{0, 1}, {1, 2}})));
            // The same .xmlz path now holds a different layer, so seeing rewritten after F5 proves
            // the file was read from disk again.
            FileIO.storeXMLZ(xmlz, changed.makeDocument());
            SwingUtilities.invokeAndWait(() -> content.getActionMap().get(content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .get(KeyStroke.getKeyStroke("F5"))).actionPerformed(null));
            assertEquals(List.of("rewritten"), axes.getLayers().stream().map(Layer::getID).collect(Collectors.toList()));

            // About shows the shipped schema, which the config file written by Main.Config obeys
            click(frame.getJMenuBar(), "About");
            JFrame about = waitForWindow(JFrame.class, f -> "About".equals(f.getTitle()));
            assertTrue(find(about.getContentPane(), JEditorPane.class, p -> true).get(0).getText().contains("colour-map"));
            SwingUtilities.invokeAndWait(about::dispose);

            // the colour map is kept in zenvitix.xml
            Skin.ColorMap other = Skin.ColorMap.values()[Skin.ColorMap.values().length - 1];
            assertNotEquals(Main.getColourMap(), other);
            Main.setColourMap(other);
            File config = Main.Config.getFile();
            // The file may be written only after setColourMap returns, so this polls up to 100
            // times, 50 ms apart, for the quoted name, then waits 200 ms more before reading the
            // document.
            for (int i = 0; i < 100 && !(config.exists() && Files.readString(config.toPath()).contains("\"" + other.name() + "\"")); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            assertEquals(other.name(), Main.Config.getDocument().getDocumentElement().getAttribute("colour-map"));
            // Validation throws, failing the test, if the written file breaks the schema resource
            // named by FileIO.SCHEMA.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(new StreamSource(Main.class.getResourceAsStream(FileIO.SCHEMA)))
                    .newValidator().validate(new StreamSource(config));
            // Sets RAINBOW again so the stored choice does not carry over.
            Main.setColourMap(Skin.ColorMap.RAINBOW);
        } finally {
            // The frame is disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}

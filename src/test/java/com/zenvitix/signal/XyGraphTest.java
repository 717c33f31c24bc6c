/*
 * Tests the XY graph window and its AxesXY plot. The first test opens one graph window from the
 * Trends Tools menu and a second through its File > New. It then imports a CSV, saves it, reopens
 * it in the second window, exports an image, reaches printing, toggles view options, fires a key
 * binding and zooms with synthetic mouse events. File choosers are answered through
 * ToolsUi.chooseFile after TrendsUi.clickLater has queued the menu click. The second test imports
 * two-column files with comma, tab and space separators into a bare AxesXY and expects a
 * three-column file to be rejected.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ToolsUi.chooseFile;
import static com.zenvitix.signal.ToolsUi.find;
import static com.zenvitix.signal.ToolsUi.menuItem;
import static com.zenvitix.signal.ToolsUi.waitFor;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XY Graph window imports, saves, opens, shows and zooms data through its menus. */
class XyGraphTest {

    @TempDir
    Path dir;

    @Test
    void importSaveOpenViewLogAndZoom() throws Exception {
        Licensed.grant();
        final Path csv = dir.resolve("points.csv");
        // Semicolon separated with a header row: the header gives the labels and the three rows
        // give the columns.
        Files.write(csv, "flow;level\n1;10\n2;20\n4;80\n".getBytes());
        // The first window comes from the Trends Tools menu, the second from its File > New.
        final TrendGUI trends = edt(TrendGUI::new);
        final AxesGUI[] guis = new AxesGUI[2];
        try {
            edt(() -> { menuItem(trends.getJMenuBar(), "Tools", AxesGUI.APP_NAME).doClick(); return null; });
            guis[0] = ToolsUi.waitForFrame(AxesGUI.class);
            edt(() -> { menuItem(guis[0].getJMenuBar(), "File", "New").doClick(); return null; });
            guis[1] = ToolsUi.waitForFrame(AxesGUI.class, guis[0]);
            // This plot of the first window is the one checked from here on.
            final AxesXY axes = find(guis[0].getContentPane(), AxesXY.class, a -> true);

            clickLater(menuItem(guis[0].getJMenuBar(), "File", "Import..."));
            chooseFile(csv.toFile());
            waitFor("the imported CSV", () -> axes.DATA.size() == 1);
            // VALUES[0] holds the first column and VALUES[1] the second.
            assertArrayEquals(new double[] {1, 2, 4}, axes.DATA.get(0).VALUES[0]);
            assertArrayEquals(new double[] {10, 20, 80}, axes.DATA.get(0).VALUES[1]);
            assertArrayEquals(new String[] {"flow", "level"}, axes.DATA.get(0).LABELS);

            // Save As appends .adz; a second window opens the file and shows the same points.
            clickLater(menuItem(guis[0].getJMenuBar(), "File", "Save As..."));
            // The name is given without extension, and the file is expected as graph.adz.
            chooseFile(dir.resolve("graph").toFile());
            final File adz = dir.resolve("graph.adz").toFile();
            waitFor("the saved ADZ file", adz::isFile);
            clickLater(menuItem(guis[1].getJMenuBar(), "File", "Open..."));
            chooseFile(adz);
            final AxesXY opened = find(guis[1].getContentPane(), AxesXY.class, a -> true);
            waitFor("the opened ADZ file", () -> opened.DATA.size() == 1);
            // The reopened file must give the same second column and labels.
            assertArrayEquals(axes.DATA.get(0).VALUES[1], opened.DATA.get(0).VALUES[1]);
            assertArrayEquals(axes.DATA.get(0).LABELS, opened.DATA.get(0).LABELS);

            // File > Export... writes the graph as an image; Print reaches the print dialog
            // (with no printer here, the JDK's message dialog).
            clickLater(menuItem(guis[0].getJMenuBar(), "File", "Export..."));
            final File png = dir.resolve("graph.png").toFile();
            chooseFile(png);
            assertTrue(ToolsUi.waitForImage(png).getWidth() > 0);
            clickLater(menuItem(guis[0].getJMenuBar(), "File", "Print..."));
            // The last showing JDialog found is kept. It is then disposed directly, so no button
            // has to be pressed.
            final javax.swing.JDialog[] printDialog = new javax.swing.JDialog[1];
            waitFor("the print dialog", () -> {
                for (java.awt.Window window : java.awt.Window.getWindows()) {
                    if (window instanceof javax.swing.JDialog && window.isShowing()) {
                        printDialog[0] = (javax.swing.JDialog) window;
                    }
                }
                return printDialog[0] != null;
            });
            edt(() -> { printDialog[0].dispose(); return null; });

            // View options: grids, lines and markers (one of the two always stays on).
            edt(() -> {
                menuItem(guis[0].getJMenuBar(), "View", "X Grid").doClick();
                final JCheckBoxMenuItem markers = (JCheckBoxMenuItem) menuItem(guis[0].getJMenuBar(), "View", "Data Markers");
                markers.doClick();
                // After the click, the X grid is off and the Y grid is still on.
                assertTrue(!axes.grid.X && axes.grid.Y);
                assertTrue(axes.getShowLines() && !axes.getShowMarkers());
                // Turning lines off turns markers on, and the checkbox follows.
                menuItem(guis[0].getJMenuBar(), "View", "Data Lines").doClick();
                assertTrue(axes.getShowMarkers(), "markers come back when lines go");
                assertTrue(markers.isSelected());

                // Tool Tips starts checked and turns the plot's tool tips off.
                final JCheckBoxMenuItem tips = (JCheckBoxMenuItem) menuItem(guis[0].getJMenuBar(), "View", "Tool Tips");
                assertTrue(tips.isSelected());
                tips.doClick();
                assertFalse(axes.showToolTips);

                // Percentage Scale draws both axes over 0..100 %, and off again over the values.
                menuItem(guis[0].getJMenuBar(), "View", "Percentage Scale").doClick();
                assertArrayEquals(new double[] {0, 100}, axes.AXES_LIMS[0]);
                assertArrayEquals(new double[] {0, 100}, axes.AXES_LIMS[1]);
                menuItem(guis[0].getJMenuBar(), "View", "Percentage Scale").doClick();
                // With the scale off, the x limits return to the data: the x values run from 1 to
                // 4, so the upper limit is below 10.
                assertTrue(axes.AXES_LIMS[0][1] < 10);
                return null;
            });

            // Shift+Alt+Y switches the y axis to a logarithmic scale.
            final KeyStroke logY = KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            edt(() -> {
                final javax.swing.JComponent content = (javax.swing.JComponent) guis[0].getContentPane();
                content.getActionMap().get(content.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).get(logY))
                        .actionPerformed(new java.awt.event.ActionEvent(content, 0, ""));
                assertEquals(Axes.Scale.Type.LOGARITHMIC, axes.scale.Y);
                assertEquals(Axes.Scale.Type.LINEAR, axes.scale.X);
                return null;
            });

            // A click in the plot halves both spans; a dragged box zooms to the box.
            final double[][] before = edt(() -> new double[][] {axes.AXES_LIMS[0].clone(), axes.AXES_LIMS[1].clone()});
            edt(() -> {
                final int x = axes.getWidth() / 2;
                final int y = axes.getHeight() / 2;
                // A click at the centre must halve the x span, checked to 1e-9. For example, a
                // span of 6 becomes 3.
                axes.dispatchEvent(new MouseEvent(axes, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            final double[][] clicked = edt(() -> new double[][] {axes.AXES_LIMS[0].clone(), axes.AXES_LIMS[1].clone()});
            assertEquals((before[0][1] - before[0][0]) / 2, clicked[0][1] - clicked[0][0], 1e-9);
            edt(() -> {
                // Pressing at a third and releasing at a half of the size draws a box inside the
                // current view, so the new x limits must lie strictly within the clicked ones.
                axes.dispatchEvent(new MouseEvent(axes, MouseEvent.MOUSE_PRESSED, 0, 0, axes.getWidth() / 3, axes.getHeight() / 3, 1, false, MouseEvent.BUTTON1));
                axes.dispatchEvent(new MouseEvent(axes, MouseEvent.MOUSE_DRAGGED, 0, 0, axes.getWidth() / 2, axes.getHeight() / 2, 0, false, MouseEvent.BUTTON1));
                axes.dispatchEvent(new MouseEvent(axes, MouseEvent.MOUSE_RELEASED, 0, 0, axes.getWidth() / 2, axes.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            final double[][] boxed = edt(() -> new double[][] {axes.AXES_LIMS[0].clone(), axes.AXES_LIMS[1].clone()});
            assertTrue(boxed[0][1] - boxed[0][0] < clicked[0][1] - clicked[0][0]);
            assertTrue(boxed[0][0] > clicked[0][0] && boxed[0][1] < clicked[0][1]);
        } finally {
            ToolsUi.disposeAll();
        }
    }

    @Test
    void csvImportFindsTheSeparatorOfTwoColumns() throws Exception {
        // A plot of 300 by 200 is created alone, with no window.
        final AxesXY axes = edt(() -> new AxesXY(new java.awt.Dimension(300, 200)));
        // The files use comma, tab, and runs of spaces with a trailing empty line. Each must give
        // the second column {2, 4}.
        final String[] files = {"x,y\n1,2\n3,4\n", "x\ty\n1\t2\n3\t4\n", "x y\n1   2\n3 4\n\n"};
        for (String text : files) {
            final Path csv = dir.resolve("two.csv");
            Files.write(csv, text.getBytes());
            // Clearing first makes DATA.get(0) hold the file just imported.
            edt(() -> { axes.clear(); axes.importCSV(csv.toFile()); return null; });
            assertArrayEquals(new double[] {2, 4}, axes.DATA.get(0).VALUES[1], text);
        }
        final Path three = dir.resolve("three.csv");
        Files.write(three, "a;b;c\n1;2;3\n".getBytes());
        // Called here from the test thread, the three-column file must raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> axes.importCSV(three.toFile()));
    }
}

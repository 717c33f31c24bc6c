/*
 * Drives the Batch Processing window from a Trends window's Tools menu, running one tab after
 * another on the same two input signals and reading the output list after each Apply. The input
 * signals are a slow sine and a fast sine, so low-pass filtering has a clear expected effect. A
 * doubling block diagram is built and saved through reflection, then loaded through the window's
 * own open button and file chooser. Finally the outputs are opened in a second Trends window, and
 * every window is disposed at the end.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ToolsUi.chooseFile;
import static com.zenvitix.signal.ToolsUi.find;
import static com.zenvitix.signal.ToolsUi.menuItem;
import static com.zenvitix.signal.ToolsUi.waitFor;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.FileIO;
import com.zenvitix.signal.blocks.BlockDiagram;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Batch Processing opened from the Trends Tools menu reduces, resamples, filters (each type
 * with its response plot) and runs a block diagram per input signal, and opens the outputs in a
 * Trends window.
 */
class BatchProcessingTest {

    @TempDir
    Path dir;

    /** A tiny Input → Gain 2 → Output diagram, written by BlockDiagram's own save code. */
    static File writeDoublingDiagram(final Path dir) throws Exception {
        // The block classes and the diagram's add and save methods are not public, so they are
        // reached by reflection with setAccessible.
        final BlockDiagram diagram = new BlockDiagram();
        final Method addBlock = BlockDiagram.class.getDeclaredMethod("addBlock", Class.forName("com.zenvitix.signal.blocks.Block"));
        addBlock.setAccessible(true);
        final Constructor<?> gain = Class.forName("com.zenvitix.signal.blocks.GainBlock").getDeclaredConstructor(String.class);
        gain.setAccessible(true);
        final Constructor<?> input = Class.forName("com.zenvitix.signal.blocks.InputBlock").getDeclaredConstructor();
        final Constructor<?> output = Class.forName("com.zenvitix.signal.blocks.OutputBlock").getDeclaredConstructor();
        input.setAccessible(true);
        output.setAccessible(true);
        // addBlock returns the new block's int index, and these indices are later passed to the
        // Connection constructor to wire input to gain to output.
        final int in = (int) addBlock.invoke(diagram, input.newInstance());
        final int g = (int) addBlock.invoke(diagram, gain.newInstance("2"));
        final int out = (int) addBlock.invoke(diagram, output.newInstance());
        final Class<?> connection = Class.forName("com.zenvitix.signal.blocks.Block$Connection");
        final Constructor<?> connect = connection.getDeclaredConstructor(int.class, int.class, String.class);
        connect.setAccessible(true);
        final Method addConnection = BlockDiagram.class.getDeclaredMethod("addConnection", connection);
        addConnection.setAccessible(true);
        addConnection.invoke(diagram, connect.newInstance(in, g, "1"));
        addConnection.invoke(diagram, connect.newInstance(g, out, "1"));
        final Method makeElement = BlockDiagram.class.getDeclaredMethod("makeElement", Document.class);
        makeElement.setAccessible(true);
        final Document doc = FileIO.newXMLDocument();
        // invoke returns Object, so the element is cast to a DOM Node before it becomes the
        // document root that storeXML writes.
        doc.appendChild((org.w3c.dom.Node) makeElement.invoke(diagram, doc));
        final File file = dir.resolve("double.bdz").toFile();
        FileIO.storeXML(file, doc);
        return file;
    }

    /**
     * Makes 2000 samples of a unit sine. With 0.002 cycles per sample the period is 500 samples,
     * giving 4 cycles; with 0.4 the period is 2.5 samples, close to the 0.5 Nyquist limit.
     */
    private static Signal sine(final double cyclesPerSample, final String tag) {
        final double[] values = new double[2000];
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.sin(2 * Math.PI * cyclesPerSample * i);
        }
        return new Signal(new long[] {0, 1000}, values, null, null, tag + " wave", tag);
    }

    /**
     * Peak absolute value over samples 500 to 1499 only, so the first and last 500 samples, where
     * filtering is least settled, do not count.
     */
    private static double amplitude(final Signal signal) {
        double max = 0;
        for (int i = 500; i < 1500; i++) {
            max = Math.max(max, Math.abs(signal.VALUES[i]));
        }
        return max;
    }

    @Test
    void reducesResamplesFiltersAndRunsDiagram() throws Exception {
        Licensed.grant();
        final File bdz = writeDoublingDiagram(dir);
        // edt runs the constructor on the event thread and hands the new window back to the test
        // thread.
        final TrendGUI trends = edt(TrendGUI::new);
        try {
            edt(() -> { menuItem(trends.getJMenuBar(), "Tools", "Batch Processing").doClick(); return null; });
            final BatchGUI[] batch = new BatchGUI[1];
            // The window opens asynchronously, so the frames are polled until a showing BatchGUI
            // appears.
            waitFor("the batch window", () -> {
                for (Frame frame : Frame.getFrames()) {
                    if (frame instanceof BatchGUI && frame.isShowing()) {
                        batch[0] = (BatchGUI) frame;
                    }
                }
                return batch[0] != null;
            });
            final BatchGUI gui = batch[0];
            final Signal slow = sine(0.002, "S1");
            final Signal fast = sine(0.4, "F1");
            final JTabbedPane tabs = find(gui.getContentPane(), JTabbedPane.class, t -> true);
            // After addData, the input list is the JList holding both signals; the output list is
            // the other JList in the window.
            final JList<?>[] lists = edt(() -> {
                gui.addData(Arrays.asList(slow, fast));
                final JList<?> input = find(gui.getContentPane(), JList.class, l -> l.getModel().getSize() == 2);
                return new JList<?>[] {input, find(gui.getContentPane(), JList.class, l -> l != input)};
            });
            final JList<?> output = lists[1];
            // A single Apply button serves every tab; it runs whichever tab is selected.
            final AbstractButton apply = find(gui.getContentPane(), AbstractButton.class, b -> "Apply".equals(b.getText()));

            // Data reduction keeps far fewer samples of the slow wave.
            edt(() -> { tabs.setSelectedIndex(0); apply.doClick(); return null; });
            // Every step yields one output per input, and output 0 is the one derived from the
            // slow wave.
            assertEquals(2, (int) edt(() -> output.getModel().getSize()));
            final Signal reduced = (Signal) output.getModel().getElementAt(0);
            assertEquals("S1 wave (reduced)", reduced.getName());
            assertTrue(reduced.NUMBER_OF_VALUES < slow.NUMBER_OF_VALUES);

            // Resampling at 2 s halves the count.
            edt(() -> {
                tabs.setSelectedIndex(1);
                // The resampling spinner is found by its starting value of 1000 and set to 2000,
                // so 2000 input samples become about 1000; the delta of 1 accepts 999 to 1001.
                find(tabs, JSpinner.class, s -> Integer.valueOf(1000).equals(s.getValue())).setValue(2000);
                apply.doClick();
                return null;
            });
            final Signal resampled = (Signal) output.getModel().getElementAt(0);
            assertEquals(1000, resampled.NUMBER_OF_VALUES, 1);

            // Each filter type plots its response; low pass keeps the slow wave and drops the fast.
            edt(() -> { tabs.setSelectedIndex(2); return null; });
            // The filter type box is the combo whose first item is a FilterType, and the response
            // plot is the AxesXY on the tab.
            final JComboBox<?> types = find(tabs, JComboBox.class, c -> c.getItemAt(0) instanceof DSP.FilterType);
            final AxesXY response = find(tabs, AxesXY.class, a -> true);
            for (DSP.FilterType type : DSP.FilterType.values()) {
                final double[] gain = edt(() -> {
                    types.setSelectedItem(type);
                    // Element 1 of the first plotted data set is read as the gain curve, so
                    // gain[0] is the lowest plotted frequency and the last entry the highest.
                    return response.DATA.get(0).VALUES[1];
                });
                final double low = gain[0];
                final double high = gain[gain.length - 1];
                switch (type) {
                    case LOW_PASS:
                        assertEquals(1, low, 0.05, type.name());
                        assertTrue(high < 0.05, type.name());
                        break;
                    case HIGH_PASS:
                        assertTrue(low < 0.05, type.name());
                        assertEquals(1, high, 0.05, type.name());
                        break;
                    case BAND_REJECT:
                        assertEquals(1, low, 0.05, type.name());
                        assertEquals(1, high, 0.05, type.name());
                        break;
                    case BAND_PASS:
                        assertTrue(low < 0.05 && high < 0.05, type.name());
                        break;
                    // Any other filter type is expected only to pass the lowest frequency at unit
                    // gain.
                    default:
                        assertEquals(1, low, 0.05, type.name());
                }
            }
            edt(() -> { types.setSelectedItem(DSP.FilterType.LOW_PASS); apply.doClick(); return null; });
            // After low-pass filtering, the slow wave keeps amplitude 1 within 0.1 while the fast
            // wave falls below 0.1.
            assertEquals(1, amplitude((Signal) output.getModel().getElementAt(0)), 0.1);
            assertTrue(amplitude((Signal) output.getModel().getElementAt(1)) < 0.1);

            // The block diagram doubles each input signal.
            edt(() -> { tabs.setSelectedIndex(3); return null; });
            // The open button is pressed through clickLater so that the test thread stays free to
            // answer the file chooser with chooseFile.
            clickLater(find(tabs, AbstractButton.class, b -> b.getAction() != null
                    && "Opens an existing block diagram".equals(b.getAction().getValue(javax.swing.Action.SHORT_DESCRIPTION))));
            chooseFile(bdz);
            // A fixed pause gives the chosen diagram time to load before Apply runs it.
            Thread.sleep(500);
            edt(() -> { apply.doClick(); return null; });
            waitFor("diagram outputs", () -> output.getModel().getSize() == 2);
            final Signal doubled = (Signal) output.getModel().getElementAt(0);
            assertEquals("S1", doubled.getTag());
            // The diagram output keeps the input's tag, and every sample is the input doubled;
            // sample 100 is checked to 1e-9.
            assertEquals(2 * slow.VALUES[100], doubled.VALUES[100], 1e-9);

            // Right-click > Open Selected Signals shows the outputs in a Trends window.
            edt(() -> {
                output.setSelectionInterval(0, 1);
                // A single button-3 click at (5, 5) with the popup-trigger flag false; the list's
                // popup has to open from that click alone.
                output.dispatchEvent(new MouseEvent(output, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
                return null;
            });
            final TrendGUI[] opened = new TrendGUI[1];
            edt(() -> {
                // The open popup is the first element of the menu selection path.
                final JPopupMenu popup = (JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
                for (MenuElement element : popup.getSubElements()) {
                    if ("Open Selected Signals".equals(((JMenuItem) element).getText())) {
                        ((JMenuItem) element).doClick();
                    }
                }
                return null;
            });
            waitFor("the outputs in Trends", () -> {
                for (Frame frame : Frame.getFrames()) {
                    if (frame instanceof TrendGUI && frame != trends && frame.isShowing()) {
                        opened[0] = (TrendGUI) frame;
                    }
                }
                return opened[0] != null;
            });
            // Both selected outputs appear as signals in the new Trends window.
            assertEquals(2, opened[0].AXES.SIGNALS.size());
        } finally {
            // Disposes every window, including the batch window and both Trends windows, on the
            // event thread.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
    }
}

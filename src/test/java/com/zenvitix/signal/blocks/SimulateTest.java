/*
 * Each test starts from a Trends window holding one signal x with the values 1, 2, 3, 4, built by
 * setUp. Tools > Block Diagram in that window opens an editor whose diagram is linked back to it.
 * A test builds blocks and connections on that diagram and runs its ProcessTask on the test
 * thread. It then reads the results from the sinks: a Probe block's private data, the signals
 * shown in the Trends window, the diagram's output and a stored file. tearDown disposes both
 * windows after every test.
 */
package com.zenvitix.signal.blocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.signal.Licensed;
import com.zenvitix.signal.Signal;
import com.zenvitix.signal.TrendGUI;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Simulation of a diagram fed by the Trends window, loop-free (whole-signal mode) and with a
 * loop (step mode); results reach Probe, Trends, Store and Output blocks.
 */
class SimulateTest {

    /**
     * Four evenly spaced sample times, one for each value of x.
     */
    static final long[] T = {0, 1000, 2000, 3000};

    TrendGUI trends;

    BlockDiagramGUI editor;

    BlockDiagram diagram;

    @BeforeEach
    void setUp() throws Exception {
        Licensed.grant();
        SwingUtilities.invokeAndWait(() -> {
            trends = new TrendGUI();
            List<Signal> signals = new ArrayList<>();
            signals.add(new Signal(T, new double[]{1, 2, 3, 4}, Signal.Quantity.OTHER, Signal.Unit.none, "x", "X"));
            trends.setData(signals);
        });
        // Tools > Block Diagram in the Trends window opens an editor linked to it
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JMenu tools = menu(trends.getJMenuBar(), "Tools");
            for (int i = 0; i < tools.getItemCount(); i++) {
                // JMenu.getItem gives null for entries that are not menu items, such as
                // separators, hence the null check.
                if (tools.getItem(i) != null && BlockDiagramGUI.APP_NAME.equals(tools.getItem(i).getText())) {
                    tools.getItem(i).doClick();
                }
            }
        });
        // doClick ran inside invokeAndWait, so the editor frame already exists here; the last
        // displayable one found is taken.
        for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
            if (frame instanceof BlockDiagramGUI && frame.isDisplayable()) {
                editor = (BlockDiagramGUI) frame;
            }
        }
        diagram = (BlockDiagram) BlockComputationTest.field(editor, "DIAGRAM");
        // The one listener is the link to the Trends window; trendSignal reads it.
        assertEquals(1, diagram.SIGNAL_EVENT_LISTENERS.size());
    }

    static javax.swing.JMenu menu(javax.swing.JMenuBar bar, String text) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (text.equals(bar.getMenu(i).getText())) {
                return bar.getMenu(i);
            }
        }
        throw new AssertionError(text);
    }

    @AfterEach
    void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            editor.dispose();
            trends.dispose();
        });
    }

    /**
     * The connection goes to the target's input "1"; a second input is connected with "2"
     * explicitly.
     */
    void connect(int source, int target) {
        diagram.addConnection(new Block.Connection(source, target, "1"));
    }

    void simulate() throws Exception {
        // ProcessTask is an inner class, so it is created on this diagram. run executes it on the
        // test thread, and get then rethrows any failure of the task.
        BlockDiagram.ProcessTask task = diagram.new ProcessTask();
        task.run();
        task.get();
        // The empty task waits until everything queued on the event thread before it has run, so
        // the assertions see the finished results.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Looks up a signal by name in the one linked listener; null when there is none, which
     * stepModeWithLoop checks.
     */
    Signal trendSignal(String name) {
        for (Signal signal : diagram.SIGNAL_EVENT_LISTENERS.iterator().next().getSignals()) {
            if (signal.getName().equals(name)) {
                return signal;
            }
        }
        return null;
    }

    @Test
    void wholeSignalMode(@TempDir Path dir) throws Exception {
        int x = diagram.addBlock(new SignalBlock("X", "x"));
        int input = diagram.addBlock(new InputBlock());
        // The expected 3, 6, 9, 12 is 2·x plus x, for example 2·1 + 1 = 3, so the input block on
        // port "2" is expected to supply the values of x.
        int gain = diagram.addBlock(new GainBlock("2"));
        int sum = diagram.addBlock(new SumBlock());
        int probe = diagram.addBlock(new ProbeBlock());
        int out = diagram.addBlock(new TrendsBlock());
        // The file lies in JUnit's temporary directory, which is removed after the test.
        File file = dir.resolve("store.asz").toFile();
        int store = diagram.addBlock(new StoreBlock(file));
        int output = diagram.addBlock(new OutputBlock());
        connect(x, gain);
        connect(gain, sum);
        diagram.addConnection(new Block.Connection(input, sum, "2"));
        for (int sink : new int[]{probe, out, store, output}) {
            connect(sum, sink);
        }
        simulate();
        double[] expected = {3, 6, 9, 12};
        // Probe results sit in a private field, read reflectively like LIST in BlockLibraryTest.
        assertArrayEquals(expected, ((Block.Data) BlockComputationTest.field(diagram.BLOCKS.get(probe), "data")).SIGNAL.getValues());
        assertArrayEquals(expected, trendSignal("Output 1").getValues());
        assertArrayEquals(expected, diagram.getOutput().SIGNAL.getValues());
        // The Store block must have written the file during the simulation; its first signal is
        // read back.
        assertArrayEquals(expected, Signal.load(file).get(0).getValues());
    }

    @Test
    void stepModeWithLoop() throws Exception {
        // y[k] = x[k] + y[k-1], y[0] = x[0]: the loop runs through a memory and an initial condition
        int x = diagram.addBlock(new SignalBlock("X", "x"));
        int sum = diagram.addBlock(new SumBlock());
        int memory = diagram.addBlock(new MemoryBlock());
        int initial = diagram.addBlock(new InitialConditionBlock(0));
        int probe = diagram.addBlock(new ProbeBlock());
        int out = diagram.addBlock(new TrendsBlock());
        int output = diagram.addBlock(new OutputBlock());
        connect(x, sum);
        connect(sum, memory);
        connect(memory, initial);
        diagram.addConnection(new Block.Connection(initial, sum, "2"));
        for (int sink : new int[]{probe, out, output}) {
            connect(sum, sink);
        }
        simulate();
        double[] y = diagram.BLOCKS.get(sum).output;
        // Traced: y[0] = 1 + 0 = 1, y[1] = 2 + 1 = 3, y[2] = 3 + 3 = 6, y[3] = 4 + 6 = 10.
        assertArrayEquals(new double[]{1, 3, 6, 10}, y);
        assertEquals(Block.Status.OK, diagram.BLOCKS.get(probe).status);
        // The probe's scalar is the last value of y, 10.
        assertEquals(10, ((Block.Data) BlockComputationTest.field(diagram.BLOCKS.get(probe), "data")).SCALAR);
        Signal trend = trendSignal("Output 1");
        assertTrue(trend != null, "Trends block result reaches the Trends window");
        assertArrayEquals(y, trend.getValues());
    }
}

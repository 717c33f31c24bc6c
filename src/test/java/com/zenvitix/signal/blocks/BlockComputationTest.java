/*
 * Tests that each family of diagram blocks computes the expected values when built through
 * BlockDiagram as the editor builds it: addBlock, addConnection, then a run of the diagram's
 * ProcessTask. setUp grants the licence, creates two four-sample signals at T, X = 1, 2, 3, 4 and
 * Y = 0, 1, 1, 0, and attaches a listener. That listener's getSignals supplies the signals to
 * signal and input blocks, and its signalsUpdated records what sinks publish. Blocks stay in a
 * diagram once added, so tests that check several blocks swap in newDiagramWithSameListener
 * between cases. A further test checks that a second process() call does not overlap a running
 * one.
 */
package com.zenvitix.signal.blocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.if97.IF97;
import com.zenvitix.signal.Licensed;
import com.zenvitix.signal.Signal;
import com.zenvitix.signal.SignalEvent;
import com.zenvitix.signal.DSP;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each registered block family computes the right result in a diagram built through
 * BlockDiagram as the editor builds it (addBlock, addConnection, then a process run).
 */
class BlockComputationTest {

    /**
     * Sample times in milliseconds, one second apart.
     */
    static final long[] T = {0, 1000, 2000, 3000};

    final List<Signal> signals = new ArrayList<>();

    /**
     * Collections received through signalsUpdated, in arrival order; the sinks test reads the
     * first one.
     */
    final List<Collection<Signal>> updates = new ArrayList<>();

    BlockDiagram diagram;

    @BeforeEach
    void setUp() {
        // The licence is granted before each test so that the blocks compute.
        Licensed.grant();
        signals.add(new Signal(T, new double[]{1, 2, 3, 4}, Signal.Quantity.OTHER, Signal.Unit.none, "x", "X"));
        signals.add(new Signal(T, new double[]{0, 1, 1, 0}, Signal.Quantity.OTHER, Signal.Unit.none, "y", "Y"));
        diagram = new BlockDiagram();
        diagram.addSignalEventListener(new SignalEvent.Listener() {
            public void busy() { }
            public void fireIssue(Throwable issue) { }
            public File getDirectory() { return null; }
            // Signal and input blocks look up their data through this list, so the two signals
            // above are what they see.
            public List<Signal> getSignals() { return signals; }
            public void message(String text) { }
            public void noIssues() { }
            public void ready() { }
            public void setChanged(boolean changed) { }
            public void showWindow(boolean show) { }
            public void signalEdited(SignalEvent event) { }
            public void signalsUpdated(Collection<Signal> s) { updates.add(s); }
        });
    }

    /**
     * Returns the id the diagram assigns; connections, results and placed blocks are all looked up
     * by that id.
     */
    int add(Block block) {
        return diagram.addBlock(block);
    }

    /**
     * The port string names the target's input, such as "1", "S" or "SP".
     */
    void connect(int source, int target, String port) {
        diagram.addConnection(new Block.Connection(source, target, port));
    }

    /** One run of the diagram's own process task, waited for. */
    Map<Integer, Block.Data> run() throws Exception {
        // ProcessTask is an inner class, so it is created on this diagram. Running it on the test
        // thread and then calling get returns the map from block id to output data.
        BlockDiagram.ProcessTask task = diagram.new ProcessTask();
        task.run();
        return task.get();
    }

    static double[] values(Block.Data data) {
        return data.SIGNAL.getValues();
    }

    /** Block fed by X (and Y) signal blocks; returns its output. */
    Block.Data feed(Block block, String... ports) throws Exception {
        int id = add(block);
        // Ports are fed X, Y, X in order, so a two-input block gets X on its first port and Y on
        // its second.
        String[] tags = {"X", "Y", "X"};
        for (int i = 0; i < ports.length; i++) {
            connect(add(new SignalBlock(tags[i], tags[i].toLowerCase())), id, ports[i]);
        }
        // The whole diagram runs, but only the fed block's output is returned.
        return run().get(id);
    }

    @Test
    void sources() throws Exception {
        int x = add(new SignalBlock("X", "x"));
        int c = add(new ConstantBlock("2.5"));
        int g = add(new GainBlock("3"));
        int gc = add(new GainBlock("2"));
        int in = add(new InputBlock());
        int gi = add(new GainBlock("1"));
        // No listener signal has tag Z, so this block must end with WARNING status without failing
        // the run.
        int missing = add(new SignalBlock("Z", "z"));
        connect(x, g, "1");
        connect(c, gc, "1");
        connect(in, gi, "1");
        Map<Integer, Block.Data> out = run();
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(out.get(x)));
        assertArrayEquals(new double[]{3, 6, 9, 12}, values(out.get(g)));
        // Constant 2.5 through a gain of 2 gives 5, carried as SCALAR rather than as a signal.
        assertEquals(5, out.get(gc).SCALAR);
        // input port 1 takes the first signal of the listener
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(out.get(gi)));
        assertEquals(Block.Status.WARNING, diagram.BLOCKS.get(missing).status);
    }

    @Test
    void mathAndLogic() throws Exception {
        // X + Y = 1+0, 2+1, 3+1, 4+0 = 1, 3, 4, 4.
        assertArrayEquals(new double[]{1, 3, 4, 4}, values(feed(new MathBlock(Signal.Operator.ADD), "1", "2")));
        diagram = newDiagramWithSameListener();
        assertArrayEquals(new double[]{1, 3, 4, 4}, values(feed(new SumBlock(), "1", "2")));
        diagram = newDiagramWithSameListener();
        // AND is 1 where both inputs are non-zero, which here is where Y is 1. XOR gives the
        // complement of that, because X is never zero.
        assertArrayEquals(new double[]{0, 1, 1, 0}, values(feed(new LogicBlock(LogicBlock.Type.AND), "1", "2")));
        diagram = newDiagramWithSameListener();
        assertArrayEquals(new double[]{1, 0, 0, 1}, values(feed(new LogicBlock(LogicBlock.Type.XOR), "1", "2")));
        diagram = newDiagramWithSameListener();
        // set by X, reset by Y
        Signal q = feed(new FlipFlopBlock(FlipFlopBlock.Type.SR_latch, "R", 0), "S", "R").SIGNAL;
        // The output is read at each sample time. Y is 1 at 1000 and 2000 ms and the output is 0
        // there, although X is non-zero throughout.
        assertArrayEquals(new double[]{1, 0, 0, 1}, new double[]{q.getValue(0L), q.getValue(1000L), q.getValue(2000L), q.getValue(3000L)});
        diagram = newDiagramWithSameListener();
        // Y selects input 1 (X) where 1, else input 0 (X as well); a constant selector picks input 1
        SwitchBlock sw = new SwitchBlock();
        int s = add(sw);
        int c = add(new ConstantBlock("1"));
        connect(add(new SignalBlock("X", "x")), s, "1");
        connect(add(new SignalBlock("Y", "y")), s, "2");
        connect(c, s, "s");
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(run().get(s)));
        diagram = newDiagramWithSameListener();
        // The pairs (0, 0) and (4, 8) define y = 2x, so X maps to 2, 4, 6, 8.
        List<FunctionBlock.Pair> pairs = List.of(new FunctionBlock.Pair(0, 0), new FunctionBlock.Pair(4, 8));
        assertArrayEquals(new double[]{2, 4, 6, 8}, values(feed(new FunctionBlock(pairs), "1")), 1e-12);
        diagram = newDiagramWithSameListener();
        // on-delay of one sample
        Signal on = feed(new TimerBlock(TimerBlock.Type.ON__OFF_DELAY, 1, 0, 0), "1").SIGNAL;
        // With an on-delay of one sample, the output is 1 by the last sample.
        assertEquals(1, on.getValue(3000L));
    }

    /**
     * Copies the current diagram's listeners into a fresh diagram, so the same signals and update
     * list stay attached.
     */
    BlockDiagram newDiagramWithSameListener() {
        BlockDiagram next = new BlockDiagram();
        diagram.SIGNAL_EVENT_LISTENERS.forEach(next::addSignalEventListener);
        return next;
    }

    @Test
    void dynamicBlocks() throws Exception {
        // A delay of 1000 ms shifts every time stamp by 1000 and leaves the values alone.
        assertArrayEquals(new long[]{1000, 2000, 3000, 4000}, feed(new DelayBlock(1000), "1").SIGNAL.getTime());
        diagram = newDiagramWithSameListener();
        // Saturation limits of 0 and 2 clip X to 1, 2, 2, 2.
        assertArrayEquals(new double[]{1, 2, 2, 2},
            values(feed(new DiscontinuityBlock(DiscontinuityBlock.Function.SATURATION, new double[]{0, 2}), "1")));
        diagram = newDiagramWithSameListener();
        // y[k] = 0.5 y[k-1] + 0.5 u[k]
        assertArrayEquals(new double[]{1, 1.5, 2.25, 3.125}, values(feed(new TransferFunctionBlock(), "1")));
        diagram = newDiagramWithSameListener();
        // step mode, switched on by the summing loop after it: the gain of 2 scales the input only
        int tf = add(new TransferFunctionBlock("2/(s + 1)"));
        int sum = add(new SumBlock());
        int memory = add(new MemoryBlock());
        int initial = add(new InitialConditionBlock(0));
        connect(add(new SignalBlock("X", "x")), tf, "1");
        // tf feeds the sum. The sum, memory and initial-condition blocks then lead back into the
        // sum's port 2, closing the loop after tf.
        connect(tf, sum, "1");
        connect(sum, memory, "1");
        connect(memory, initial, "1");
        connect(initial, sum, "2");
        run();
        // This is the same recurrence with the input doubled: 2, 0.5*2 + 0.5*4 = 3, 0.5*3 + 0.5*6
        // = 4.5, 0.5*4.5 + 0.5*8 = 6.25. The values are read from the placed block's output field.
        assertArrayEquals(new double[]{2, 3, 4.5, 6.25}, diagram.BLOCKS.get(tf).output, 1e-12);
        // typing s, 2, + and 1 after the numerator keeps the exponent
        TransferFunctionBlock placed = (TransferFunctionBlock) diagram.BLOCKS.get(tf);
        // lines is private, so it is read by reflection; element 0 is the numerator. Setting both
        // selection indices to 1 puts the caret after the numerator's first character.
        TransferFunctionBlock.Line numerator = ((TransferFunctionBlock.Line[]) field(placed, "lines"))[0];
        placed.editMode = true;
        numerator.selectIndices[0] = numerator.selectIndices[1] = 1;
        for (char ch : "s2+1".toCharArray()) {
            // Each character becomes a KEY_PRESSED event with the diagram as source and the
            // character's extended key code.
            placed.keyPressed(new KeyEvent(diagram, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(ch), ch));
        }
        // The expected text is the numerator 2s² + 1, with the squared exponent shown as a
        // superscript, over the unchanged denominator.
        assertEquals("2s\u00b2+1/(s + 1)", placed.getFunction());
        diagram = newDiagramWithSameListener();
        // An initial condition of 5 leaves X unchanged here.
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(feed(new InitialConditionBlock(5), "1")));
        diagram = newDiagramWithSameListener();
        assertArrayEquals(new double[]{0, 2, 3, 3}, values(feed(new MemoryBlock(0, false), "1", "2")));
        diagram = newDiagramWithSameListener();
        // proportional only: 2 (SP - MV)
        PidBlock pid = new PidBlock(PidBlock.Form.PARALLEL, "2", "0", "0", "");
        // 2(SP - MV) with SP = X and MV = Y: 2(1-0) = 2, 2(2-1) = 2, 2(3-1) = 4, 2(4-0) = 8.
        assertArrayEquals(new double[]{2, 2, 4, 8}, values(feed(pid, "SP", "MV")), 1e-12);
        diagram = newDiagramWithSameListener();
        // a filter keeps its cut-off frequencies when the editor adds (copies) it
        FilterBlock filter = new FilterBlock(3, DSP.FilterType.LOW_PASS, DSP.Window.Hamming);
        ((double[]) field(filter, "cutOffFreqs"))[0] = 0.4;
        int f = add(filter);
        assertEquals(0.4, ((double[]) field(diagram.BLOCKS.get(f), "cutOffFreqs"))[0]);
    }

    /**
     * Reads a field declared on the owner's own class, not an inherited one, with access checks
     * turned off.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void signalTools() throws Exception {
        // From X, a straight line, data reduction keeps only the end values 1 and 4.
        assertArrayEquals(new double[]{1, 4}, values(feed(new DataReductionBlock(), "1")));
        diagram = newDiagramWithSameListener();
        // Resampling every 500 ms over 0 to 3000 ms with linear interpolation puts 1.5 at 500 ms,
        // halfway between 1 and 2.
        Block.Data r = feed(new ResampleBlock(500, new long[]{0, 3000}, DSP.Interpolate.LINEAR, DSP.Extrapolate.NOT), "1");
        assertEquals(1.5, values(r)[1], 1e-12);
        diagram = newDiagramWithSameListener();
        int c2 = add(new ConstantBlock("2"));
        // 2 barA is 200 kPaA. A constant input gives a scalar output.
        int u = add(new UnitConversionBlock(Signal.Unit.barA, Signal.Unit.kPaA));
        connect(c2, u, "1");
        assertEquals(200, run().get(u).SCALAR, 1e-9);
        diagram = newDiagramWithSameListener();
        Block.Data m = feed(new MetaBlock("TAG", "named", Signal.Quantity.OTHER, Signal.Unit.none, true), "1");
        assertEquals("TAG", m.SIGNAL.getTag());
        assertEquals("named", m.SIGNAL.getName());
        diagram = newDiagramWithSameListener();
        Block.Data c = feed(new CorrelationBlock(), "1", "2");
        // Two four-sample signals give 2 * 4 - 1 = 7 lags.
        assertEquals(7, values(c).length);
        diagram = newDiagramWithSameListener();
        Block.Data a = feed(new AnnotationBlock(), "1");
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(a));
        diagram = newDiagramWithSameListener();
        // a sample-hold signal whose every step exceeds the threshold keeps all its values
        signals.get(0).setSampleHold(true);
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(feed(new DataReductionBlock(), "1")));
    }

    @Test
    void processAgainRunsAfterTheCancelledRun() throws Exception {
        // each run stays busy for 300 ms, even when cancelled; a second process() waits for it
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(1), ends = new CountDownLatch(2);
        diagram.addSignalEventListener(new SignalEvent.Listener() {
            public void busy() {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                started.countDown();
                // Spins for 300 ms inside busy, so the first run is still in progress when
                // process() is called again.
                for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end;) {
                    Thread.onSpinWait();
                }
            }
            public void fireIssue(Throwable issue) { }
            public File getDirectory() { return null; }
            public List<Signal> getSignals() { return signals; }
            public void message(String text) { }
            public void noIssues() { }
            public void ready() { running.decrementAndGet(); ends.countDown(); }
            public void setChanged(boolean changed) { }
            public void showWindow(boolean show) { }
            public void signalEdited(SignalEvent event) { }
            public void signalsUpdated(Collection<Signal> s) { }
        });
        diagram.process();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // This call comes once the first run has started. ends needs two ready calls, one from
        // each run, before the wait below succeeds.
        diagram.process();
        assertTrue(ends.await(10, TimeUnit.SECONDS));
        assertEquals(1, most.get());
    }

    @Test
    void sinks(@TempDir Path dir) throws Exception {
        int x = add(new SignalBlock("X", "x"));
        int probe = add(new ProbeBlock());
        int trends = add(new TrendsBlock());
        // The store block writes this file; only its size being non-zero is checked.
        File file = dir.resolve("out.asz").toFile();
        int store = add(new StoreBlock(file));
        int output = add(new OutputBlock());
        connect(x, probe, "1");
        connect(x, trends, "1");
        connect(x, store, "1");
        connect(x, output, "1");
        run();
        // The probe keeps its last input in its private data field.
        assertArrayEquals(new double[]{1, 2, 3, 4}, values((Block.Data) field(diagram.BLOCKS.get(probe), "data")));
        // The first collection passed to signalsUpdated must start with a signal holding X's
        // values.
        assertArrayEquals(new double[]{1, 2, 3, 4}, updates.get(0).iterator().next().getValues());
        assertTrue(Files.size(file.toPath()) > 0);
        // getOutput returns the data that reached the output block.
        assertArrayEquals(new double[]{1, 2, 3, 4}, values(diagram.getOutput()));
    }

    @Test
    void if97() throws Exception {
        // DEFAULT units: MPa, K, kJ/kg; a constant input gives a scalar result
        int p = add(new ConstantBlock("3"));
        int t = add(new ConstantBlock("300"));
        int h = add(new IF97Block(IF97.UnitSystem.DEFAULT, IF97Block.Function.h_pT));
        int ps = add(new IF97Block(IF97.UnitSystem.DEFAULT, IF97Block.Function.psat_T));
        connect(p, h, "p");
        connect(t, h, "T");
        connect(t, ps, "T");
        // ENGINEERING units: bar, °C
        int pe = add(new ConstantBlock("30"));
        int te = add(new ConstantBlock("26.85"));
        int he = add(new IF97Block(IF97.UnitSystem.ENGINEERING, IF97Block.Function.h_pT));
        connect(pe, he, "p");
        connect(te, he, "T");
        // out of range: 5000 K
        int tx = add(new ConstantBlock("5000"));
        int hx = add(new IF97Block(IF97.UnitSystem.DEFAULT, IF97Block.Function.h_pT));
        connect(p, hx, "p");
        connect(tx, hx, "T");
        Map<Integer, Block.Data> out = run();
        // h is in kJ/kg and psat in MPa, each compared within a tight tolerance.
        assertEquals(115.331273, out.get(h).SCALAR, 1e-6);
        assertEquals(0.353658941e-2, out.get(ps).SCALAR, 1e-11);
        assertEquals(115.331273, out.get(he).SCALAR, 1e-6);
        // 5000 K lies outside the range the function accepts, so the result is NaN rather than an
        // exception.
        assertTrue(Double.isNaN(out.get(hx).SCALAR));
    }
}

/*
 * Drives the diagram editor through its Swing parts. Each test starts with a BlockDiagram shown in
 * a visible BlockDiagramGUI, created on the event thread; edt routes every step that touches Swing
 * state onto that thread and waits for it. The tests cover the popup menu, undo and redo, copy and
 * paste through a Snapshot, subsystems with their own child diagram and editor window, and saving
 * and opening files. Each step checks that block parameters, waypoints and child diagrams survive.
 * Diagrams are evaluated with a ProcessTask run on the calling thread.
 */
package com.zenvitix.signal.blocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.TaskListener;
import com.zenvitix.signal.Licensed;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Block Diagram editor builds, edits, saves and opens diagrams.
 */
class BlockDiagramEditorTest {

    /**
     * Created in setUp and disposed in tearDown, so each test starts with a new window.
     */
    BlockDiagramGUI editor;

    /**
     * The diagram that the editor shows; tests change it both through the editor's menus and
     * through direct calls.
     */
    BlockDiagram diagram;

    @BeforeEach
    void setUp() throws Exception {
        Licensed.grant();
        // Swing components are built on the event dispatch thread, and invokeAndWait makes sure
        // both fields are set before the test body runs.
        SwingUtilities.invokeAndWait(() -> {
            diagram = new BlockDiagram();
            editor = new BlockDiagramGUI(diagram, null);
            editor.setVisible(true);
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> editor.dispose());
    }

    /**
     * Runs call on the event thread and blocks until it finishes. Any Exception from call is
     * caught there and rethrown unchanged on the test thread, instead of being wrapped by
     * invokeAndWait. The one-element arrays carry the result and the failure out of the lambda,
     * which can only capture effectively final locals. The cast to T is unchecked, so a wrong type
     * fails at the caller's assignment.
     */
    static <T> T edt(Callable<T> call) throws Exception {
        Object[] out = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = call.call();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return (T) out[0];
    }

    /**
     * Runs the diagram on the calling thread and returns one block's output; it is static so
     * BlockEditDialogTest can reuse it.
     */
    static Block.Data run(BlockDiagram diagram, int id) throws Exception {
        BlockDiagram.ProcessTask task = diagram.new ProcessTask();
        task.run();
        return task.get().get(id);
    }

    void save(File file) throws Exception {
        // store is private, so it is reached by reflection and called on the event thread with a
        // TaskListener that overrides nothing.
        Method store = BlockDiagramGUI.class.getDeclaredMethod("store", File.class, TaskListener.class);
        store.setAccessible(true);
        edt(() -> store.invoke(editor, file, new TaskListener() {
        }));
    }

    /**
     * The saturation limits sit in the block's private PAR array.
     */
    static double[] limits(Block discontinuity) throws Exception {
        return (double[]) BlockComputationTest.field(discontinuity, "PAR");
    }

    @Test
    void addBlockMenuUndoRedoCopyPaste() throws Exception {
        // right click on the empty diagram: Add Block > Constant
        String constant = new ConstantBlock().getToolTipText();
        edt(() -> {
            // A button 3 click at 100,80 opens the diagram popup, which is then the first element
            // of the selected menu path.
            diagram.mouseClicked(new MouseEvent(diagram, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 80, 1, false, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            JPopupMenu popup = (JPopupMenu) path[0];
            // Add Block is the popup's second component; the item whose text equals the constant
            // block's tool tip is clicked.
            JMenu add = (JMenu) popup.getComponent(1);
            assertEquals("Add Block", add.getText());
            for (int i = 0; i < add.getItemCount(); i++) {
                JMenuItem item = add.getItem(i);
                if (item != null && constant.equals(item.getText())) {
                    item.doClick();
                }
            }
            popup.setVisible(false);
            return null;
        });
        assertEquals(1, diagram.BLOCKS.size());
        Block block = diagram.BLOCKS.values().iterator().next();
        assertTrue(block instanceof ConstantBlock);
        // A block added from the popup is placed at the click point.
        assertEquals(new Point(100, 80), block.getLocation());

        // a discontinuity with its own limits, connected with a waypoint, plus a text area
        int d = edt(() -> diagram.addBlock(new DiscontinuityBlock(DiscontinuityBlock.Function.SATURATION, new double[]{-1, 2})));
        Block.Connection conn = new Block.Connection(block.ID, d, "1");
        edt(() -> {
            diagram.addConnection(conn);
            diagram.addWaypoint(conn, new Point(150, 150));
            diagram.addTextArea("note", new Point(300, 300));
            return null;
        });
        assertEquals(2, limits(diagram.BLOCKS.get(d))[1]);

        // Undo back to before the connection, then Redo as often; the limits survive
        int undone = edt(() -> {
            int n = 0;
            // Undoes until no connection remains, with at most five attempts; n counts the undos
            // so that the same number of redos can restore everything.
            while (!diagram.CONNS.isEmpty() && n++ < 5) {
                diagram.getUndoAction().actionPerformed(null);
            }
            return n;
        });
        assertTrue(diagram.CONNS.isEmpty());
        edt(() -> {
            // Redoes as many steps as were undone, bringing back the connection, its waypoint and
            // the text area.
            for (int i = 0; i < undone; i++) {
                diagram.getRedoAction().actionPerformed(null);
            }
            return null;
        });
        assertEquals(1, diagram.CONNS.size());
        assertEquals(1, diagram.CONNS.iterator().next().WAYPOINTS.size());
        assertEquals(1, diagram.TEXT_AREAS.size());
        assertArrayEquals(new double[]{-1, 2}, limits(diagram.BLOCKS.get(d)));

        // Copy and Paste the selection: the pasted discontinuity keeps its limits
        edt(() -> {
            diagram.selectAll(true);
            // The Snapshot is taken while everything is selected; the selection is then cleared
            // before paste places the copy at 400,100.
            BlockDiagramState.Snapshot snapshot = new BlockDiagramState.Snapshot(diagram, null, "Copying selected.");
            diagram.selectAll(false);
            return diagram.paste(snapshot, new Point(400, 100));
        });
        // Both blocks and their connection are duplicated: 2 blocks become 4, and 1 connection
        // becomes 2.
        assertEquals(4, diagram.BLOCKS.size());
        assertEquals(2, diagram.CONNS.size());
        for (Block pasted : diagram.BLOCKS.values()) {
            if (pasted instanceof DiscontinuityBlock && pasted.ID != d) {
                assertArrayEquals(new double[]{-1, 2}, limits(pasted));
            }
        }

        // Connections 1 to 0 and 0 to 47 share a hash code; the diagram keeps both.
        assertEquals(2, (int) edt(() -> {
            BlockDiagram other = new BlockDiagram();
            for (int id : new int[]{0, 1, 47}) {
                // copy(id) gives each block a chosen id, so the connections can run from 1 to 0
                // and from 0 to 47.
                other.addBlock(new DiscontinuityBlock(DiscontinuityBlock.Function.SATURATION, new double[]{-1, 2}).copy(id));
            }
            other.addConnection(new Block.Connection(1, 0, "1"));
            other.addConnection(new Block.Connection(0, 47, "1"));
            return other.CONNS.size();
        }));

        // With a full undo history, undoing to the oldest state and then adding a block leaves
        // that state one Undo away.
        int[] sizes = edt(() -> {
            BlockDiagram full = new BlockDiagram();
            // The 120 additions are meant to fill the undo history; undo then runs until it is
            // disabled, which leaves the oldest kept state.
            for (int i = 0; i < 120; i++) {
                full.addBlock(new ConstantBlock(Integer.toString(i)));
            }
            while (full.getUndoAction().isEnabled()) {
                full.getUndoAction().actionPerformed(null);
            }
            int oldest = full.BLOCKS.size();
            full.addBlock(new ConstantBlock("x"));
            // One undo after the new block must return to the oldest state's block count.
            full.getUndoAction().actionPerformed(null);
            return new int[]{oldest, full.BLOCKS.size()};
        });
        assertEquals(sizes[0], sizes[1]);
    }

    @Test
    void subsystemSaveOpenAndConvert(@TempDir Path dir) throws Exception {
        // a subsystem: input 1 -> gain k -> output, with parameter k = 2
        Subsystem sub = new Subsystem();
        // The subsystem's inner diagram is its private DIAGRAM field; the gain's text k is
        // resolved through the parameter k = 2 added here.
        BlockDiagram inner = (BlockDiagram) BlockComputationTest.field(sub, "DIAGRAM");
        inner.PARS.add(new BlockDiagram.Parameter("k", 2));
        int in = inner.addBlock(new InputBlock());
        int gain = inner.addBlock(new GainBlock("k"));
        int out = inner.addBlock(new OutputBlock());
        Block.Connection wired = new Block.Connection(in, gain, "1");
        inner.addConnection(wired);
        inner.addWaypoint(wired, new Point(150, 150));
        inner.addConnection(new Block.Connection(gain, out, "1"));
        // The second cut-off frequency is set to 0.3 before adding, to show that it survives add,
        // save and open.
        FilterBlock filter = new FilterBlock();
        ((double[]) BlockComputationTest.field(filter, "cutOffFreqs"))[1] = 0.3;
        int c = edt(() -> diagram.addBlock(new ConstantBlock("3")));
        int s = edt(() -> diagram.addBlock(sub));
        int f = edt(() -> diagram.addBlock(filter));
        edt(() -> {
            diagram.addConnection(new Block.Connection(c, s, "1"));
            return null;
        });
        // Constant 3 goes into the subsystem's input and is multiplied by k = 2, giving 6.
        assertEquals(6, run(diagram, s).SCALAR);

        // the child diagram opens in its own editor window
        Subsystem placed = (Subsystem) diagram.BLOCKS.get(s);
        // The child is read from the placed block, not from inner; the waypoint checks below show
        // these are separate diagrams.
        BlockDiagram child = (BlockDiagram) BlockComputationTest.field(placed, "DIAGRAM");
        edt(() -> {
            placed.open();
            return null;
        });
        // open gives the child diagram its own editor window, reachable through diagramGUI.
        assertNotNull(child.diagramGUI);
        assertTrue(child.diagramGUI.isVisible());

        // Shift+drag in the placed copy moves its waypoint; the original's stays where it was
        edt(() -> {
            child.selectAll(true);
            // Shift-press on the waypoint at 150,150 with everything selected, then a drag to
            // 170,160.
            child.mousePressed(new MouseEvent(child, MouseEvent.MOUSE_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, 150, 150, 1, false, MouseEvent.BUTTON1));
            child.mouseDragged(new MouseEvent(child, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.SHIFT_DOWN_MASK, 170, 160, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(170, child.CONNS.stream().flatMap(conn -> conn.WAYPOINTS.stream()).findFirst().get().x);
        // wired belongs to inner, whose waypoint must stay at 150.
        assertEquals(150, wired.WAYPOINTS.get(0).x);
        edt(() -> {
            // Closed here because tearDown only disposes the main editor.
            child.diagramGUI.dispose();
            return null;
        });

        // Copy and Paste keep the child diagram and its parameters
        BlockDiagram pasted = new BlockDiagram();
        edt(() -> {
            diagram.selectAll(true);
            // Everything is selected, so the constant, subsystem, filter and their connection are
            // pasted together; the pasted subsystem must still compute 6.
            return pasted.paste(new BlockDiagramState.Snapshot(diagram, null, "Copying selected."), new Point(50, 50));
        });
        for (Block block : pasted.BLOCKS.values()) {
            if (block instanceof Subsystem) {
                assertEquals(6, run(pasted, block.ID).SCALAR);
            }
        }

        // Save and Open
        File file = dir.resolve("d.bdz").toFile();
        // Saved through the editor's private store method, the same path its own save uses.
        save(file);
        BlockDiagram loaded = new BlockDiagram();
        // open returns null on success and a message otherwise.
        assertNull(loaded.open(file));
        assertEquals(3, loaded.BLOCKS.size());
        // Block ids survive the round trip, so s still names the subsystem.
        assertEquals(6, run(loaded, s).SCALAR);
        assertEquals(0.3, ((double[]) BlockComputationTest.field(loaded.BLOCKS.get(f), "cutOffFreqs"))[1]);

        // an older (22.05) file with zero-based ports is converted on load
        String old = Files.readString(file.toPath()).replace("version=\"22.11\"", "version=\"22.05\"")
            .replace("port=\"1\"", "port=\"0\"");
        Files.writeString(file.toPath(), old);
        assertNull(loaded.open(file));
        assertEquals(6, run(loaded, s).SCALAR);

        // an unknown version is reported, not thrown
        Files.writeString(file.toPath(), old.replace("version=\"22.05\"", "version=\"99.1\""));
        // The returned message names the unknown version.
        assertTrue(loaded.open(file).contains("99.1"));
    }
}

/*
 * Opens the Block Library window through its open action, next to a Block Diagram editor, and
 * finds it among the visible frames. It checks that the library's list holds one entry per element
 * of Block.BLOCKS. It then imitates a drag without a real mouse gesture: the Gain entry is
 * exported to a private clipboard and handed to the editor's import, with the diagram as the drop
 * target. That import must add exactly one GainBlock. Both windows are disposed at the end.
 */
package com.zenvitix.signal.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.signal.Licensed;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.datatransfer.Transferable;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

/**
 * The Block Library window lists every registered block, and a block dragged from it lands
 * in a Block Diagram editor.
 */
class BlockLibraryTest {

    @Test
    void libraryListsBlocksAndDragsIntoEditor() throws Exception {
        Licensed.grant();
        BlockDiagram diagram = new BlockDiagram();
        // A one-element array, so that the lambda run on the event thread can hand the editor back
        // to the test thread.
        BlockDiagramGUI[] editor = new BlockDiagramGUI[1];
        // invokeAndWait returns only when both windows exist, so the frame search below can find
        // the library.
        SwingUtilities.invokeAndWait(() -> {
            BlockLibraryGUI.getOpenAction().actionPerformed(null);
            editor[0] = new BlockDiagramGUI(diagram, null);
            editor[0].setVisible(true);
        });
        BlockLibraryGUI library = null;
        // If more than one library window is visible, the last one listed is taken.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof BlockLibraryGUI && frame.isVisible()) {
                library = (BlockLibraryGUI) frame;
            }
        }
        assertTrue(library != null);
        // LIST is a private field, read through the reflective helper of BlockComputationTest; the
        // cast is unchecked.
        JList<Block> list = (JList<Block>) BlockComputationTest.field(library, "LIST");
        assertEquals(Block.BLOCKS.length, list.getModel().getSize());

        // drag the Gain block: the library's transferable is dropped at the mouse over the diagram
        SwingUtilities.invokeAndWait(() -> editor[0].toFront());
        Robot robot = new Robot();
        robot.waitForIdle();
        Point at = diagram.getLocationOnScreen();
        // This point lies inside the diagram only if the diagram is at least 300 by 250 pixels.
        robot.mouseMove(at.x + 300, at.y + 250);
        robot.waitForIdle();
        boolean[] imported = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            // The entry is selected by its position in Block.BLOCKS, so this relies on the list
            // model keeping that order.
            list.setSelectedIndex(java.util.Arrays.asList(Block.BLOCKS).indexOf(findGain()));
            java.awt.datatransfer.Clipboard clipboard = new java.awt.datatransfer.Clipboard("drag");
            list.getTransferHandler().exportToClipboard(list, clipboard, TransferHandler.COPY);
            Transferable transferable = clipboard.getContents(null);
            // TransferSupport is built on the diagram, not on the editor, so the import sees the
            // diagram as the drop target.
            imported[0] = editor[0].getTransferHandler()
                .importData(new TransferHandler.TransferSupport(diagram, transferable));
        });
        assertTrue(imported[0]);
        assertEquals(1, diagram.BLOCKS.size());
        assertTrue(diagram.BLOCKS.values().iterator().next() instanceof GainBlock);
        // An effectively final copy, which the lambda below needs.
        BlockLibraryGUI shown = library;
        SwingUtilities.invokeAndWait(() -> {
            editor[0].dispose();
            shown.dispose();
        });
    }

    /**
     * Returns the first GainBlock in Block.BLOCKS; an AssertionError fails the test if the
     * registry has none.
     */
    static Block findGain() {
        for (Block block : Block.BLOCKS) {
            if (block instanceof GainBlock) {
                return block;
            }
        }
        throw new AssertionError();
    }
}

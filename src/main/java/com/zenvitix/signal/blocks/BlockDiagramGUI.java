/*
 * Hosts a block diagram in a Swing frame with menus, a tool bar, a trail of enclosing systems and
 * a scrolling, zoomable diagram view, and routes file, clipboard, drag-and-drop and simulation
 * commands to the diagram. Windows form a tree through PARENT: a subsystem window points at the
 * window it belongs to, and open, save, save-as, close and run requests from a subsystem window
 * are forwarded to, or carried out on, the top-level window found by walking that chain. Closing,
 * exiting and opening a recent file go through clear, which asks whether to store unsaved changes
 * and reports the outcome through a TaskListener. store writes the diagram as XML and then
 * refreshes the title, the trail and the recent-files list kept in the shared configuration.
 * Disposing a window also disposes its subsystem windows, and the process ends once no displayable
 * frame remains.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.math.Num;
import com.zenvitix.signal.Signal;
import com.zenvitix.signal.SignalEvent;
import com.zenvitix.signal.SignalMeta;
import com.zenvitix.signal.TrendGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The diagram reports to its window through SignalEvent.Listener: busy, ready and noIssues drive
 * the status panel, message and fireIssue write to the log, and setChanged updates the title of
 * this window and of its ancestors.
 */
public class BlockDiagramGUI extends JFrame
    implements SignalEvent.Listener {
    /**
     * Used as the title suffix, the title of the store-changes dialog, the name of the action from
     * getNewAction and the tool bar name.
     */
    public static final String APP_NAME = "Block Diagram";

    private static final Logger LOGGER = Logger.getLogger(BlockDiagramGUI.class.getName());

    private static final Path2D ARROW_PATH = new Path2D.Float();

    static {
        ARROW_PATH.moveTo(2, -1);
        ARROW_PATH.lineTo(30, -1);
        ARROW_PATH.lineTo(29, -3);
        ARROW_PATH.lineTo(49, 0);
        ARROW_PATH.lineTo(29, 3);
        ARROW_PATH.lineTo(30, 1);
        ARROW_PATH.lineTo(2, 1);
        ARROW_PATH.closePath();
    }

    /**
     * Hides and disposes one window together with every subsystem window below it, and exits the
     * process when no displayable frame is left. Runs as the completion step of clear, or is
     * invoked directly when a subtree must be removed.
     */
    private class DisposeTask extends TaskListener {
        /**
         * Root of the subtree to dispose.
         */
        private BlockDiagramGUI SYSTEM_GUI; // system to start with
        /**
         * Parent-to-children map built once, when the task is constructed, so later windows are
         * not included.
         */
        private Map<BlockDiagramGUI, Set<BlockDiagramGUI>> CHILDREN; // children per system

        private DisposeTask(BlockDiagramGUI systemGUI) {
            SYSTEM_GUI = systemGUI;
            CHILDREN = getChildren();
        }

        /**
         * Disposes the given window first and then recurses depth-first into each of its recorded
         * children, so a whole subtree is gone before the frame check runs.
         */
        private void disposeWithChildren(BlockDiagramGUI parent) {
            parent.setVisible(false);
            parent.dispose();

            // Only windows that had children when the task was built have an entry; leaf windows
            // skip the recursion.
            if (CHILDREN.containsKey(parent)) {
                Iterator<BlockDiagramGUI> it = CHILDREN.get(parent).iterator();
                while (it.hasNext()) {
                    BlockDiagramGUI child = it.next();
                    // Each child is removed from the snapshot before recursing, so a later pass
                    // over the same parent finds nothing left to dispose.
                    it.remove();
                    disposeWithChildren(child);
                }
            }

            // Any displayable frame of the application, including windows other than block
            // diagrams, keeps the process alive.
            for (Frame frame : Frame.getFrames()) {
                if (frame.isDisplayable()) {
                    return; // leave a frame open
                }
            }

            System.exit(0); // no frames left, exit
        }

        /**
         * Lets the task serve as the listener handed to clear: the subtree is disposed only once
         * the user has stored or discarded changes.
         */
        @Override
        public void taskCompleted() {
            disposeWithChildren(SYSTEM_GUI);
        }
    }

    /**
     * lastFile is the file last opened or stored, null for a diagram never saved; it drives the
     * title and the chooser preselection. openDir is filled lazily from the first signal
     * listener's directory and is reset to the parent folder of each file opened or stored.
     */
    private File lastFile, openDir;

    /**
     * Null for a top-level window. In a subsystem window it names the window this one belongs to,
     * and close, save-as and run are forwarded up this chain.
     */
    final BlockDiagramGUI PARENT;

    // components
    final StatusPanel STATUS_PANEL;

    /**
     * Row of buttons for the ancestor systems plus the editable name of this system; updateTrail
     * rebuilds it.
     */
    private final JToolBar TRAIL;
    /**
     * Package-visible so other classes in this package can reach the scroll pane of the diagram
     * view.
     */
    final JScrollPane DIAGRAM_SCROLL;

    // menus and actions
    private final BlockDiagram DIAGRAM;

    /**
     * Filled from the configuration by updateRecentFilesMenu and rebuilt after each successful
     * open or store.
     */
    private final JMenu RECENT_FILES_MENU;
    /**
     * Created once per window in the constructor; the menus and the tool bar share these
     * instances, so enabling or relabelling an action affects every place it appears.
     */
    private final AbstractStandardAction newAction, openAction, saveAction, saveAsAction, closeAction,
        discardAction, selectAllAction, selectNoneAction, snapToGridAction, parentAction, runAction,
        openDirAction, zoomInAction, zoomOutAction;
    /**
     * Undo and redo come from the diagram, which owns the history; copy and paste work through the
     * frame's transfer handler.
     */
    private final Action UNDO_ACTION, REDO_ACTION, COPY_ACTION, PASTE_ACTION;

    /**
     * Builds the actions, key bindings, transfer handler, trail, menus and tool bar for the given
     * diagram. A null parent makes a top-level window; a non-null parent makes a subsystem window
     * whose file commands act on the top-level window.
     */
    public BlockDiagramGUI(BlockDiagram diagram, BlockDiagramGUI parent) {
        super();

        // Construction stops with an exception when the license check fails, so no window is
        // created.
        if (!SignalMeta.checkLicense()) {
            throw new IllegalStateException("License not valid, quitting.");
        }

        LOGGER.fine("EDT: " + SwingUtilities.isEventDispatchThread());

        this.DIAGRAM = diagram; // block diagram
        // Back-reference that lets the diagram reach the window that shows it.
        this.DIAGRAM.diagramGUI = this;
        this.DIAGRAM.setFocusable(true);

        this.PARENT = parent; // parent block diagram

        lastFile = null; // last stored file

        // actions
        newAction = new AbstractStandardAction(AbstractStandardAction.Type.NEW) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                BlockDiagram system = new BlockDiagram();
                // The new diagram gets this diagram's signal listeners and opens as a top-level
                // window.
                for (SignalEvent.Listener listener : DIAGRAM.SIGNAL_EVENT_LISTENERS) {
                    system.addSignalEventListener(listener);
                }
                new BlockDiagramGUI(system, null).setVisible(true);
            }
        };

        newAction.putValue(Action.SHORT_DESCRIPTION, "Creates a new block diagram");

        openAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // The file is opened in the top-level window, which is shown and focused first, so
                // the chosen file replaces the whole diagram tree, not just this subsystem.
                getMain(true).open();
            }
        };

        openAction.putValue(Action.SHORT_DESCRIPTION, "Opens a block diagram file");

        closeAction = new AbstractStandardAction(AbstractStandardAction.Type.CLOSE) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // A subsystem window hands the request to its parent, which repeats this until the
                // top-level window handles it.
                if (PARENT != null) {
                    PARENT.closeAction.actionPerformed(event);
                    return;
                }
                // When the diagram has unsaved changes, clear asks whether to store them; the
                // reset runs only once that completes, and nothing happens if the user cancels.
                if (DIAGRAM.isChanged) {
                    clear(new TaskListener() {
                        @Override
                        public void taskCompleted() {
                            DIAGRAM.clear();

                            lastFile = null;
                            setTitle(APP_NAME);
                        }
                    });
                } else {
                    // With no unsaved changes the diagram is reset at once, with no prompt.
                    DIAGRAM.clear();

                    lastFile = null;
                    setTitle(APP_NAME);
                }
            }
        };

        closeAction.putValue(Action.SHORT_DESCRIPTION, "Closes current block diagram");

        saveAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Always stores the top-level diagram. When that window has no file yet,
                // store(File, TaskListener) falls back to the file chooser.
                BlockDiagramGUI main = getMain(false);
                main.store(main.lastFile, new TaskListener() {
                    @Override
                    public void taskCompleted() {
                        updateTitle();
                    }
                });
            }
        };

        saveAction.putValue(Action.SHORT_DESCRIPTION, "Stores this block diagram");

        saveAsAction = new AbstractStandardAction(AbstractStandardAction.Type.SAVE_AS) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Forwarded up to the top-level window, as with close.
                if (PARENT != null) {
                    PARENT.saveAsAction.actionPerformed(event);
                    return;
                }
                // Always opens the file chooser even when a file is already known; the listener
                // does nothing on completion or abort.
                store(new TaskListener() {
                });
            }
        };

        saveAsAction.putValue(Action.SHORT_DESCRIPTION, "Stores this block diagram as...");

        discardAction = new AbstractStandardAction(AbstractStandardAction.Type.DISCARD) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Removes the selected blocks from the diagram.
                DIAGRAM.removeSelected();
            }
        };

        discardAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        discardAction.putValue(Action.NAME, "Delete Selected");
        discardAction.putValue(Action.SHORT_DESCRIPTION, "Deletes all selected blocks");

        parentAction = new AbstractStandardAction(AbstractStandardAction.Type.PAGE_UP) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Asks the diagram to bring its parent window forward.
                DIAGRAM.showParentGUI();
            }
        };

        parentAction.putValue(Action.NAME, "Go To Parent");
        parentAction.putValue(Action.SHORT_DESCRIPTION, "Goes to parent system");
        // Only subsystem windows have a parent to go to.
        parentAction.setEnabled(PARENT != null);

        selectAllAction = new AbstractStandardAction("Select All", KeyEvent.VK_UNDEFINED,
            KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK),
            "Selects all blocks") {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // The flag passed selects (true) or deselects (false) all blocks.
                DIAGRAM.selectAll(true);
            }
        };

        selectAllAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);

        selectNoneAction = new AbstractStandardAction("Select None", KeyEvent.VK_UNDEFINED,
            KeyStroke.getKeyStroke(KeyEvent.VK_A,
                InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK),
            "Selects no blocks") {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                DIAGRAM.selectAll(false);
            }
        };

        selectNoneAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);

        snapToGridAction = new AbstractStandardAction("Snap To Grid", KeyEvent.VK_G,
            KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK),
            "Moves all blocks and text areas to align with the horizontal grid") {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Moves the blocks and text areas onto the grid.
                DIAGRAM.snapToGrid();
            }
        };

        runAction = new AbstractStandardAction(AbstractStandardAction.Type.PLAY) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Simulation always starts from the top-level diagram, even when triggered from a
                // subsystem window.
                if (PARENT != null) {
                    PARENT.runAction.actionPerformed(event);
                    return;
                }
                DIAGRAM.process();
            }
        };

        runAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        runAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        runAction.putValue(Action.NAME, "Simulate");
        runAction.putValue(Action.SHORT_DESCRIPTION, "Simulates this block diagram");

        openDirAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                try {
                    // Only the first listener is asked for a directory; with no listeners openDir
                    // stays null and nothing is opened.
                    if (openDir == null) {
                        for (SignalEvent.Listener listener : DIAGRAM.SIGNAL_EVENT_LISTENERS) {
                            openDir = listener.getDirectory();
                            break;
                        }
                    }
                    if (openDir != null) {
                        FileIO.openNative(openDir);
                    }
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                }
            }
        };

        openDirAction.putValue(Action.ACCELERATOR_KEY, null);
        openDirAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
        openDirAction.putValue(Action.NAME, "Open Directory");

        zoomInAction = new AbstractStandardAction(AbstractStandardAction.Type.ZOOM_IN) {
            @Override
            public void actionPerformed(ActionEvent event) {
            }
        };

        zoomOutAction = new AbstractStandardAction(AbstractStandardAction.Type.ZOOM_OUT) {
            @Override
            public void actionPerformed(ActionEvent event) {
            }
        };

        // Taken from the diagram so that key bindings, the Edit menu and the tool bar all share
        // the diagram's undo history.
        UNDO_ACTION = DIAGRAM.getUndoAction();
        REDO_ACTION = DIAGRAM.getRedoAction();

        // The system clipboard is captured once and used by both copy and paste.
        final Clipboard clipboard = super.getToolkit().getSystemClipboard();
        COPY_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.COPY) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // Goes through the frame's transfer handler, whose exportToClipboard writes a
                // snapshot of the selection.
                getTransferHandler().exportToClipboard(DIAGRAM, clipboard, TransferHandler.COPY);
            }
        };

        COPY_ACTION.putValue(Action.SHORT_DESCRIPTION, "Copy selected blocks.");

        PASTE_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.PASTE) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                // The contents are wrapped in a non-drop TransferSupport, so importData pastes at
                // the current mouse position and rejects the paste when the pointer is outside the
                // diagram.
                getTransferHandler().importData(new TransferHandler.TransferSupport(DIAGRAM,
                    clipboard.getContents(BlockDiagramGUI.this)));
            }
        };

        // No tooltip until the first copy; exportToClipboard then enables the action and describes
        // what it will paste.
        PASTE_ACTION.putValue(Action.SHORT_DESCRIPTION, null);

        // Neither action is put into a menu; they are reached through Page Up and Page Down, bound
        // in the loop below.
        Action showParentAction = new AbstractAction("Show Parent") {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                DIAGRAM.showParentGUI();
            }

        }, showSubAction = new AbstractAction("Show Subsystem") {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.fine(event.toString());
                for (Block block : DIAGRAM.BLOCKS.values()) {
                    // Every selected subsystem block opens its own window; other selected blocks
                    // are ignored.
                    if (block.isSelected() && (block instanceof Subsystem)) {
                        ((Subsystem) block).open();
                    }
                }
            }
        };

        showParentAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        showSubAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));

        // Each action is bound on the diagram to its accelerator under both the focused-window and
        // ancestor-of-focused conditions, so the keys work wherever focus is inside the window.
        // The input map stores the action's NAME and the action map uses the same NAME as key,
        // which is what links the two.
        ActionMap actionMap = DIAGRAM.getActionMap();
        for (Action action : new Action[]{ showParentAction, showSubAction, COPY_ACTION, PASTE_ACTION,
            UNDO_ACTION, REDO_ACTION }) {
            for (int condition : new int[]{ JComponent.WHEN_IN_FOCUSED_WINDOW,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT }) {
                InputMap inputMap = DIAGRAM
                    .getInputMap(condition);
                inputMap.put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action.getValue(Action.NAME));
            }
            actionMap.put((String) action.getValue(Action.NAME), action);
        }

        // components
        STATUS_PANEL = new StatusPanel();

        // The menu's own action does nothing; the items that updateRecentFilesMenu adds carry the
        // behaviour.
        RECENT_FILES_MENU = new JMenu(new AbstractStandardAction(AbstractStandardAction.Type.RECENT) {
            @Override
            public void actionPerformed(ActionEvent event) {
            }
        });

        // diagram
        DIAGRAM_SCROLL = Skin.makeScrollPane(this.DIAGRAM);
        // Ctrl plus wheel zooms around the pointer; a plain wheel scrolls.
        DIAGRAM.addMouseWheelListener(event -> {
            if (event.isControlDown()) {
                // The formula maps a rotation of -1 to zoomFactor and +1 to 1 / zoomFactor, with
                // fractional rotations in between. With zoomFactor 1.25, one notch towards the
                // user (-1) gives (1.25 - 0.8) / 2 * 2 + 0.8 = 1.25, one notch away (+1) gives
                // 0.8, and 0 gives 1.025.
                double factor = (DIAGRAM.zoomFactor - 1.0 / DIAGRAM.zoomFactor) / 2.0
                    * (1.0 - event.getPreciseWheelRotation()) + 1.0 / DIAGRAM.zoomFactor;
                zoom(factor, event.getPoint());
            } else {
                // A listener on the diagram keeps Swing from passing wheel events on to the scroll
                // pane, so without this forwarding plain scrolling would stop working.
                for (MouseWheelListener scrollListener : DIAGRAM_SCROLL.getMouseWheelListeners()) {
                    scrollListener.mouseWheelMoved(event);
                }
            }
        });

        // only the diagram's first (motion) listener is forwarded to the scroll pane
        MouseListener[] mouseListeners = DIAGRAM.getMouseListeners();
        if (mouseListeners.length > 0) {
            DIAGRAM_SCROLL.addMouseListener(mouseListeners[0]);
        }
        MouseMotionListener[] mouseMotionListeners = DIAGRAM.getMouseMotionListeners();
        if (mouseMotionListeners.length > 0) {
            DIAGRAM_SCROLL.addMouseMotionListener(mouseMotionListeners[0]);
        }

        // One arrow click scrolls 10 pixels in either direction.
        DIAGRAM_SCROLL.getHorizontalScrollBar().setUnitIncrement(10);
        DIAGRAM_SCROLL.getVerticalScrollBar().setUnitIncrement(10);

        // Lets dragging past the edge of the view scroll it.
        DIAGRAM_SCROLL.setAutoscrolls(true);

        // handler
        super.setTransferHandler(new TransferHandler() {
            // Accepts only the five flavors listed below. A drop must offer copy among its source
            // actions and is then forced to copy, and in every case the mouse must be over the
            // diagram.
            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                LOGGER.finest("Checking importability.");

                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    && !support.isDataFlavorSupported(DataFlavor.stringFlavor)
                    && !support.isDataFlavorSupported(Block.DATA_FLAVOUR)
                    && !support.isDataFlavorSupported(BlockDiagramState.Snapshot.DATA_FLAVOUR)
                    && !support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                    return false;
                }

                if (support.isDrop()) {
                    if ((support.getSourceDropActions() & DnDConstants.ACTION_COPY) != DnDConstants.ACTION_COPY) {
                        return false;
                    }
                    support.setDropAction(DnDConstants.ACTION_COPY);
                }

                // Returns false while the pointer is outside the diagram, which also rules out
                // keyboard pastes made with the pointer elsewhere.
                return DIAGRAM.getMousePosition() != null;
            }

            // Only COPY does anything: it captures the selection as a snapshot and places it on
            // the clipboard; any other action is ignored.
            @Override
            public void exportToClipboard(JComponent comp, Clipboard clipboard, int action) throws IllegalStateException {
                LOGGER.fine("Exporting snapshot to clipboard.");
                switch (action) {
                    case COPY:
                        final BlockDiagramState.Snapshot snapshot;
                        try {
                            // A failure while building the snapshot is logged and leaves the
                            // clipboard and the paste action untouched.
                            snapshot = new BlockDiagramState.Snapshot(DIAGRAM, null, "Copying selected.");
                        } catch (IOException | NullPointerException ex) {
                            LOGGER.log(Level.SEVERE, "Failure creating copy.", ex);
                            return;
                        }

                        // An empty selection leaves the previous clipboard contents in place.
                        if (snapshot.isEmpty()) {
                            return;
                        }

                        // The tooltip counts the copied blocks; a snapshot of 3 gives "Paste 3
                        // blocks from the clipboard here.", a snapshot of 1 gives "Paste 1 block
                        // from the clipboard here."
                        PASTE_ACTION.setEnabled(true);
                        PASTE_ACTION.putValue(Action.SHORT_DESCRIPTION, String.format("Paste %d block%s from the clipboard here.",
                            snapshot.getSize(), (snapshot.getSize() > 1 ? "s" : "" )));
                        // Offers the snapshot under its own flavor only; no clipboard owner is
                        // registered, so nothing is told when the contents are replaced.
                        clipboard.setContents(new Transferable() {
                            @Override
                            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                                // The same snapshot object is returned whatever flavor is asked
                                // for; the flavor check is left to isDataFlavorSupported.
                                return snapshot;
                            }

                            @Override
                            public DataFlavor[] getTransferDataFlavors() {
                                return new DataFlavor[]{ BlockDiagramState.Snapshot.DATA_FLAVOUR };
                            }

                            @Override
                            public boolean isDataFlavorSupported(DataFlavor flavor) {
                                for (DataFlavor dataFlavor : getTransferDataFlavors()) {
                                    if (dataFlavor.equals(flavor)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }, null);

                        break;
                }
            }

            // Tries flavors in order: snapshot, blocks, file list, string, signals. Snapshots and
            // file names are handled and returned inside their branch; blocks and signals fall
            // through to the shared placement code below.
            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                LOGGER.fine("Importing data.");

                if (!canImport(support)) {
                    return false;
                }

                Point location;
                // A drop uses the drop point; a paste uses the current mouse position on the
                // diagram and fails when there is none.
                if (support.isDrop()) {
                    location = support.getDropLocation().getDropPoint();
                    LOGGER.finer(String.format("Drop position: (" + location.x + ", " + location.y + ")"));
                } else {
                    location = DIAGRAM.getMousePosition();
                    if (location == null) {
                        return false;
                    }
                    LOGGER.finer(String.format("Mouse position: (" + location.x + ", " + location.y + ")"));
                }

                Transferable transferable = support.getTransferable();
                Collection<Block> blocks = new ArrayList<>();

                // Snapshot pastes are placed entirely by the diagram and skip the offset
                // correction and connection copying below.
                if (support.isDataFlavorSupported(BlockDiagramState.Snapshot.DATA_FLAVOUR)) {
                    LOGGER.finer("Snapshot copy-paste action");
                    try {
                        BlockDiagramState.Snapshot snapshot = (BlockDiagramState.Snapshot) transferable.getTransferData(BlockDiagramState.Snapshot.DATA_FLAVOUR);
                        return DIAGRAM.paste(snapshot, location);
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                        return false;
                    }
                } else if (support.isDataFlavorSupported(Block.DATA_FLAVOUR)) {
                    // The dragged blocks are copied below; connections are copied from their
                    // source diagram where both ends were dragged.
                    LOGGER.finer("Block copy-paste action");
                    try {
                        blocks = (List<Block>) transferable.getTransferData(Block.DATA_FLAVOUR);
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                        return false;
                    }
                } else if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // A failed transfer leaves the list empty, so the branch returns false.
                    LOGGER.finer("Opening file list.");
                    List<File> files = new ArrayList<>();
                    try {
                        files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                    }
                    // Only the first file accepted by the block diagram filter is opened; the rest
                    // are ignored.
                    for (File file : files) {
                        if (FileIO.Type.BDZ.FILE_FILTER.accept(file)) {
                            open(file);
                            return true;
                        }
                    }
                    return false;
                } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    LOGGER.finer("Opening BDZ.");
                    String filenames = "";
                    try {
                        filenames = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                    }
                    // The text is read as one path per line, and again only the first accepted
                    // file is opened.
                    for (String filename : filenames.split("\n")) {
                        File file = new File(filename);
                        if (FileIO.Type.BDZ.FILE_FILTER.accept(file)) {
                            open(file);
                            return true;
                        }
                    }
                    return false;
                } else if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
                    // Each dropped signal becomes a signal block; the blocks form one column at x
                    // 0.
                    LOGGER.finer("Adding input signals");
                    int y = 0;
                    try {
                        for (Signal signal : (List<Signal>) transferable.getTransferData(Signal.DATA_FLAVOUR)) {
                            SignalBlock signalBlock = new SignalBlock(signal.getTag(), signal.getName());
                            signalBlock.setLocation(new Point(0, y));
                            blocks.add(signalBlock);
                            // The next block starts 20 pixels below the previous one; with icons
                            // 40 pixels high the blocks sit at y 0, 60 and 120.
                            y += signalBlock.getIconHeight() + 20;
                        }
                    } catch (UnsupportedFlavorException | IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                        return false;
                    }
                }

                // Subtracts the offset of the diagram and of each enclosing container below the
                // frame, moving the point into the frame coordinates used for placement.
                for (Container parent = DIAGRAM; parent != null && !(parent instanceof BlockDiagramGUI); parent = parent.getParent()) {
                    location.x -= parent.getX();
                    location.y -= parent.getY();
                }

                // A point left or above the origin after the correction places nothing and returns
                // false.
                if ((location.x >= 0) && (location.y >= 0)) {
                    LOGGER.finest("Dropping on drop location.");
                    Map<Integer, Integer> idMap = new HashMap<>();
                    BlockDiagram diagram = null;
                    // Each block keeps its position relative to the group, shifted by the drop
                    // point; a block at (10, 20) dropped at (100, 50) lands at (110, 70).
                    for (Block block : blocks) {
                        if (diagram == null) {
                            // The source diagram is taken from the first block and is used to find
                            // the connections to copy.
                            diagram = block.getParent();
                        }
                        Point point = block.getLocation();
                        point.translate(location.x, location.y);
                        switch (block.getElementName()) {
                            // Text areas are recreated from their text and get no entry in the ID
                            // map, so no connection is copied to them.
                            case "text-area":
                                DIAGRAM.addTextArea(block.toString(), point);
                                break;
                            default:
                                // The copy is made with -1 as its ID, and the ID that addBlock
                                // returns is recorded against the original ID.
                                Block copy = block.copy(-1);
                                copy.setLocation(point);
                                idMap.put(block.ID, DIAGRAM.addBlock(copy));
                        }
                    }

                    // Only connections whose source and target were both copied are recreated,
                    // with both ends remapped to the new IDs and the same port.
                    if (diagram != null) {
                        Set<Block.Connection> conns = new HashSet<>();
                        for (Block.Connection conn : diagram.CONNS) {
                            if (idMap.containsKey(conn.getSource()) && idMap.containsKey(conn.getTarget())) {
                                final Block.Connection connection = new Block.Connection(idMap.get(conn
                                    .getSource()), idMap.get(conn.getTarget()), conn.getPortID());
                                conns.add(connection);
                            }
                        }
                        for (Block.Connection conn : conns) {
                            DIAGRAM.addConnection(conn);
                        }
                    }

                    // The diagram is processed after every placement, even when nothing was added.
                    DIAGRAM.process();

                    // Reports success only when at least one block or text area was dropped.
                    return !blocks.isEmpty();
                }

                return false;
            }
        });

        TRAIL = new JToolBar("Block Diagram Trail");
        TRAIL.setBackground(Skin.transparent);
        TRAIL.setFloatable(false);
        TRAIL.setLayout(new BoxLayout(TRAIL, BoxLayout.LINE_AXIS));
        TRAIL.setOpaque(false);
        // Filled before the layout is built so the trail shows the ancestors and name from the
        // start.
        updateTrail();

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);
        mainPanel.add(TRAIL, BorderLayout.PAGE_START);
        mainPanel.add(DIAGRAM_SCROLL, BorderLayout.CENTER);

        super.setContentPane(Skin.makePanel(mainPanel));

        // Added after the content pane is replaced, so the tool bar is placed in the new pane.
        super.add(makeToolBar(), BorderLayout.PAGE_START);

        // Closing the window runs exit, which may prompt to store changes and disposes the
        // subsystem windows.
        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                exit();
            }
        });

        // Keeps Swing from disposing the frame on its own; disposal is left to exit and
        // DisposeTask.
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        super.setJMenuBar(makeMenuBar());
        super.setTitle(APP_NAME);

        // Packing first sizes the frame from its contents before the platform picks a location.
        super.pack();
        super.setLocationByPlatform(true);

        // Focus on the diagram makes its key bindings and the Delete shortcut work right away.
        DIAGRAM.requestFocusInWindow();
    }

    /**
     * Adds the file to the recent-files element of the shared configuration, creating that element
     * if it does not exist, then rebuilds the menu and stores the configuration. Any failure along
     * the way is logged and the rest is skipped.
     */
    private void addRecentFile(File file) {
        try {
            Document doc = SignalMeta.getConfig(BlockDiagramGUI.class);
            Element config = doc.getDocumentElement(),
                recentFilesElement = null;
            NodeList recentFilesElements = config.getElementsByTagNameNS("http://www.engineering.example/ns/2009/EngLib",
                "recent-files");
            if (recentFilesElements.getLength() > 0) {
                // The first element node found is used; the loop stops once it is taken.
                for (int i = 0; i < recentFilesElements.getLength(); i++) {
                    Node node = recentFilesElements.item(i);
                    switch (node.getNodeType()) {
                        case Node.ELEMENT_NODE:
                            recentFilesElement = (Element) node;
                            break;
                        default:
                            continue;
                    }
                    break;
                }
            } else {
                // Created on first use and attached to the root of the configuration.
                recentFilesElement = doc.createElementNS("http://www.engineering.example/ns/2009/EngLib", "recent-files");
                config.appendChild(recentFilesElement);
            }
            FileIO.addRecentFile(recentFilesElement, file);
            updateRecentFilesMenu();
            SignalMeta.storeConfig(BlockDiagramGUI.class);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }
    }

    public void addSignalEventListener(SignalEvent.Listener listener) {
        this.DIAGRAM.addSignalEventListener(listener);
    }

    /**
     * Shows the status panel as running until ready or noIssues is called.
     */
    @Override
    public void busy() {
        STATUS_PANEL.setIndeterminate(true);
    }

    /**
     * Clears the diagram and status, updates the title and then completes the listener, asking
     * first whether to store changes. A diagram with no blocks and no text areas, or with no
     * changes, is not cleared here: the listener completes at once. Cancel reports
     * taskAborted("Cancelled"), and a cancelled or failed store passes its reason on.
     */
    private void clear(final TaskListener listener) {
        // Runs only after the user has answered No, or after a successful store, and ends by
        // completing the caller's listener.
        Runnable clear = () -> {
            DIAGRAM.clear();
            STATUS_PANEL.clear();
            updateTitle();
            listener.taskCompleted();
        };

        // With nothing worth storing, the caller continues at once and no dialog is shown.
        if ((DIAGRAM.BLOCKS.isEmpty() && DIAGRAM.TEXT_AREAS.isEmpty()) || !DIAGRAM.isChanged) {
            listener.taskCompleted();
            return;
        }

        // The prompt is a separate frame with a minimum size of 300 by 100 pixels.
        final JFrame dialog = new JFrame(APP_NAME);
        dialog.setIconImages(Skin.iconImages());
        dialog.setMinimumSize(new Dimension(300, 100));

        JButton okButton = new JButton("OK");
        okButton.requestFocusInWindow();
        okButton.setDefaultCapable(true);
        okButton.setMnemonic(KeyEvent.VK_O);
        // OK disposes the prompt and then stores; clearing follows only on success, so a cancelled
        // file chooser or a failed write aborts the caller's task.
        okButton.addActionListener(event -> {
            ((JFrame) okButton.getTopLevelAncestor()).dispose();
            store(new TaskListener() {
                @Override
                public void taskAborted(String reason) {
                    listener.taskAborted(reason);
                }

                @Override
                public void taskCompleted() {
                    // Deferred to the event queue, so the clearing runs after the current event
                    // has finished.
                    SwingUtilities.invokeLater(clear);
                }
            });
        });
        JButton noButton = new JButton("No");
        noButton.setMnemonic(KeyEvent.VK_N);
        // No discards the changes by clearing without storing.
        noButton.addActionListener(event -> {
            ((JFrame) noButton.getTopLevelAncestor()).dispose();
            SwingUtilities.invokeLater(clear);
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        // Cancel leaves the diagram as it is and tells the caller the task was aborted.
        cancelButton.addActionListener(event -> {
            dialog.dispose();
            listener.taskAborted("Cancelled");
        });

        // The message names the current file when there is one.
        Skin.showOptionDialog(dialog, String.format("Store changes?\n%s", lastFile == null ? "" : lastFile.getName()),
            new JButton[]{ okButton, noButton, cancelButton }, null, BlockDiagramGUI.this);
    }

    /**
     * A top-level window first offers to store changes and then disposes its tree, which may end
     * the process. A subsystem window shows its parent and disposes itself and its children
     * without a prompt, because the changes belong to the top-level diagram.
     */
    private void exit() {
        DisposeTask disposeTask = new DisposeTask(this);
        if (PARENT == null) {
            clear(disposeTask);
        } else {
            PARENT.setVisible(true);
            disposeTask.taskCompleted();
        }
    }

    @Override
    public void fireIssue(Throwable issue) {
        LOGGER.log(Level.SEVERE, issue.getLocalizedMessage(), issue);
    }

    /**
     * gets list of ancestry
     *
     * @return list of ancestry, empty if top-level diagram
     */
    Collection<BlockDiagramGUI> getAncestry() {
        // Walks up from the parent and prepends each ancestor, so the root comes first; for a
        // window C under B under A the result is [A, B].
        final Deque<BlockDiagramGUI> out = new ArrayDeque<>();
        BlockDiagramGUI parent = PARENT;
        while (parent != null) {
            out.addFirst(parent);
            parent = parent.PARENT;
        }
        return out;
    }

    /**
     * Builds a map from each block diagram window to its direct subsystem windows, taken from
     * every window the application knows about. Windows with no parent only appear as keys, and
     * leaf windows have no entry.
     */
    private static Map<BlockDiagramGUI, Set<BlockDiagramGUI>> getChildren() {
        Map<BlockDiagramGUI, Set<BlockDiagramGUI>> out = new HashMap<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof BlockDiagramGUI) {
                BlockDiagramGUI systemGUI = (BlockDiagramGUI) window;
                if (systemGUI.PARENT != null) {
                    if (!out.containsKey(systemGUI.PARENT)) {
                        out.put(systemGUI.PARENT, new HashSet<>());
                    }
                    out.get(systemGUI.PARENT).add(systemGUI);
                }
            }
        }

        return out;
    }

    @Override
    public File getDirectory() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * gets main system GUI
     *
     * @param focus determines whether main system window gets focus
     * @return main system GUI
     */
    BlockDiagramGUI getMain(boolean focus) {
        // Follows PARENT to the top-level window; a top-level window returns itself.
        BlockDiagramGUI out = this;
        while (out.PARENT != null) {
            out = out.PARENT;
        }
        // With focus requested the top-level window is also shown and asked for focus.
        if (focus) {
            out.setVisible(focus);
            out.requestFocusInWindow();
        }
        return out;
    }

    /**
     * Returns an action that opens an empty top-level block diagram window, registering each of
     * the given listeners on its diagram; a null collection adds none. The action carries the F8
     * accelerator and the application name.
     */
    public static AbstractStandardAction getNewAction(final Collection<SignalEvent.Listener> listeners) {
        AbstractStandardAction out = new AbstractStandardAction(AbstractStandardAction.Type.SYSTEM) {
            @Override
            public void actionPerformed(ActionEvent event) {
                Runnable instantiate = () -> {
                    final BlockDiagramGUI diagramGUI = new BlockDiagramGUI(new BlockDiagram(), null);
                    if (listeners != null) {
                        listeners.forEach(listener -> {
                            diagramGUI.DIAGRAM.addSignalEventListener(listener);
                        });
                    }
                    diagramGUI.setVisible(true);
                };

                // Windows are created on the event dispatch thread: directly when already there,
                // otherwise queued.
                if (SwingUtilities.isEventDispatchThread()) {
                    instantiate.run();
                } else {
                    SwingUtilities.invokeLater(instantiate);
                }
            }
        };
        out.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        out.putValue(Action.LARGE_ICON_KEY, null);
        out.putValue(Action.MNEMONIC_KEY, null);
        out.putValue(Action.NAME, APP_NAME);
        out.putValue(Action.SHORT_DESCRIPTION, "Opens new " + APP_NAME + " window");
        out.putValue(Action.SMALL_ICON, null);

        // Icons are set only when a 30 by 30 image exists for the type, with a 20 by 20 image as
        // the small icon; otherwise both icon entries stay null.
        Image image = AbstractStandardAction.getImage(AbstractStandardAction.Type.SYSTEM,
            new Dimension(30, 30));
        if (image != null) {
            out.putValue(Action.LARGE_ICON_KEY, new ImageIcon(image));
            image = AbstractStandardAction.getImage(AbstractStandardAction.Type.SYSTEM,
                new Dimension(20, 20));
            out.putValue(Action.SMALL_ICON, new ImageIcon(image));
        }

        return out;
    }

    Action getPasteAction() {
        return PASTE_ACTION;
    }

    @Override
    public List<Signal> getSignals() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the File, Edit, View, Tools and Help menus from the shared actions, so menu items and
     * tool bar buttons stay in step.
     */
    private JMenuBar makeMenuBar() {
        JMenuBar out = new JMenuBar();
        JMenu menu;

        menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        out.add(menu);

        menu.add(newAction);
        menu.add(openAction);

        // Filled before the menu is added, so it holds the stored recent files from the start.
        updateRecentFilesMenu();
        menu.add(RECENT_FILES_MENU);

        menu.add(closeAction);
        menu.addSeparator();
        menu.add(saveAction);
        menu.add(saveAsAction);
        menu.addSeparator();
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.PRINT) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.finest(event.toString());
                FileIO.print(DIAGRAM);
            }
        });
        menu.addSeparator();
        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXIT) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.finest(event.toString());
                exit();
            }
        });

        menu = new JMenu("Edit");
        menu.setMnemonic(KeyEvent.VK_E);
        out.add(menu);

        menu.add(DIAGRAM.getUndoMenu());
        menu.add(DIAGRAM.getRedoMenu());
        menu.addSeparator();

        menu.add(COPY_ACTION);
        menu.add(PASTE_ACTION);
        menu.add(snapToGridAction);
        menu.add(discardAction);
        menu.addSeparator();
        menu.add(TrendGUI.OPTIONS_ACTION);

        menu = new JMenu("View");
        menu.setMnemonic(KeyEvent.VK_V);
        out.add(menu);

        menu.add(parentAction);
        menu.addSeparator();
        menu.add(selectAllAction);
        menu.add(selectNoneAction);

        menu = new JMenu("Tools");
        menu.setMnemonic(KeyEvent.VK_T);
        out.add(menu);

        menu.add(openDirAction);
        menu.addSeparator();
        menu.add(runAction);
        menu.add(new AbstractAction(TrendGUI.APP_NAME) {
            @Override
            public void actionPerformed(ActionEvent event) {
                LOGGER.finest(event.toString());
                // Shows the window of every signal listener of this diagram.
                for (SignalEvent.Listener listener : DIAGRAM.SIGNAL_EVENT_LISTENERS) {
                    listener.showWindow(true);
                }
            }
        });
        menu.add(BlockLibraryGUI.getOpenAction());

        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        out.add(menu);

        menu.add(new AbstractStandardAction(AbstractStandardAction.Type.HELP) {
            @Override
            public void actionPerformed(ActionEvent event) {
                SignalMeta.showHelp("Block Diagrams");
            }
        });
        menu.add(SignalMeta.getAboutAction());

        return out;
    }

    /**
     * Builds the tool bar: file buttons, undo and redo, library and run buttons, the three
     * simulation time fields, the status panel and the logo.
     */
    private JToolBar makeToolBar() {
        JToolBar out = new JToolBar(APP_NAME + " Tool Bar");
        out.setBackground(Skin.transparent);
        out.setBorderPainted(false);
        out.setFloatable(false);
        out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
        out.setOpaque(false);

        out.addSeparator();
        out.add(newAction.makeButton());
        out.add(openAction.makeButton());
        out.add(saveAction.makeButton());
        out.addSeparator();
        out.add(UNDO_ACTION);
        out.add(REDO_ACTION);
        out.addSeparator();
        out.add(BlockLibraryGUI.getOpenAction().makeButton());
        out.add(runAction.makeButton());

        // Start, step and stop times in seconds, starting at 0, 1 and 10.
        final JTextField[] timeFields = new JTextField[]{ new JTextField("0", 4), new JTextField("1", 4),
            new JTextField("10", 4) };
        timeFields[0].setToolTipText("Simulation start time [s]");
        timeFields[1].setToolTipText("Simulation time step [s]");
        timeFields[2].setToolTipText("Simulation stop time [s]");
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                LOGGER.finest(event.toString());
                // After every key release all three fields are parsed again and passed to the
                // diagram together, so partial edits reach it while typing.
                double[] time = new double[timeFields.length];
                for (int i = 0; i < timeFields.length; i++) {
                    time[i] = Num.parseDouble(timeFields[i].getText());
                }
                // The array order is start, step, stop, matching the order of the fields.
                DIAGRAM.setTime(time);
            }

        };
        for (JTextField timeField : timeFields) {
            timeField.addKeyListener(keyListener);
            timeField.setBackground(Color.WHITE);
            timeField.setHorizontalAlignment(SwingConstants.CENTER);
            // The maximum size caps how far BoxLayout stretches each field.
            timeField.setMaximumSize(new Dimension(600, 30));
            out.add(timeField);
        }

        out.addSeparator();
        out.add(STATUS_PANEL);
        TrendGUI.addLogo(out);

        return out;
    }

    @Override
    public void message(String message) {
        LOGGER.info(message);
    }

    @Override
    public void noIssues() {
        STATUS_PANEL.clear();
    }

    /**
     * Shows the chooser limited to block diagram files, starting in openDir and preselecting
     * lastFile when it still exists and matches the filter; only an approved choice is opened.
     */
    private void open() {
        LOGGER.finer("Opening.");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle("Open block diagram");
        fileChooser.setFileFilter(FileIO.Type.BDZ.FILE_FILTER);
        // Only the first signal listener is asked; with none openDir stays null and the chooser
        // uses its default directory.
        if (openDir == null) {
            for (SignalEvent.Listener listener : DIAGRAM.SIGNAL_EVENT_LISTENERS) {
                openDir = listener.getDirectory();
                break;
            }
        }
        if (openDir != null) {
            fileChooser.setCurrentDirectory(openDir);
        }
        if ((lastFile != null) && lastFile.exists() && FileIO.Type.BDZ.FILE_FILTER.accept(lastFile)) {
            fileChooser.setSelectedFile(lastFile);
        }
        switch (fileChooser.showDialog(BlockDiagramGUI.this, "Open")) {
            case JFileChooser.APPROVE_OPTION:
                open(fileChooser.getSelectedFile());
                break;
        }
    }

    /**
     * Disposes this window's subsystem windows, loads the file into the diagram and, on success,
     * records it as lastFile, refreshes title and trail, sizes the view and updates the recent
     * files and openDir. On failure the message is logged and the window keeps its previous file
     * and title.
     */
    public void open(File file) {
        LOGGER.finer("Opening: " + file);
        // Subsystem windows show parts of the old diagram, so they are disposed before loading;
        // this window stays displayable, so the process does not exit.
        Map<BlockDiagramGUI, Set<BlockDiagramGUI>> children = getChildren();
        if (children.containsKey(this)) {
            for (BlockDiagramGUI systemGUI : children.get(this)) {
                new DisposeTask(systemGUI).taskCompleted();
            }
        }
        STATUS_PANEL.setIndeterminate(true);
        // A null result means the file loaded; any other value is the failure message.
        String failureMsg = DIAGRAM.open(file);
        STATUS_PANEL.clear();
        if (failureMsg != null) {
            LOGGER.severe(failureMsg);
            return;
        }
        lastFile = file;
        updateTitle();
        updateTrail();
        // The view is 20 by 25 pixels larger than the diagram, capped at the screen width and 200
        // pixels short of the screen height. A 800x600 diagram on a 1920x1080 screen gives
        // 820x625; a 2500x1200 diagram gives 1920x880.
        Dimension size = DIAGRAM.getPreferredSize(), screen = Skin.getScreenSize();
        Dimension pref = new Dimension(Math.min(screen.width, size.width + 20),
            Math.min(screen.height - 200, size.height + 25));
        DIAGRAM_SCROLL.setPreferredSize(pref);
        addRecentFile(lastFile);
        openDir = lastFile.getParentFile();
        openDirAction.putValue(Action.SHORT_DESCRIPTION, "Opens containing folder (" + openDir + ")");
    }

    @Override
    public void ready() {
        STATUS_PANEL.setIndeterminate(false);
    }

    /**
     * Marks the diagram as changed or saved and updates the title. The flag is passed up through
     * every ancestor so the top-level window shows the asterisk.
     */
    @Override
    public void setChanged(boolean isChanged) {
        LOGGER.finest("Setting block diagram GUI changed: " + isChanged);
        DIAGRAM.isChanged = isChanged;
        updateTitle();
        if (PARENT != null) {
            PARENT.setChanged(isChanged);
        }
    }

    @Override
    public void showWindow(boolean focus) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void signalEdited(SignalEvent event) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void signalsUpdated(Collection<Signal> signals) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * save block diagram to file
     *
     * @param listener listens for events
     */
    private void store(final TaskListener listener) {
        // Shows the save chooser in openDir with lastFile preselected when it still exists and
        // matches the filter, then stores to the chosen file; cancelling reports taskAborted("User
        // cancelled").
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle("Save block diagram");
        fileChooser.setFileFilter(FileIO.Type.BDZ.FILE_FILTER);
        if (openDir == null) {
            for (SignalEvent.Listener diagramListener : DIAGRAM.SIGNAL_EVENT_LISTENERS) {
                openDir = diagramListener.getDirectory();
                break;
            }
        }
        if (openDir != null) {
            fileChooser.setCurrentDirectory(openDir);
        }
        if ((lastFile != null) && lastFile.exists() && FileIO.Type.BDZ.FILE_FILTER.accept(lastFile)) {
            fileChooser.setSelectedFile(lastFile);
        }
        switch (fileChooser.showDialog(BlockDiagramGUI.this, "Save")) {
            case JFileChooser.APPROVE_OPTION:
                File file = fileChooser.getSelectedFile();
                // A name not accepted by the filter gets the filter's first extension appended, so
                // "plant" becomes "plant." plus that extension.
                if (!FileIO.Type.BDZ.FILE_FILTER.accept(file)) {
                    file = new File(file.getParentFile(), file.getName() + "." + FileIO.Type.BDZ.FILE_FILTER
                        .getExtensions()[0]);
                }
                store(file, listener);
                break;
            default:
                listener.taskAborted("User cancelled");
        }
    }

    /**
     * save block diagram to file
     * @param file file to save to
     * @param listener listens for events
     */
    private void store(File file, TaskListener listener) {
        // A null file falls back to the chooser. Otherwise the diagram is written as one XML
        // document; on failure the listener gets taskAborted with the reason and the changed flag,
        // lastFile and title stay as they were.
        LOGGER.fine("Storing: " + file);

        if (file == null) {
            store(listener);
            return;
        }

        Document doc;
        try {
            doc = FileIO.newXMLDocument();
        } catch (ParserConfigurationException ex) {
            LOGGER.log(Level.SEVERE, "Failure creating XML document", ex);
            listener.taskAborted("Failure creating XML document: " + ex.getMessage());
            return;
        }

        // The diagram builds its own root element, which becomes the only child of the new
        // document.
        doc.appendChild(DIAGRAM.makeElement(doc));

        try {
            FileIO.storeXML(file, doc);
        } catch (IOException | TransformerException ex) {
            LOGGER.log(Level.SEVERE, "Failure storing " + file.getName(), ex);
            listener.taskAborted("Failure storing " + file.getName() + ": " + ex.getMessage());
            return;
        }

        // The listener runs before the changed flag, lastFile and title are updated, so it still
        // sees the values from before the store.
        listener.taskCompleted();

        // Clearing the changed flag only after a successful write keeps the store prompt in clear
        // active until the diagram is on disk.
        DIAGRAM.setChanged(false);
        lastFile = file;
        updateTitle();
        updateTrail();
        revalidate();
        addRecentFile(lastFile);
        openDir = lastFile.getParentFile();
        openDirAction.putValue(Action.SHORT_DESCRIPTION, "Opens containing folder (" + openDir + ")");
    }

    /**
     * Rebuilds the recent-files menu from the configuration. When the configuration cannot be read
     * the menu is left as it was; when it has no recent-files element one is created and stored,
     * and a failure to store it is ignored.
     */
    private void updateRecentFilesMenu() {
        LOGGER.config("Updating recent files menu.");
        Document doc;
        try {
            doc = SignalMeta.getConfig(BlockDiagramGUI.class);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            return;
        }
        Element config = doc.getDocumentElement(),
            recentFilesElement;
        NodeList children = config.getElementsByTagNameNS("http://www.engineering.example/ns/2009/EngLib", "recent-files");
        if (children.getLength() > 0) {
            // Only the first recent-files element is used.
            recentFilesElement = (Element) children.item(0);
        } else {
            recentFilesElement = doc.createElementNS("http://www.engineering.example/ns/2009/EngLib", "recent-files");
            config.appendChild(recentFilesElement);

            try {
                SignalMeta.storeConfig(BlockDiagramGUI.class);
            } catch (Exception ex) {
                // don't do a thing
            }
        }
        // Choosing a recent file first offers to store the current changes and then opens the file
        // in the top-level window.
        FileIO.updateRecentFilesMenu(RECENT_FILES_MENU, recentFilesElement, event -> {
            clear(new TaskListener() {
                @Override
                public void taskCompleted() {
                    getMain(true).open(event.getFile());
                }
            });
            return true;
        });
    }

    /**
     * updates title (must be done after every store)
     */
    void updateTitle() {
        LOGGER.finer("Updating title.");
        // Built as file name, an asterisk when the top-level diagram is changed, the ancestor
        // names joined by " | ", then this diagram's name and the application name. For file
        // plant.bdz, a changed root named top and this system named pump: "plant.bdz* - top | pump
        // - Block Diagram".
        String title = "";
        BlockDiagramGUI main = getMain(false);
        File file = main.lastFile;
        if (file != null) {
            title += (file.getName() + (main.DIAGRAM.isChanged ? "*" : "") + " - ");
        }
        for (BlockDiagramGUI systemGUI : getAncestry()) {
            title += systemGUI.DIAGRAM.name + " | ";
        }
        title += DIAGRAM.name + " - ";
        setTitle(title + APP_NAME);
    }

    /**
     * updates trail (must be done after every store)
     */
    final void updateTrail() {
        LOGGER.finer("Updating trail.");
        // The trail is cleared and rebuilt, so repeated calls do not stack buttons.
        TRAIL.removeAll();

        TRAIL.addSeparator();
        // One button per ancestor, root first, each showing that ancestor's window, with a "|"
        // label after it.
        for (final BlockDiagramGUI P : getAncestry()) {
            // An ancestor with an empty name is shown as "Main".
            String name = P.DIAGRAM.name.isEmpty() ? "Main" : P.DIAGRAM.name;
            AbstractAction action = new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    P.setVisible(true);
                }
            };
            action.putValue(Action.SHORT_DESCRIPTION, "Goes to " + name + " system");
            TRAIL.add(new JButton(action));

            TRAIL.add(new JLabel("|"));
        }

        // for renaming this system
        final JToolBar namePanel = new JToolBar("Block Diagram Trail");
        namePanel.setBackground(Skin.transparent);
        namePanel.setBorderPainted(false);
        namePanel.setFloatable(false);
        namePanel.setLayout(new BorderLayout());
        namePanel.setOpaque(false);

        // The text field and the name button take turns in the name panel: clicking the button
        // shows the field, and losing focus or pressing Enter brings the button back.
        final JTextField TEXT_FIELD = new JTextField(DIAGRAM.name);

        final JButton BUTTON = new JButton(new AbstractAction(DIAGRAM.name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // show text field to edit name
                namePanel.removeAll();
                namePanel.add(TEXT_FIELD, BorderLayout.CENTER);
                namePanel.validate();
                TEXT_FIELD.requestFocusInWindow();
            }
        });
        BUTTON.setToolTipText("Renames this block diagram.");

        // Leaving the field restores the button without renaming; what was typed stays in the
        // field for the next edit.
        final FocusListener FOCUS = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                // show button to edit name
                namePanel.removeAll();
                namePanel.add(BUTTON, BorderLayout.CENTER);
                namePanel.validate();
                namePanel.revalidate();
                namePanel.repaint();
            }
        };

        // Pressing Enter in the field renames the diagram, relabels the button, swaps the button
        // back and updates the title.
        AbstractAction action = new AbstractAction(DIAGRAM.name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                String newName = ((JTextComponent) event.getSource()).getText();
                BUTTON.setText(newName);
                DIAGRAM.setName(newName);
                // The focus handler is invoked directly to swap the button back; it ignores its
                // event argument, so null is passed.
                FOCUS.focusLost(null);

                updateTitle();
            }
        };

        action.putValue(Action.SHORT_DESCRIPTION, "Name of this system");

        TEXT_FIELD.addActionListener(action);
        TEXT_FIELD.addFocusListener(FOCUS);
        TEXT_FIELD.setHorizontalAlignment(SwingConstants.CENTER);
        namePanel.add(BUTTON);
        TRAIL.add(namePanel);
    }

    void zoom(double factor, Point position) {
        // Multiplies the diagram scale by the factor and shifts the scroll offsets so the point
        // under the pointer stays in place.
        LOGGER.finest("Zooming.");
        // A step that would bring the scale below 0.001 is ignored; at scale 0.002 a factor of 0.4
        // gives 0.0008 and nothing changes.
        if ((factor * DIAGRAM.scale) < 0.001) {
            return;
        }
        final BoundedRangeModel[] models = new BoundedRangeModel[]{
            DIAGRAM_SCROLL.getHorizontalScrollBar().getModel(), DIAGRAM_SCROLL.getVerticalScrollBar().getModel() };
        // Shifts each scroll offset so the diagram point under the pointer stays put, using value'
        // = value + (factor - 1) * x. With value 100, x 300 and factor 2 this gives 400, and the
        // range model then keeps it inside its own bounds.
        models[0].setValue((int) (models[0].getValue() + (factor - 1) * position.x));
        models[1].setValue((int) (models[1].getValue() + (factor - 1) * position.y));
        // The scale is changed after the scroll offsets, which were computed from the pointer
        // position before zooming.
        DIAGRAM.scale *= factor;
        repaint();
    }
}

/*
 * Keeps an undo and redo history of a block diagram as a list of serialized snapshots, holding at
 * most CAPACITY entries, with current pointing at the state now shown. The add, delete, edit, move
 * and reset methods all go through snapshot, which serializes the diagram into a Snapshot, drops
 * any redo tail, appends the new entry and rebuilds the undo and redo actions and menus. shift
 * moves current backwards or forwards, and apply rebuilds the diagram from the chosen entry. While
 * apply or paste runs, the applying flag makes snapshot and clear return early, so changes made to
 * the diagram meanwhile leave the history alone. paste takes a Snapshot of selected items (type
 * null), adds relocated copies to the diagram and then records them as a single add entry.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

/**
 * Keeps track of {@link BlockDiagram} states.
 */
class BlockDiagramState {
    
    /**
     * Modification type that caused a new {@link BlockDiagramState.Snapshot}
     * upon a {@link BlockDiagram} action.
     * 
     * @see BlockDiagramState
     * @see BlockDiagramState.Snapshot
     */
    enum Modification {
        /**
         * ADD and DELETE always record a new entry. EDIT and MOVE replace the entry at current
         * when it has the same description, so a run of like edits becomes one undo step.
         */
        ADD, DELETE, EDIT, MOVE
    }
    
    
    /**
     * Contains a serialized representation of a set of block diagram blocks and
     * text areas.
     * 
     * @see BlockDiagramState
     * @see BlockDiagram
     */
    static class Snapshot {
        
        /**
         * Flavor whose representation class is Snapshot and whose human-readable name is the class
         * name, so a Snapshot can be handed through AWT data transfer.
         */
        static final DataFlavor DATA_FLAVOUR = new DataFlavor(Snapshot.class,
                Snapshot.class.getName());
        
        private static final Logger LOGGER = Logger.getLogger(
                Snapshot.class.getName());
        
        /**
         * Set through setStored, which BlockDiagramState uses to clear the flag on every entry
         * before setting it on the current one.
         */
        private boolean stored; // block diagram stored subsequently
        
        /**
         * Counts of the items written into each byte array. The getters read exactly this many
         * objects back, so each count must match what its array holds.
         */
        private final int BLOCKS, CONNS, PARS, TEXTS;
        private final long TIME; // ns
        private final String DESC;
        /**
         * A null type makes the constructor capture only selected blocks and text areas. Any other
         * type captures the whole diagram.
         */
        private final Modification TYPE; // null for diagram clipboard 
        
        // snapshot data for all block diagram blocks, connections and text areas
        private final byte[] BLOCK_BYTES, CONN_BYTES, PAR_BYTES, TEXT_BYTES;
            
        /**
         * Writes blocks, text areas, connections and parameters into four separate arrays, each
         * with its own ObjectOutputStream and stream header, so each getter can read one array on
         * its own. A text area with no "selected" client property makes the boolean cast throw
         * NullPointerException when only the selection is captured. The exception is passed on to
         * the caller.
         */
        Snapshot(BlockDiagram diagram, Modification type, String description)
                throws IOException, NullPointerException {
            LOGGER.logp(Level.FINER, Snapshot.class.getName(),
                    "Base constructor.", description);
            
            TIME = System.nanoTime();
            DESC = description;
            TYPE = type;
            
            int blocks = 0, conns = 0, texts = 0;
            
            // all is true for history entries. For the clipboard it is false, so only selected
            // items are taken.
            boolean all = TYPE != null; // true for diagram snapshot !
            
            // IDs of the captured blocks, used below to keep only connections whose two ends were
            // both captured.
            Set<Integer> blockIDs = new HashSet<>();
            
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                 ObjectOutputStream objectStream = new ObjectOutputStream(
                         byteStream)) {
                for (Block block : diagram.BLOCKS.values()) {
                    if (all || block.isSelected()) {
                        objectStream.writeObject(block);
                        blockIDs.add(block.ID);
                        blocks++;
                    }
                }
                // Closing flushes the ObjectOutputStream's buffered data into byteStream before
                // toByteArray reads it. Without this the array could miss its last bytes. The
                // later close from try-with-resources does nothing more.
                objectStream.close();
                BLOCK_BYTES = byteStream.toByteArray();
            }
            
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    ObjectOutputStream objectStream = new ObjectOutputStream(
                            byteStream)) {
                // Text areas are stored as raw x and y ints followed by the text, not as objects.
                // getTextAreas must read them back in exactly this order. The writeUTF call throws
                // UTFDataFormatException for text longer than 65535 encoded bytes.
                for (JTextArea textArea : diagram.TEXT_AREAS) {
                    if (all || (boolean) textArea.getClientProperty("selected")){
                        Point location = textArea.getLocation();
                        
                        objectStream.writeInt(location.x);
                        objectStream.writeInt(location.y);
                        objectStream.writeUTF(textArea.getText());
                        texts++;
                    }
                }
                objectStream.close();
                TEXT_BYTES = byteStream.toByteArray();
            }
            
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    ObjectOutputStream objectStream = new ObjectOutputStream(
                            byteStream)) {
                // Suppose blocks 1 and 2 are selected and the diagram has connections 1→2 and 2→3.
                // Only 1→2 is written, because block 3 is not in blockIDs.
                for (Block.Connection conn : diagram.CONNS) {
                    if (all
                            || (blockIDs.contains(conn.getSource())
                            && blockIDs.contains(conn.getTarget())))
                        {
                        objectStream.writeObject(conn);
                        conns++;
                    }
                }
                objectStream.close();
                CONN_BYTES = byteStream.toByteArray();
            }
            
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    ObjectOutputStream objectStream = new ObjectOutputStream(
                            byteStream)) {
                // Parameters are always written whole, even for a selection-only snapshot, which
                // is why PARS is taken from the diagram's size.
                for (BlockDiagram.Parameter par : diagram.PARS) {
                    objectStream.writeObject(par);
                }
                objectStream.close();
                PAR_BYTES = byteStream.toByteArray();
            }
            
            BLOCKS = blocks;
            TEXTS = texts;
            CONNS = conns;
            PARS = diagram.PARS.size();
        }
        
        // deserialize block diagram blocks
        Set<Block> getBlocks() throws IOException, ClassNotFoundException {
            LOGGER.finer("Getting blocks.");
            
            // Each call deserializes new Block objects, so callers such as paste may move them and
            // change them without altering the stored bytes.
            Set<Block> out = new HashSet<>(BLOCKS);
            
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(
                    BLOCK_BYTES);
                    ObjectInputStream objectStream = new ObjectInputStream(
                                byteStream)) {
                for (int i = 0; i < BLOCKS; i++) {
                    out.add((Block) objectStream.readObject());
                }
                objectStream.close();
            }
            
            return out;
        }
        
        // deserialize block diagram connections
        Set<Block.Connection> getConnections()
                throws IOException, ClassNotFoundException {
            LOGGER.finer("Getting connections.");
            
            Set<Block.Connection> out = new HashSet<>(CONNS);
            
            try (ByteArrayInputStream bais = new ByteArrayInputStream(
                    CONN_BYTES);
                    ObjectInputStream ois = new ObjectInputStream(bais)) {
                for (int i = 0; i < CONNS; i++) {
                    out.add((Block.Connection) ois.readObject());
                }
                ois.close();
            }
            
            return out;
        }
            
        String getDescription() {
            return DESC;
        }
        
        List<BlockDiagram.Parameter> getParameters()
                throws IOException, ClassNotFoundException {
            LOGGER.finer("Getting parameters.");
            
            List<BlockDiagram.Parameter> out = new ArrayList<>(PARS);
            
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(
                    PAR_BYTES);
                    ObjectInputStream objectStream = new ObjectInputStream(
                                byteStream)) {
                for (int i = 0; i < PARS; i++) {
                    out.add((BlockDiagram.Parameter) objectStream.readObject());
                }
                objectStream.close();
            }
            
            return out;
        }
        
        /**
         * Counts only blocks and text areas. Connections and parameters are left out.
         */
        int getSize() {
            return BLOCKS + TEXTS;
        }
        
        // deserialize read text areas
        Set<JTextArea> getTextAreas() throws IOException, ClassNotFoundException {
            LOGGER.finer("Getting text areas.");
            
            Set<JTextArea> out = new HashSet<>(TEXTS);
            
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(
                    TEXT_BYTES);
                    ObjectInputStream objectStream = new ObjectInputStream(
                                byteStream)) {
                for (int i = 0; i < TEXTS; i++) {
                    // Java evaluates constructor arguments left to right, so x is read before y,
                    // matching the order in which they were written.
                    Point location
                            = new Point(objectStream.readInt(),
                            objectStream.readInt());
                    String text = objectStream.readUTF();
                    JTextArea textArea = new JTextArea(text);
                    
                    textArea.setLocation(location);
                    
                    out.add(textArea);
                }
                objectStream.close();
            }
            
            return out;
        }
        
        long getTime() {
            return TIME;
        }
        
        Modification getType() {
            return TYPE;
        }
        
        /**
         * Ignores connections and parameters. A selection snapshot with no blocks cannot hold
         * connections anyway.
         */
        boolean isEmpty() {
            return BLOCKS == 0 && TEXTS == 0;
        }
        
        boolean isStored() {
            return stored;
        }
        
        void setStored(boolean value) {
            stored = value;
        }
    }
    
    
    private static final Logger LOGGER
            = Logger.getLogger(BlockDiagramState.class.getName());
    
    /**
     * Set by apply and paste for the length of their work. snapshot and clear return early while
     * it is true.
     */
    private boolean applying = false; // on undo or redo in progress
    
    /**
     * Upper bound on the number of history entries. It is also the initial capacity of the menu
     * item lists.
     */
    final int CAPACITY;
    /**
     * Equals -1 while the history is empty. getNumberOfSnapshots returns current + 1, so any redo
     * tail is not counted.
     */
    private int current = -1; // most recent snapshot, changes on undo, redo
    
    private final List<Snapshot> SNAPSHOTS; // one for every modification
    
    private final BlockDiagram DIAGRAM;
    
    private final Action UNDO_ACTION, REDO_ACTION;
    private final JMenu UNDO_MENU, REDO_MENU;
    
    BlockDiagramState(BlockDiagram diagram, int capacity) {
        CAPACITY = capacity;
        DIAGRAM = diagram;
        
        // Synchronized list, because entries are removed at both ends as well as at current.
        SNAPSHOTS = Collections.synchronizedList(new LinkedList<>());
        
        // Undo steps one entry back through shift(-1). It stays disabled until updateActions finds
        // an earlier entry.
        UNDO_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.UNDO) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LOGGER.fine("Undoing.");
                
                shift(-1);
            }
        };
        UNDO_ACTION.setEnabled(false);
        
        REDO_ACTION = new AbstractStandardAction(AbstractStandardAction.Type.REDO) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LOGGER.fine("Redoing.");
                
                shift(1);
            }
        };
        REDO_ACTION.setEnabled(false);
        
        // The menu takes its text from the action. Its items are rebuilt on each updateActions
        // call.
        UNDO_MENU = new JMenu(UNDO_ACTION);
        UNDO_MENU.setEnabled(false);
        
        REDO_MENU = new JMenu(REDO_ACTION);
        REDO_MENU.setEnabled(false);
    }
    
    // returns true for taking an actual "add" snapshot
    boolean add(String description) {
        return snapshot(Modification.ADD, description);
    }
    
    /**
     * Replaces all diagram content with the snapshot: clear first, then parameters, then blocks.
     * Connections come after the blocks because they refer to block IDs. Text areas come last. The
     * getters produce fresh copies, so the stored entry stays reusable for later undo and redo.
     */
    private synchronized void apply(Snapshot snapshot)
            throws IOException, ClassNotFoundException {
        LOGGER.fine("Applying state.");
        
        applying = true; // prevent snapshots while applying
        try {
        
        DIAGRAM.clear();
        
        DIAGRAM.PARS.addAll(snapshot.getParameters());
         // blocks retain their ID, to be able to make connections in between
        for (Block block : snapshot.getBlocks()) { DIAGRAM.addBlock(block); }
        // Connections are added only after every block exists, so both of their ends can be found.
        for (Block.Connection conn : snapshot.getConnections()) {
            DIAGRAM.addConnection(conn);
        }
        for (JTextArea textArea : snapshot.getTextAreas()) {
            DIAGRAM.addTextArea(textArea.getText(), textArea.getLocation());
        }
        
        } finally { applying = false; }
    }
    
    // returns true for taking an actual "add" snapshot
    boolean paste(Snapshot snapshot, Point point)
            throws IOException, ClassNotFoundException {
        // Moves the pasted items so their top-left corner lands at point. For blocks at (40,60)
        // and (100,30) and a text area at (20,90), origin is (20,30). Pasting at (200,200) gives
        // an offset of (180,170), so the first block goes to (220,230). An empty snapshot leaves
        // origin at MAX_VALUE but adds nothing.
        LOGGER.fine("Paste at (" + point.x + ", " + point.y + ").");
        
        Set<Block> blocks = snapshot.getBlocks();
        Set<JTextArea> textAreas = snapshot.getTextAreas();
        
        // determine position of top left block(s), text(s)
        Point origin = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        
        for (Block block : blocks) {
            Point location = block.getLocation();
            
            origin.x = Math.min(origin.x, location.x);
            origin.y = Math.min(origin.y, location.y);
        }
        for (JTextArea textArea : textAreas) {
            Point location = textArea.getLocation();
            
            origin.x = Math.min(origin.x, location.x);
            origin.y = Math.min(origin.y, location.y);
        }
        
        applying = true; // prevent diagram from making intermediate snapshots
        try {
        
        // unpack snapshot, transform, add to diagram
        Map<Integer, Integer> idMap = new HashMap<>(); // old block ID -> new
        
        // Parameters from the clipboard snapshot are appended to the diagram's existing ones.
        DIAGRAM.PARS.addAll(snapshot.getParameters());
        for (Block block : blocks) {
            // relocate block, align with cursor position
            Point location = block.getLocation();
            
            location.translate(point.x - origin.x, point.y - origin.y);
            
            block.setLocation(location);
            
            // addBlock returns the ID the diagram gives the block. The map links each old ID to
            // its new one.
            idMap.put(block.ID, DIAGRAM.addBlock(block));
        }
        // A connection is rebuilt with the mapped IDs, and one is added only when both of its ends
        // were pasted.
        for (Block.Connection connSnapshot : snapshot.getConnections()) {
            if (idMap.containsKey(connSnapshot.getSource())
                    && idMap.containsKey(connSnapshot.getTarget())) {
                // copy to set source and target
                Block.Connection conn = new Block.Connection(
                        idMap.get(connSnapshot.getSource()),
                        idMap.get(connSnapshot.getTarget()),
                        connSnapshot.getPortID());
                DIAGRAM.addConnection(conn);
            }
        }
        for (JTextArea textArea : textAreas) {
            Point location = textArea.getLocation();
            
            location.translate(point.x - origin.x, point.y - origin.y);
            
            DIAGRAM.addTextArea(textArea.getText(), location);
        }
        
        } finally { applying = false; }
        
        DIAGRAM.process(); // finalize even if only text areas were pasted
        
        // make paste snapshot description
        String desc = "Pasting";
        // Two blocks and one text area give "Pasting 2 blocks 1 text area". snapshot then converts
        // this to title case.
        if (snapshot.BLOCKS > 0) {
            desc = String.format("%s %d block%s", desc, snapshot.BLOCKS,
                    snapshot.BLOCKS > 1 ? "s" : "");
        }
        if (snapshot.TEXTS > 0) {
            desc = String.format("%s %d text area%s", desc, snapshot.TEXTS,
                    snapshot.TEXTS > 1 ? "s" : "");
        }
        
        // Recorded after applying is reset, so the whole paste becomes one undo entry.
        return add(desc);
    }
    
    /**
     * Ignored while applying, so a clear reached during apply or paste keeps the history intact.
     */
    void clear() {
        LOGGER.fine("Clearing state.");
        
        if (applying) { return; } // don't muddle with snapshots while applying
        
        SNAPSHOTS.clear();
        
        current = -1;
    }
    
    boolean delete(String description) {
        return snapshot(Modification.DELETE, description);
    }
    
    boolean edit(String description) {
        return snapshot(Modification.EDIT, description);
    }
    
    int getNumberOfSnapshots() {
        return current + 1;
    }
    
    Action getRedoAction() {
        return REDO_ACTION;
    }
    
    JMenu getRedoMenu() {
        return REDO_MENU;
    }
    
    Action getUndoAction() {
        return UNDO_ACTION;
    }
    
    JMenu getUndoMenu() {
        return UNDO_MENU;
    }
    
    boolean isStored() {
        // Returns false for an empty history or an out-of-range index instead of throwing.
        if (current >= 0 && current < SNAPSHOTS.size()) {
            return SNAPSHOTS.get(current).isStored();
        }
        
        return false;
    }
    
    void modificationPerformed(Modification mod, String description) {
    }
    
    boolean move(String description) {
        return snapshot(Modification.MOVE, description);
    }
    
    /**
     * Empties the history and records the present diagram as entry 0, with type DELETE and an
     * empty description. After this, undo is disabled because current is 0.
     */
    boolean reset() {
        LOGGER.fine("Resetting state.");
        
        clear();
        
        // mark initial state as edited
        return snapshot(Modification.DELETE, ""); // initial state isn't stored
    }
    
    /**
     * Leaves at most the current entry marked. current must be 0 or more, because on an empty
     * history get(-1) throws IndexOutOfBoundsException.
     */
    void setStored(boolean value) {
        // unset all other
        for (Snapshot snapshot : SNAPSHOTS) {
            snapshot.setStored(false);
        }
        
        // set current
        SNAPSHOTS.get(current).setStored(value);
    }
    
    // shift to reach another state, for example "-1" for undo or "+1" for redo
    boolean shift(int steps) {
        // With current 3 and five entries, shift(-2) applies entry 1 and shift(2) is refused. A
        // refused request changes nothing and returns false.
        LOGGER.fine("Shifting state: " + steps);
        
        // desired index
        int request = current + steps;
        
        if (request < 0 || request >= SNAPSHOTS.size()) {
            LOGGER.warning("Shift request out of bounds: " + request);
            return false;
        }
        
        // retrieve next or previous state
        Snapshot snapshot = SNAPSHOTS.get(request);
        
        // apply snapshot
        try {
            apply(snapshot);
        }
        catch (IOException | ClassNotFoundException exception) {
            LOGGER.log(Level.SEVERE, "Failure applying snapshot.", exception);
            return false; // snapshot rollback may not be possible
        }
        
        // current moves only after apply succeeds, so a failed apply leaves the index where it
        // was.
        current = request;
        
        updateActions();
        
        return true;
    }
    
    /**
     * Builds the new entry first, so a failure returns false with the history unchanged. The steps
     * after that merge like edits, keep the size within CAPACITY, drop the redo tail and append.
     */
    private synchronized boolean snapshot(
            BlockDiagramState.Modification type, String description) {
        if (applying) { return false; } // don't make snapshots while applying
        
        // Title case is applied before the comparison below, so merges compare the normalized
        // descriptions.
        description = Skin.getTitleCase(description);
        
        LOGGER.fine("Creating snapshot: " + description);
        
        Snapshot snapshot;
        
        try { snapshot = new Snapshot(DIAGRAM, type, description); }
        catch (IOException | NullPointerException exception) {
            LOGGER.log(Level.SEVERE, "Failure creating snapshot.", exception);
            return false;
        }
        
        // The merge compares only descriptions, not types. Two MOVE snapshots both described "Move
        // Block" leave one entry, and current goes back by one before the new entry takes its
        // place.
        switch (type) { // for successive similar modifications
            case EDIT: case MOVE: // replace previous snapshot with same description
                if (current < 0) { break; }
                
                Snapshot last = SNAPSHOTS.get(current);
                
                if (last.getDescription().equals(description)) {
                    SNAPSHOTS.remove(current--);
                }
                
                break;
        }
        
        // When the history is full and has no redo tail, the oldest entry goes and current shifts
        // down with it, so it still points at the same snapshot.
        if (SNAPSHOTS.size() == CAPACITY && current == SNAPSHOTS.size() - 1)
            { SNAPSHOTS.remove(0); current--; } // forget oldest
        
        // The new entry's index. Removing every entry at or past it drops the redo tail. For five
        // entries with current 2, current becomes 3, entries 4 and 3 go, and the add lands at
        // index 3. As long as CAPACITY is at least one, the size never goes above it.
        current++;
        while (SNAPSHOTS.size() > current) {
            SNAPSHOTS.remove(SNAPSHOTS.size() - 1); // forget newest
        }
        
        boolean out = SNAPSHOTS.add(snapshot);
        
        updateActions();
        
        return out;
    }
    
    // refreshes undo and redo menus and actions
    private void updateActions() {
        // Disables everything first, then enables only what the current index allows. An empty
        // history therefore leaves both actions and both menus disabled.
        LOGGER.finer("Updating undo/redo actions, current index: " + current
                + ", size: " + SNAPSHOTS.size());
        
        // disable all first
        UNDO_ACTION.setEnabled(false);
        UNDO_MENU.removeAll();
        UNDO_MENU.setEnabled(false);
        
        REDO_ACTION.setEnabled(false);
        REDO_MENU.removeAll();
        REDO_MENU.setEnabled(false);
        
        if (current < 0) { return; }
        
        // Entry 0 is the base state, so undo needs current > 0. The undo tooltip names the change
        // at current, and the redo tooltip names the entry after it.
        UNDO_ACTION.setEnabled(current > 0);
        if (current > 0) {
            UNDO_ACTION.putValue(Action.SHORT_DESCRIPTION, "Undo "
                    + SNAPSHOTS.get(current).getDescription());
        } else {
            UNDO_ACTION.putValue(Action.SHORT_DESCRIPTION,
                    "Can't undo anything.");
        }
        
        REDO_ACTION.setEnabled(current < SNAPSHOTS.size() - 1);
        if (current < SNAPSHOTS.size() - 1) {
            REDO_ACTION.putValue(Action.SHORT_DESCRIPTION, "Redo "
                    + SNAPSHOTS.get(current + 1).getDescription());
        } else {
            REDO_ACTION.putValue(Action.SHORT_DESCRIPTION,
                    "Can't redo anything.");
        }
        
        List<JMenuItem> menuItems = new ArrayList<>(CAPACITY);

        // Lists undoable entries newest first. Choosing entry i returns to entry i - 1. With
        // current 4, the item for i = 4 shifts by -1 to index 3, and the item for i = 1 shifts by
        // -4 to index 0.
        for (int i = current; i > 0; i--) {
            final int step = i - current - 1; // desired - current

            try {
                Snapshot snapshot = SNAPSHOTS.get(i);

                menuItems.add(new JMenuItem(new AbstractAction(
                        snapshot.getDescription()) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        shift(step);
                    }
                }));
            } catch (IndexOutOfBoundsException exception) {
                LOGGER.log(Level.SEVERE, "Requested non-existing snapshot.",
                        exception);
            }
            
            UNDO_MENU.setEnabled(true);
        }
        
        Skin.makeScrollMenu(UNDO_MENU, menuItems);
        
        menuItems = new ArrayList<>(CAPACITY);
        
        // Lists redoable entries in order. With current 2 and five entries, the items for indices
        // 3 and 4 shift by 1 and 2.
        for (int i = current + 1; i < SNAPSHOTS.size(); i++) {
            final int step = i - current; // desired - current

            try {
                Snapshot snapshot = SNAPSHOTS.get(i);
                
                menuItems.add(new JMenuItem(new AbstractAction(
                        snapshot.getDescription()) {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        shift(step);
                    }
                }));
            } catch (IndexOutOfBoundsException exception) {
                LOGGER.log(Level.SEVERE, "Requested non-existing snapshot: "
                + i, exception);
                break;
            }
            
            REDO_MENU.setEnabled(true);
        }
            
        Skin.makeScrollMenu(REDO_MENU, menuItems);
    }
}

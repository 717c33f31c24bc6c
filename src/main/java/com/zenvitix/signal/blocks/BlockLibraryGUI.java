/*
 * Shows a window of the block types in Block.BLOCKS as icon buttons that can be dragged onto a
 * block diagram. The single shared JList is set up once in a static block, and the window itself
 * is created lazily by the open action and then reused. A drag copies the selected blocks, stacks
 * them vertically, paints them into a drag image and offers the copies through Block.DATA_FLAVOUR
 * as a copy-only transfer. Closing the window hides and disposes it, and the JVM exits only when
 * no other frame is still displayable.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Skin;
import com.zenvitix.signal.TrendGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * A palette of {@link Block} types.
 * 
 * @see Block
 * @see BlockDiagramGUI
 * @see BlockDiagramGUICanvas
 */
public class BlockLibraryGUI extends JFrame {
    
    public static final String APP_NAME = "Block Library";
    
    
    /**
     * One list shared by every window instance and configured by the static block below.
     */
    private static final JList<Block> LIST = new JList<>(Block.BLOCKS);
    
    /**
     * Created on first use by the action from getOpenAction, on the event dispatch thread.
     */
    private static BlockLibraryGUI blockLib = null;
    
    private static final Logger LOGGER =
            Logger.getLogger(BlockLibraryGUI.class.getName());
    
    
    static {
        // Clearing on focus loss stops the selection from lingering in the list after the user
        // moves elsewhere.
        LIST.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                LIST.clearSelection();
            }
        });
        // A new JButton is built on each call and used only for painting. The block serves as its
        // icon and its tooltip text as its label, with colours chosen by the selection state.
        LIST.setCellRenderer( (list, block, index, isSelected, cellHasFocus)
                -> {
            JButton out = new JButton(block.getToolTipText(), block) {
                @Override
                public String getToolTipText(MouseEvent evt) {
                    LOGGER.finest(evt.toString());
                    
                    return block.getToolTipText();
                }
            };
            
            out.setBackground(isSelected ? Color.WHITE : Skin.transparent);
            out.setContentAreaFilled(false);
            out.setForeground(
                    isSelected ? new Color(0x335577) : list.getForeground());
            out.setHorizontalTextPosition(SwingConstants.CENTER);
            out.setOpaque(false);
            out.setToolTipText("");
            out.setVerticalTextPosition(SwingConstants.BOTTOM);
            
            return out;
        });
        LIST.setDragEnabled(true);
        LIST.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        LIST.setOpaque(false);
        LIST.setToolTipText("<html>" + "Drag signals from a "
                + TrendGUI.APP_NAME + " window<br />"
                + "or blocks from here to a Block Diagram"
                + " window</html>");
        // Replaces the list's default transfer so that a drag carries block copies instead of the
        // list entries themselves.
        LIST.setTransferHandler(new TransferHandler() {
            @Override
            public Transferable createTransferable(JComponent component) {
                List<Block> selected = LIST.getSelectedValuesList();
                List<Block> blocks = new ArrayList<>(selected.size());
                
                // create copies and determine dimensions at the same time
                int y = 0;
                Dimension size = new Dimension();
                
                for (Block block : selected) {
                    // Copies are transferred, so the entries in Block.BLOCKS are never moved or
                    // changed by a drop.
                    Block copy = block.copy(-1);
                    
                    // point at 0,0, not at current, for relative vertical stack
                    copy.setLocation(new Point(0, y));
                    
                    size.width = Math.max(copy.getIconWidth(), size.width);
                    // For icon heights 40 and 30, the first block sits at y 0 and makes height 40.
                    // The next sits at y 60 and makes height 90. Width is the widest icon.
                    size.height = y + copy.getIconHeight();
                    
                    blocks.add(copy);
                    
                    y = size.height + 20; // height + some space
                }
                
                if (!blocks.isEmpty()) {
                    // create image of blocks stacked vertically
                    BufferedImage image = new BufferedImage(
                            size.width + 2, size.height + 2,
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics g = image.getGraphics();
                    for (Block block : blocks) { block.paintIcon(component, g); }
                    g.dispose();
                    
                    // The stacked image follows the list's selection order, the same order in
                    // which the copies are transferred.
                    setDragImage(image); // drag image shows list order
                }
                
                // create transferable copies
                return new Transferable() {
                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {Block.DATA_FLAVOUR};
                    }
                    
                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        for (DataFlavor dataFlavor : getTransferDataFlavors()) {
                            if (dataFlavor.equals(flavor)) { return true; }
                        }

                        return false;
                    }
                    
                    @Override
                    public Object getTransferData(DataFlavor flavor)
                        throws UnsupportedFlavorException {
                        LOGGER.fine("Getting transfer data.");

                        return blocks;
                    }
                };
            }
            
            @Override
            public int getSourceActions(JComponent c) {
                // Copy-only, so a completed drag never removes anything from the library list.
                return TransferHandler.COPY;
            }
        });
        // Five rows give pack a starting size. The constructor then sets -1 so that
        // HORIZONTAL_WRAP fills as many rows as the window's width and height allow.
        LIST.setVisibleRowCount(5);
    }
    
    
    private BlockLibraryGUI() {
        super(APP_NAME);
        
        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) { exit(); }
        });
        super.setContentPane(Skin.makePanel(Skin.makeScrollPane(LIST)));
        // The default close is turned off so that windowClosing routes through exit.
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        super.setIconImages(Skin.iconImages());
        
        super.pack();
        super.setLocationByPlatform(true);
        
        LIST.setVisibleRowCount(-1);
    }
    
    /**
     * The JVM exits only when this was the last displayable frame. Otherwise other windows such as
     * block diagrams keep the application running.
     */
    private void exit() {
        setVisible(false);
        dispose();
        
        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable()) { return; }
        }

        System.exit(0);
    }
    
    public static AbstractStandardAction getOpenAction() {
        AbstractStandardAction out
            = new AbstractStandardAction(AbstractStandardAction.Type.BLOCK_LIBRARY) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The first run creates the window and later runs show the same instance again.
                // The code runs directly on the event dispatch thread or is queued onto it from
                // any other thread.
                Runnable instantiate = () -> {
                    if (blockLib == null) { blockLib = new BlockLibraryGUI(); }

                    blockLib.setVisible(true);
                };
                
                if (SwingUtilities.isEventDispatchThread())
                    { instantiate.run(); }
                else { SwingUtilities.invokeLater(instantiate); }
            }
        };
        out.putValue(Action.SHORT_DESCRIPTION, "Shows the " + APP_NAME);

        return out;
    }
}

/*
 * Builds the options window: a tree on the left with Graphics, Network and Views sections, and an
 * editor pane on the right that shows the panel of the selected node. Views and their changes live
 * in two places, the Views section's CHILDREN list with each view's CHANGES list, and the tree
 * model, so each edit path has to update both. Edits arrive through right-click menus, in-place
 * renaming, drag and drop, XML import and the View.ChangeListener callbacks this frame registers
 * for. Most paths end by passing the view list to TrendGUI.fireViewsChanged. Closing the window
 * exits the process only when no other frame is still displayable.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.gui.Skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The configuration frame.
 */
final class OptionsGUI extends JFrame implements View.ChangeListener {

	/**
	 * The application name.
	 */
	static final String APP_NAME = "Options";
	
    /**
     * Messages for refused edits that did not come from a mouse event; showHuh picks one at
     * random. The last two entries embed the user.name system property, with a fixed word used
     * when it is unset.
     */
    private static final String[] KEY_HUH = new String[] {
    	"Seriously?",
    	"Who farted?",
    	"Maybe later.",
    	"Did you fart?",
    	"Who did that?",
    	"Was that you?!",
    	"Maybe one day.",
    	"Don't do that!",
    	"Pull my finger!",
    	"Enough already?!",
    	"Get back to work!",
		"I'm getting tired.",
    	"Don't embarrass me.",
    	"Trying to break me?",
    	"Are you kidding me?",
    	"I'll think about it.",
    	"You can't be serious.",
    	"Oh no, not you again!",
    	"Nothing better to do?",
		"This is silly, I refuse.",
		"Oh please don't do that!",
		"I hate it when this happens.",
    	"What's wrong with how it is now?",
    	"Let's pretend that never happened...",
    	"These aren't the droids you're looking for.",
    	"Come on, that doesn't make a lot of sense, does it?",
    	"This is not compliant, " + System.getProperty("user.name", "C3PO") + ".",
    	"We're gonna have to report this " + System.getProperty("user.name", "incident") + "."
    };

    /**
     * Messages for refused edits that came from a mouse event; showHuh uses this list when the
     * event is a MouseEvent and KEY_HUH otherwise.
     */
    private static final String[] MOUSE_HUH = new String[] {
    	"Seriously?",
    	"Who farted?",
    	"Maybe later.",
    	"Did you fart?",
    	"Who did that?",
    	"Was that you?!",
    	"Maybe one day.",
    	"Don't do that!",
    	"Pull my finger!",
    	"Click yourself!",
    	"Enough already?!",
    	"Stop clicking me!",
    	"Get back to work!",
		"I'm getting tired.",
    	"Don't embarrass me.",
    	"Trying to break me?",
    	"Are you kidding me?",
    	"Click, click, click?",
    	"I'll think about it.",
    	"You can't be serious.",
    	"Oh no, not you again!",
    	"Nothing better to do?",
		"This is silly, I refuse.",
		"Oh please don't do that!",
		"I hate it when this happens.",
		"You like to click, don't you?",
    	"What's wrong with how it is now?",
    	"Let's pretend that never happened...",
    	"These aren't the droids you're looking for.",
    	"Come on, that doesn't make a lot of sense, does it?",
    	"This is not compliant, " + System.getProperty("user.name", "C3PO") + ".",
    	"We're gonna have to report this " + System.getProperty("user.name", "incident") + "."
    };
    
    /**
     * Receives transfer and storing failures, all logged at SEVERE.
     */
    private static final Logger LOGGER = Logger.getLogger(OptionsGUI.class.getName());
    
    /**
     * Faded copy of TrendGUI.LOGO_IMAGE, built once in the static block and drawn centred on the
     * empty editor panel.
     */
    private static final BufferedImage BG_IMAGE;

    /**
     * One renderer serves both the tree and its cell editor, so edited cells look like rendered
     * ones; it is styled once in the static block.
     */
    private static final DefaultTreeCellRenderer DEFAULT_RENDERER = new DefaultTreeCellRenderer();

    /**
     * Gate for showHuh: while set, the next refused edit shows one message and clears it again; it
     * starts cleared.
     */
    private boolean showHuh = false;

    // Other objects utilised by this class.
    private final Views VIEWS;
    
    /**
     * The tree controlling the configuration.
     */
	final JTree TREE;
    
    /**
     * The tree control root node.
     */
	final DefaultMutableTreeNode ROOT_NODE;
    
    /**
     * The network configuration leading tree node.
     */
	final DefaultMutableTreeNode NETWORK_NODE;
    
    /**
     * The graphics configuration tree node.
     */
	final DefaultMutableTreeNode GRAPHICS_NODE;
    
    /**
     * The viewers configuration tree node.
     */
	final DefaultMutableTreeNode VIEWS_NODE;
    
    /**
     * The tree data model.
     */
    private final DefaultTreeModel OPTIONS_MODEL;

    static {
    	// Make default tree cell renderer graphical look consistent.
    	DEFAULT_RENDERER.setBackground(Skin.getBackground());
    	// Unselected cells blend with the panel background while selected cells use the skin's
    	// blue.
    	DEFAULT_RENDERER.setBackgroundNonSelectionColor(Skin.getBackground());
    	DEFAULT_RENDERER.setBackgroundSelectionColor(Skin.blue);
    	// All icons are cleared, so tree rows show text only.
    	DEFAULT_RENDERER.setClosedIcon(null);
    	DEFAULT_RENDERER.setDisabledIcon(null);
    	DEFAULT_RENDERER.setForeground(Skin.getForeground());
    	DEFAULT_RENDERER.setIcon(null);
    	DEFAULT_RENDERER.setLeafIcon(null);
    	DEFAULT_RENDERER.setOpenIcon(null);
    	// Text uses the skin foreground in both states, so selection is shown by background colour
    	// alone.
    	DEFAULT_RENDERER.setTextNonSelectionColor(Skin.getForeground());
    	DEFAULT_RENDERER.setTextSelectionColor(Skin.getForeground());

    	// Create background image with changed alpha channel.
		RescaleOp imageOp = new RescaleOp(
    		new float[] { 1.0f, 1.0f, 1.0f, 0.1f },
    		new float[4],
	        null
    	);
		// The factors keep red, green and blue and scale alpha to a tenth, with zero offsets, so
		// an opaque pixel with alpha 255 ends near 25. A null destination makes filter return a
		// new image and leaves the logo itself unchanged.
		BG_IMAGE = imageOp.filter(TrendGUI.LOGO_IMAGE, null);
    }
    
    /**
     * Configuration frame constructor.
     *
     * @param views the viewers to configure
     */
	OptionsGUI(Collection<View> views) {
		super(APP_NAME);

		// Construct tree.
		ROOT_NODE = new DefaultMutableTreeNode(APP_NAME);
		// Each section node holds an OptionsSection whose toString gives the tree text and whose
		// makePanel gives the editor; VIEWS is assigned inline so the frame keeps a direct handle
		// on the Views section.
		NETWORK_NODE = new DefaultMutableTreeNode(new Network());
		GRAPHICS_NODE = new DefaultMutableTreeNode(new Graphics());
		VIEWS_NODE = new DefaultMutableTreeNode(VIEWS = new Views(views));
		OPTIONS_MODEL = new DefaultTreeModel(ROOT_NODE);
		// Section order is Graphics, Network, Views; setFocus finds sections by their text, not by
		// this index.
		OPTIONS_MODEL.insertNodeInto(GRAPHICS_NODE, ROOT_NODE, 0);
		OPTIONS_MODEL.insertNodeInto(NETWORK_NODE, ROOT_NODE, 1);
		OPTIONS_MODEL.insertNodeInto(VIEWS_NODE, ROOT_NODE, 2);
		TREE = new JTree();
		TREE.setModel(OPTIONS_MODEL);
		// Right-click menus: with two or more nodes selected, only bulk deletion of the selected
		// changes is offered; otherwise the node closest to the click is selected and gets a menu
		// that depends on its type.
		TREE.addMouseListener(new MouseAdapter() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseClicked(MouseEvent event) {
				// Only the right button (BUTTON3) is handled; any other button returns at once.
				switch (event.getButton()) {
				default:
					return;
				case MouseEvent.BUTTON3:
					event.consume();
					Point point = event.getPoint();

					TreePath[] paths = TREE.getSelectionPaths();
					// With a single selection this falls through to the per-node menu below, so a
					// right-click replaces the selection only when fewer than two nodes are
					// selected.
					if (paths != null && paths.length >= 2) {
						// If more than one node is selected, only offer the option to
						// delete nodes that represent changes of a view.
						final Set<DefaultMutableTreeNode> nodes = new HashSet<>();
						// View and section nodes in a mixed selection are skipped, so this menu
						// never deletes them.
						for (TreePath path : paths) {
							Object comp = path.getLastPathComponent();
							if (comp instanceof DefaultMutableTreeNode) {
								DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
								if (node.getUserObject() instanceof Change) {
									nodes.add(node);
								}
							}
						}
						JPopupMenu menu = new JPopupMenu();
						menu.add(new AbstractAction("Delete Selected Changes") {

							/**
							 * {@inheritDoc}
							 */
							@Override
							public void actionPerformed(ActionEvent event) {
								// Each change leaves its view's CHANGES list before its tree node
								// is removed; removing the node fires treeNodesRemoved, which
								// publishes the new view list.
								for (DefaultMutableTreeNode node : nodes) {
									// Find the change and remove from underlying data model.
									Change change = (Change) node.getUserObject();
									change.VIEW.CHANGES.remove(change);
									// Let the tree know about the change to update itself.
									OPTIONS_MODEL.removeNodeFromParent(node);
								}
							}
							
						});
						menu.show(TREE, point.x, point.y);
						return;
					}
					// The closest path is used, so a click beside or below the last row still
					// picks a node; null comes back only when the tree has no rows.
					TreePath path = TREE.getClosestPathForLocation(point.x, point.y);
					if (path == null) {
						return;
					}
					Object comp = path.getLastPathComponent();
					// Selection happens before the type checks, so the editor pane switches even
					// when no menu follows.
					TREE.setSelectionPath(path);
					if (!(comp instanceof DefaultMutableTreeNode)) {
						return;
					}
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
					Object object = node.getUserObject();
					// The Views section gets new, import and export; the other section nodes get
					// no menu.
					if (object instanceof Views) {
						JPopupMenu menu = new JPopupMenu();
						menu.add(VIEWS.NEW_ACTION);
						menu.add(VIEWS.IMPORT_ACTION);
						menu.add(VIEWS.EXPORT_ACTION);
						menu.show(TREE, point.x, point.y);
						return;
					}
					View view;
					// On a change node, the new-change entry acts on the owning view, while
					// duplicate and delete act on the change itself.
					if (object instanceof View) {
						view = (View) object;
					}
					else if (object instanceof Change) {
						view = ((Change) object).VIEW;
					}
					else {
						return;
					}
					JPopupMenu menu = new JPopupMenu();
					menu.add(view.NEW_CHANGE_ACTION);
					menu.add(new AbstractAction("Duplicate " + object) {

						/**
						 * {@inheritDoc}
						 */
						@Override
						public void actionPerformed(ActionEvent event) {
							if (object instanceof View) {
								View view = (View) object;
								// The copy is named from the source with a counter, e.g. view
								// Speed with Speed (1) already taken becomes Speed (2); addView
								// then notifies the listeners, whose viewAdded builds the node.
								View copy = new View(view, VIEWS.getUniqueViewName(view.name + " (%d)"));
								VIEWS.addView(copy);
							}
							else if (object instanceof Change) {
								Change change = (Change) object;
								// The copy belongs to the same view and gets a free name built
								// from the change's text plus a counter before it is added.
								Change copy = new Change(change, change.VIEW);
								copy.name = change.VIEW.getUniqueChangeName(change + " (%d)");
								change.VIEW.addChange(copy);
							}
						}
						
					});
					menu.add(new AbstractAction("Delete " + object) {

						/**
						 * {@inheritDoc}
						 */
						@Override
						public void actionPerformed(ActionEvent event) {
							// Data is updated before the tree; removing the node then fires
							// treeNodesRemoved, which republishes the view list.
							if (object instanceof View) {
								VIEWS.CHILDREN.remove((View) object);
							}
							else if (object instanceof Change) {
								Change change = (Change) object;
								change.VIEW.CHANGES.remove(change);
							}
							else {
								return;
							}
							OPTIONS_MODEL.removeNodeFromParent(node);
						}
						
					});
					menu.show(TREE, point.x, point.y);
				}
			}

		});
		// Row 0 is still the root here because it is hidden only further down, so this opens the
		// three section nodes.
		TREE.expandRow(0);
		// Editing is allowed only for View and Change nodes, judged from the current selection
		// rather than the event's location; any other node refuses and may show a message.
		TREE.setCellEditor(new DefaultTreeCellEditor(TREE, DEFAULT_RENDERER) {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean isCellEditable(EventObject event) {
				TreePath path = TREE.getSelectionPath();
				if (path == null) {
					return false;
				}
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				Object object = node.getUserObject();
				if (object instanceof View || object instanceof Change) {
					return true;
				}
				showHuh(event);
				return false;
			}

		});
		TREE.setCellRenderer(DEFAULT_RENDERER);
		TREE.setDragEnabled(true);
		// In INSERT mode a drop location is a parent path plus a child index, and importData uses
		// that index as the insertion point.
		TREE.setDropMode(DropMode.INSERT);
		TREE.setEditable(true);
		TREE.setRootVisible(false);
		// An unreachable click count stops clicks from toggling expansion, which leaves clicks to
		// selection and editing.
		TREE.setToggleClickCount(Integer.MAX_VALUE);
		// Handles three kinds of drop: views reordered within the Views section, changes moved
		// within a view or copied into another one, and signals dropped into a view, which become
		// a new change.
		TREE.setTransferHandler(new TransferHandler() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				// A paste has no drop location, which importData needs, so it is refused here.
				if (!support.isDrop()) {
					return false;
				}
				// Views are always moved, never copied.
				if (support.isDataFlavorSupported(View.DATA_FLAVOUR)) {
					support.setDropAction(MOVE);
					return true;
				}
				if (support.isDataFlavorSupported(Change.DATA_FLAVOUR)) {
					// Without a drop location or a target view the drop is still accepted as a
					// move; importData then refuses it because it has nowhere to place the
					// changes.
					JTree.DropLocation location = TREE.getDropLocation();
					if (location == null) {
						support.setDropAction(MOVE);
						return true;
					}
					View targetView = getTargetView(location);
					if (targetView == null) {
						support.setDropAction(MOVE);
						return true;
					}
					try {
						// Determine action based on whether we have this change in the target view.
						Iterator<Change> iterator = ((List<Change>) support.getTransferable().getTransferData(Change.DATA_FLAVOUR)).iterator();
						if (iterator.hasNext()) {
							Change change = iterator.next();
							support.setDropAction(targetView.CHANGES.indexOf(change) < 0 ? COPY : MOVE);
						}
					}
					catch (UnsupportedFlavorException | IOException exception) {
						LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
					}
					return true;
				}
				// Signals are accepted only when the source allows copying; they always become a
				// new change and are never taken from the source.
				if (support.isDataFlavorSupported(Signal.DATA_FLAVOUR) && (support.getSourceDropActions() & COPY) == COPY) {
					support.setDropAction(COPY);
					return true;
				}
				System.out.println("Can import(" + support + "): nope");
				return false;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Transferable createTransferable(JComponent c) {
				// Only View and Change user objects are packed; section nodes in the selection are
				// left out of the transfer.
				TreePath[] paths = TREE.getSelectionPaths();
				final List<Object> TRANSFER_DATA = new ArrayList<>(paths.length);
				for (TreePath path : paths) {
					Object node = path.getLastPathComponent();
					if (node instanceof DefaultMutableTreeNode) {
						Object object = ((DefaultMutableTreeNode) node).getUserObject();
						if (object instanceof View || object instanceof Change) {
							TRANSFER_DATA.add(object);
						}
					}
				}
				return new Transferable() {

					/**
					 * {@inheritDoc}
					 */
					@Override
					public List<Object> getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						// The same list comes back whatever flavour is asked for, so a mixed
						// selection hands views and changes together to whichever branch of
						// importData runs.
						return TRANSFER_DATA;
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					public DataFlavor[] getTransferDataFlavors() {
						// One flavour per packed object, so a flavour repeats when several items
						// share a type; a two-change selection lists Change.DATA_FLAVOUR twice.
						DataFlavor[] out = new DataFlavor[TRANSFER_DATA.size()];
						for (int i = 0; i < out.length; i++) {
							Object object = TRANSFER_DATA.get(i);
							if (object instanceof View) {
								out[i] = View.DATA_FLAVOUR;
							}
							else if (object instanceof Change) {
								out[i] = Change.DATA_FLAVOUR;
							}
						}
						return out;
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					public boolean isDataFlavorSupported(DataFlavor flavour) {
						// True when any listed flavour equals the one asked for.
						boolean out = false;
						for (DataFlavor dataFlavor : getTransferDataFlavors()) {
							out |= dataFlavor.equals(flavour);
						}
						return out;
					}
					
				};
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getSourceActions(JComponent c) {
				// Both actions are offered; canImport picks one of them for each drop.
				return MOVE | COPY;
			}

			// Maps a drop path to a view: a View node gives itself, a Change node gives its owning
			// view, and anything else, such as a section node, gives null.
			private View getTargetView(JTree.DropLocation dropLocation) {
				View out = null;
				Object node = dropLocation.getPath().getLastPathComponent();
				if (node instanceof DefaultMutableTreeNode) {
					Object object = ((DefaultMutableTreeNode) node).getUserObject();
					if (object instanceof View) {
						out = (View) object;
					}
					else if (object instanceof Change) {
						out = ((Change) object).VIEW;
					}
				}
				return out;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				// Re-running canImport also sets the drop action for this transfer.
				if (!canImport(support)) {
					return false;
				}
				JTree.DropLocation dropLocation = TREE.getDropLocation();
				if (dropLocation == null) {
					return false;
				}
				View targetView = getTargetView(dropLocation);
				// Insertion index among the children of the drop path.
				int idx = dropLocation.getChildIndex();
				// Signals only make a change when dropped inside a view; dropped between views or
				// on a section they fall through and are refused.
				if (targetView != null && support.isDataFlavorSupported(Signal.DATA_FLAVOUR)) {
					// Import signal list to create change.
					List<Signal> list;
					try {
						list = (List<Signal>) support.getTransferable().getTransferData(Signal.DATA_FLAVOUR);
					}
					catch (UnsupportedFlavorException | IOException exception) {
						LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
						return false;
					}
					if (list.isEmpty()) {
						return false;
					}
					String name = list.get(0).getTag();
					Change.Condition condition;
					String pattern;
					// One signal gives an EQUALS match on its tag; several give a PATTERN
					// alternation of quoted tags. E.g. tags A and B give the name A + B and the
					// pattern (\QA\E|\QB\E), where \Q and \E stop regex characters in a tag from
					// acting as syntax.
					switch (list.size()) {
					default:
						condition = Change.Condition.PATTERN;
						pattern = "(\\Q" + name + "\\E";
						for (int i = 1; i < list.size(); i++) {
							Signal signal = list.get(i);
							name += " + ";
							name += signal.getTag();
							pattern += "|\\Q";
							pattern += signal.getTag();
							pattern += "\\E";
						}
						pattern += ")";
						break;
					case 1:
						condition = Change.Condition.EQUALS;
						pattern = name;
					}
					// The new change matches on the TAG property and goes in at the drop index of
					// the target view.
					Change change = new Change(name, Change.Property.TAG, condition, pattern, targetView);
					targetView.addChange(change, idx);
					return true;
				}
				if (support.isDataFlavorSupported(View.DATA_FLAVOUR)) {
					Transferable transferable = support.getTransferable();
					List<View> list;
					try {
						list = (List<View>) transferable.getTransferData(View.DATA_FLAVOUR);
					}
					catch (UnsupportedFlavorException | IOException exception) {
						LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
						return false;
					}
					// Views not found in CHILDREN fail the remove and are skipped. The index drops
					// by one when the view came from above the drop point: with [A, B, C],
					// dropping A at 2 removes it to give [B, C] and inserts at 1, giving [B, A,
					// C]. Math.min keeps the index inside the shortened list.
					for (View v : list) {
						int oldIdx = VIEWS.CHILDREN.indexOf(v);
						if (VIEWS.CHILDREN.remove(v)) {
							VIEWS.CHILDREN.add(Math.min(oldIdx < idx ? idx - 1 : idx, VIEWS.CHILDREN.size()), v);
							// viewMoved rebuilds the whole Views subtree from CHILDREN and selects
							// the moved view.
							viewMoved(new View.ViewEvent(v));
						}
					}
					return true;
				}
				// Change drops need a target view; dropped between views they are refused.
				if (targetView != null && support.isDataFlavorSupported(Change.DATA_FLAVOUR)) {
					Transferable transferable = support.getTransferable();
					List<Change> list;
					try {
						list = (List<Change>) transferable.getTransferData(Change.DATA_FLAVOUR);
					}
					catch (UnsupportedFlavorException | IOException exception) {
						LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
						return false;
					}
					// A change not yet in the target view is copied there at the drop index; one
					// already in it is taken out and reinserted with the same one-down shift used
					// for views, then listeners hear that it moved. A failed removal ends the drop
					// with false and leaves earlier moves applied.
					for (Change change : list) {
						int oldIdx = targetView.CHANGES.indexOf(change);
						if (oldIdx < 0) {
							// Copy change to target view.
							targetView.addChange(new Change(change, targetView), idx);
						}
						else if (change.VIEW.CHANGES.remove(change)) {
							// Move change within local list.
							change.VIEW.CHANGES.add(oldIdx < idx ? idx - 1 : idx, change);
							change.VIEW.fireChangeMoved(new View.ChangeEvent(change));
						}
						else {
							return false;
						}
					}
					return true;
				}
				// Reached for unknown flavours and for Change drops without a target view.
				return false;
			}
			
		});
		// Construct final layout.
		super.setContentPane(Skin.makePanel(makeSplitPane()));
		// With DO_NOTHING_ON_CLOSE set below, closing the window only runs exit, which disposes
		// this frame and ends the process if no other frame is displayable.
		super.addWindowListener(new WindowAdapter() {
		
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void windowClosing(WindowEvent event) {
				exit();
			 }
		 	
		});
		super.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		super.setIconImages(Skin.iconImages());
		// pack lays out the components before the fixed 800 by 700 size replaces the packed size.
		super.pack();
		super.setSize(new Dimension(800, 700));
		super.setLocationByPlatform(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeAdded(View.ChangeEvent event) {
		// The view node is found by comparing node text with the change's view name, so this
		// depends on the node text being that name and on names being unique, which the rename
		// handler keeps.
		for (int i = 0; i < VIEWS_NODE.getChildCount(); i++) {
			MutableTreeNode viewNode = (MutableTreeNode) VIEWS_NODE.getChildAt(i);
			if (!viewNode.toString().equals(event.CHANGE.VIEW.name)) {
				continue;
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(event.CHANGE, false);
			// The node goes in at the change's position in its view's list, so the list must
			// already hold the change; selecting the node opens its editor.
			int idx = event.CHANGE.VIEW.CHANGES.indexOf(event.CHANGE);
			OPTIONS_MODEL.insertNodeInto(node, viewNode, idx);
			TREE.setSelectionPath(new TreePath(node.getPath()));
			TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeChanged(View.ChangeEvent event) {
		// Edits that keep the tree's shape only need the view list republished.
		TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeMoved(View.ChangeEvent event) {
		// Rebuilds every change node of the affected view from its CHANGES list, because the list
		// order changed and the nodes must follow it.
		for (int i = 0; i < VIEWS_NODE.getChildCount(); i++) {
			DefaultMutableTreeNode viewNode = (DefaultMutableTreeNode) VIEWS_NODE.getChildAt(i);
			if (!event.CHANGE.VIEW.equals((View) viewNode.getUserObject())) {
				continue;
			}
			// Children are copied into a set before removal, because removing nodes while
			// enumerating them would disturb the enumeration.
			Enumeration<TreeNode> children = viewNode.children();
			Set<MutableTreeNode> changeNodes = new HashSet<>();
			while (children.hasMoreElements()) {
				changeNodes.add((DefaultMutableTreeNode) children.nextElement());
			}
			for (MutableTreeNode changeNode : changeNodes) {
				OPTIONS_MODEL.removeNodeFromParent(changeNode);
			}
			for (Change change : event.CHANGE.VIEW.CHANGES) {
				DefaultMutableTreeNode changeNode = new DefaultMutableTreeNode(change, false);
				OPTIONS_MODEL.insertNodeInto(changeNode, viewNode, viewNode.getChildCount());
				// Each insert replaces the selection, so the view's last change ends up selected.
				TREE.setSelectionPath(new TreePath(changeNode.getPath()));
			}
			TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
		}
	}

    /**
     * Dispose frame and conditionally exit application.
     * This method disposes frame and when no other frames displayable, exits application.
     */
    private void exit() {
    	// Hidden and disposed first, so this frame no longer counts as displayable in the check
    	// below.
    	setVisible(false);
    	dispose();
		// Any other displayable frame keeps the process alive; System.exit runs only when none is
		// left.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isDisplayable()) {
				return;
			}
		}
		System.exit(0);
    }

    /**
     * Fills the Views subtree from the data, wires tree edits and view events back to the data,
     * and returns the split pane holding the tree and the editor.
     */
    private JSplitPane makeSplitPane() {
    	// Insert viewers and their changes to the tree.
    	for (View view : VIEWS.CHILDREN) {
    		MutableTreeNode viewNode = new DefaultMutableTreeNode(view);
    		OPTIONS_MODEL.insertNodeInto(viewNode, VIEWS_NODE, VIEWS_NODE.getChildCount());
    		for (Change change : view.CHANGES) {
    			MutableTreeNode changeNode = new DefaultMutableTreeNode(change, false);
    			OPTIONS_MODEL.insertNodeInto(changeNode, viewNode, viewNode.getChildCount());
    		}
    	}
    	// Changes in tree (typically user editing nodes).
    	OPTIONS_MODEL.addTreeModelListener(new TreeModelListener() {

    		/**
    		 * {@inheritDoc}
    		 */
			@Override
			public void treeNodesChanged(TreeModelEvent event) {
				// The event path ends at the parent of the edited node. After an in-place edit
				// DefaultTreeModel has put the typed String in place of the child's user object,
				// so each branch copies the text into a name and puts the real object back.
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) event.getTreePath().getLastPathComponent();
				Object object = parent.getUserObject();
				int[] indices = event.getChildIndices();
				// Only the first changed child is handled; events without child indices, such as a
				// change to the root itself, are ignored.
				int idx = (indices == null) ? -1 : indices[0];
				if (idx < 0) { // no child index has been changed
					return;
				}
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(idx);
				// When the parent is the root, renaming a section is cancelled and may show a
				// message.
				if (object instanceof String) { // name of root node has changed
					System.out.println("treeNodesChanged() parent.getUserObject(): " + object);
					if (ROOT_NODE.equals(parent)) {
						TREE.cancelEditing();
						showHuh(event);
						return;
					}
					// Any other String parent has its child index taken as a position in CHILDREN,
					// and a String child becomes that view again under its new name.
					View view = VIEWS.CHILDREN.get(idx);
					Object userObject = child.getUserObject();
					if (userObject instanceof String) {
						view.name = (String) userObject;
						child.setUserObject(view);
					}
				}
				else if (object instanceof View) {
					// A change was renamed under its view: the index picks the change from the
					// view's CHANGES list, which has to match the tree order.
					if (idx >= 0) {
						View view = (View) object;
						Change change = view.CHANGES.get(idx);
						Object userObject = child.getUserObject();
						if (userObject instanceof String) {
							change.name = (String) userObject;
							child.setUserObject(change);
						}
					}
				}
				else if (object instanceof Views) {
					// A view was renamed: a name already held by any view, the renamed view
					// included, is swapped back for the old name, so names stay unique. E.g. with
					// views X and Y, renaming Y to X keeps Y. Either way the node gets its View
					// object back.
					View target = VIEWS.CHILDREN.get(idx);
					Object userObject = child.getUserObject();
					if (userObject instanceof String) {
						String name = (String) userObject; // the new name
						// If new name is already in use, fall back on the old name of the target view.
						for (View peer : VIEWS.CHILDREN) {
							if (peer.name.equals(name)) {
								name = target.name;
								showHuh(event);
								break;
							}
						}
						// Now apply the name, which is in principle acceptable.
						// This prevents the name of a view being replaced by a name of another view, also in view data model.
						target.name = name;
						child.setUserObject(target);
					}
				}
				// Reached by every branch except the root case and the case with no child index.
				TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
			}

    		/**
    		 * {@inheritDoc}
    		 */
			@Override
			public void treeNodesInserted(TreeModelEvent event) {
			}

    		/**
    		 * {@inheritDoc}
    		 */
			@Override
			public void treeNodesRemoved(TreeModelEvent event) {
				// NOTE we can, in principle, determine what nodes have been removed, but we don't.
				TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
			}

    		/**
    		 * {@inheritDoc}
    		 */
			@Override
			public void treeStructureChanged(TreeModelEvent event) {
			}
			
    	});
    	// Register view change listener to update tree nodes.
		View.addChangeListener(this);
		// Create the panel that will hold the editor or otherwise set options.
        final JPanel EMPTY_PANEL = new JPanel() {

        	// Paints a vertical gradient from white at the top to the skin gray at the bottom,
        	// then the faded logo; the panel is not opaque, so this painting alone fills it.
        	@Override
        	protected void paintComponent(java.awt.Graphics g) {
        		Graphics2D g2 = (Graphics2D) g;
        		g2.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, getHeight(), Skin.GRADIENT_GRAY));
        		g.fillRect(0, 0, getWidth(), getHeight());
        		if (BG_IMAGE != null) {
        			// Centring offsets go negative when the panel is smaller than the image, which
        			// crops it equally on both sides.
        			g2.drawImage(BG_IMAGE, (getWidth() - BG_IMAGE.getWidth()) / 2, (getHeight() - BG_IMAGE.getHeight()) / 2, null);
        		}
        	}

        };
        EMPTY_PANEL.setOpaque(false);
    	// The tree scrolls on the left; the right side starts as the empty panel and is swapped by
    	// the selection listener.
    	final JSplitPane out = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(TREE), EMPTY_PANEL);
    	out.setBackground(Skin.transparent);
    	out.setBorder(null);
    	out.setOneTouchExpandable(true);
    	out.setOpaque(false);
    	// A resize weight of 0.5 shares extra width equally between the tree and the editor.
    	out.setResizeWeight(0.5);
    	// Construct editor to handle tree selection events (editing of selected nodes).
    	TREE.addTreeSelectionListener(event -> {
			JTree source = (JTree) event.getSource();
			DefaultMutableTreeNode last = (DefaultMutableTreeNode) source.getLastSelectedPathComponent();
			if (last == null) {
				out.setRightComponent(EMPTY_PANEL);
				return;
			}
			Object object = last.getUserObject();
			if (object instanceof View) {
				View selectedView = (View) object;
				out.setRightComponent(selectedView.makePanel());
			}
			else if (object instanceof Change) {
				Change selectedChange = (Change) object;
				out.setRightComponent(Skin.makeScrollPane(selectedChange.makePanel()));
			}
			else if (object instanceof OptionsSection) {
				out.setRightComponent(((OptionsSection) object).makePanel());
			}
			else {
				out.setRightComponent(EMPTY_PANEL);
			}
    	});
    	TREE.setCellRenderer(DEFAULT_RENDERER);
    	return out;
    }

	/**
	 * Selects each top-level section whose text equals the argument; a section's text is its
	 * simple class name, such as Graphics or Network. An unknown name leaves the selection
	 * unchanged.
	 */
	void setFocus(String focusModule) {
		for (int i = 0; i < ROOT_NODE.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) ROOT_NODE.getChildAt(i);
			if (node.toString().equals(focusModule)) {
				TREE.setSelectionPath(new TreePath(node.getPath()));
			}
		}
	}

	/**
	 * Shows one random message for a refused edit, but only while the flag is set; clearing it
	 * first limits this to one message each time the flag is set.
	 */
	private void showHuh(EventObject event) {
		if (!showHuh) {
			return;
		}
		showHuh = false;
		// Mouse events use MOUSE_HUH, and any other event, tree model events included, uses
		// KEY_HUH; nextInt gives an index from zero up to length minus one.
		String[] huh = (event instanceof MouseEvent) ? MOUSE_HUH : KEY_HUH;
		final int x = ThreadLocalRandom.current().nextInt(huh.length);
		final JFrame dialog = new JFrame(APP_NAME);
		// Excluded from toolkit modality so that toolkit-modal dialogs do not block the message
		// window.
		dialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
		Skin.showOptionDialog(dialog, huh[x], new JButton[] { new JButton(new AbstractAction("Sorry") {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}

		}) }, null, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void viewAdded(View.ViewEvent event) {
		// Append a tree node for the added view.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(event.VIEW);
		// Appended last, matching addView, which appends to CHILDREN before notifying listeners.
		OPTIONS_MODEL.insertNodeInto(node, VIEWS_NODE, VIEWS_NODE.getChildCount());
		TREE.setSelectionPath(new TreePath(node.getPath())); // Select the new node so its editor is shown.

		// Change nodes are leaves at the same indices as in the view's CHANGES list.
		for (int i = 0; i < event.VIEW.CHANGES.size(); i++) {
			// Add change to view node on correct index event.
			OPTIONS_MODEL.insertNodeInto(new DefaultMutableTreeNode(event.VIEW.CHANGES.get(i), false), node, i);
		}
		TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void viewMoved(View.ViewEvent event) {
		// Rebuilds the Views subtree in CHILDREN order; the old nodes are collected into a set
		// first so removing them does not disturb the enumeration.
		Enumeration<TreeNode> children = VIEWS_NODE.children();
		Set<MutableTreeNode> viewNodes = new HashSet<>();
		while (children.hasMoreElements()) {
			viewNodes.add((DefaultMutableTreeNode) children.nextElement());
		}
		for (MutableTreeNode viewNode : viewNodes) {
			OPTIONS_MODEL.removeNodeFromParent(viewNode);
		}
		for (int i = 0; i < VIEWS.CHILDREN.size(); i++) {
			View view = VIEWS.CHILDREN.get(i);
			DefaultMutableTreeNode viewNode = new DefaultMutableTreeNode(view, true);
			OPTIONS_MODEL.insertNodeInto(viewNode, VIEWS_NODE, i);
			for (int j = 0; j < view.CHANGES.size(); j++) {
				OPTIONS_MODEL.insertNodeInto(new DefaultMutableTreeNode(view.CHANGES.get(j), false), viewNode, j);
			}
			// Only the moved view is selected, which opens its editor.
			if (view.equals(event.VIEW)) {
				TREE.setSelectionPath(new TreePath(viewNode.getPath()));
			}
		}
		// reload makes the tree redraw the rebuilt subtree in one step.
		OPTIONS_MODEL.reload(VIEWS_NODE);
		TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void viewRemoved(View.ViewEvent event) {
		// Data is removed first; the node is then found by its user object, and removing it also
		// fires treeNodesRemoved.
		VIEWS.CHILDREN.remove(event.VIEW);
		for (int i = 0; i < VIEWS_NODE.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) VIEWS_NODE.getChildAt(i);
			if (event.VIEW.equals(node.getUserObject())) {
				OPTIONS_MODEL.removeNodeFromParent(node);
				TrendGUI.fireViewsChanged(VIEWS.CHILDREN);
				break;
			}
		}
	}

	/**
	 * The graphics options section.
	 */
	private class Graphics extends OptionsSection {

		/**
		 * Builds one labelled combo box for each rendering hint key in Skin.HINTS, then a line
		 * samples limit spinner and a parallel painting checkbox, each writing its setting back as
		 * soon as it changes.
		 */
		public JPanel makePanel() {
			JPanel out = super.makePanel();
			out.setLayout(new BoxLayout(out, BoxLayout.PAGE_AXIS));
			// Now create a list of rendering hint choosers.
			final JPanel hintsPanel = new JPanel();
			hintsPanel.setBorder(Skin.getBorder("Rendering"));
			hintsPanel.setLayout(new GridBagLayout());
			hintsPanel.setOpaque(false);
			out.add(hintsPanel);
			ActionListener actionListener = new ActionListener() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					// The shared listener reads the hint key from the combo box's client property,
					// so one listener serves every box.
					Object source = event.getSource();
					if (source instanceof JComboBox) {
						final JComboBox comboBox = (JComboBox) event.getSource();
						Skin.setRenderingHint((RenderingHints.Key) comboBox.getClientProperty("key"), comboBox.getSelectedItem());
					}
				}

			};
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.BASELINE_LEADING;
			c.fill = GridBagConstraints.HORIZONTAL;
			// gridy starts at -1 so the first increment puts the first row at 0.
			c.gridy = -1;
			c.insets = new Insets(0, 2, 0, 2);
			for (RenderingHints.Key key : Skin.HINTS.keySet()) {
				Object[] values = Skin.HINTS.get(key);
				final JComboBox comboBox = new JComboBox(values);
				comboBox.putClientProperty("key", key);
				// A box keeps its first value selected when the skin holds no current value for
				// the key.
				if (Skin.RENDERING_HINTS.get(key) != null) {
					comboBox.setSelectedItem(Skin.RENDERING_HINTS.get(key));
				}
				comboBox.addActionListener(actionListener);
				c.gridx = 0;
				c.gridy++;
				// The label is the key's text in lower case with enable, key and method and their
				// leading spaces removed; e.g. Text Antialiasing Key becomes text antialiasing
				// key, then text antialiasing, then text anti-aliasing.
				hintsPanel.add(new JLabel(key.toString().toLowerCase().replaceAll("\\s*(enable|key|method)", "").replace("antialiasing", "anti-aliasing")), c);
				c.gridx++;
				hintsPanel.add(comboBox, c);
			}
			// Add line samples limit.
			c.gridx = 0;
			c.gridy++;
			hintsPanel.add(new JLabel("line samples limit (experimental)"), c);
			c.gridx++;
			// Range 8 to Short.MAX_VALUE (32767) in steps of 1; SpinnerNumberModel rejects a
			// starting lineLimit outside that range with IllegalArgumentException.
			final SpinnerNumberModel LINE_LIM_MODEL = new SpinnerNumberModel(AxesSignal.lineLimit, 8, Short.MAX_VALUE, 1);
			LINE_LIM_MODEL.addChangeListener(new ChangeListener() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void stateChanged(ChangeEvent event) {
					AxesSignal.lineLimit = LINE_LIM_MODEL.getNumber().intValue();
				}

			});
			hintsPanel.add(new JSpinner(LINE_LIM_MODEL), c);
			// Add parallel painting.
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy++;
			hintsPanel.add(new JCheckBox(new AbstractAction("parallel painting (experimental)") {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					AxesSignal.parallelPainting = ((AbstractButton) event.getSource()).isSelected();
				}

			}), c);
			return out;
		}

	}

	/**
	 * The network options section.
	 */
	private class Network extends OptionsSection {

		/**
		 * Shows the current proxy from com.zenvitix.Network and writes all settings back whenever
		 * any field is committed.
		 */
		public JPanel makePanel() {
			JPanel out = super.makePanel();
			out.setLayout(new BoxLayout(out, BoxLayout.PAGE_AXIS));
			// Now create the proxy settings panel.
			final JPanel proxyPanel = new JPanel();
			proxyPanel.setBorder(Skin.getBorder("Proxy"));
			proxyPanel.setLayout(new GridBagLayout());
			proxyPanel.setOpaque(false);
			out.add(proxyPanel);
			Proxy proxy = com.zenvitix.Network.getProxy();
			String auth = com.zenvitix.Network.getProxyAuth();
			// Host, port and credential fields are enabled only for proxy types other than DIRECT.
			boolean enable = !Proxy.Type.DIRECT.equals(proxy.type());
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			final JComboBox<Proxy.Type> TYPE_COMBO = new JComboBox<>(Proxy.Type.values());
			TYPE_COMBO.setSelectedItem(proxy.type());
			// A proxy with no address shows an empty host and port 80.
			final JTextField HOST_FIELD = new JTextField((address == null) ? "" : address.getHostString(), 18);
			HOST_FIELD.setEnabled(enable);
			HOST_FIELD.setToolTipText("Enter proxy host address");
			final SpinnerNumberModel PORT_MODEL = new SpinnerNumberModel((address == null) ? 80 : address.getPort(), 1, 65535, 1);
			final JSpinner PORT_SPINNER = new JSpinner(PORT_MODEL);
			PORT_SPINNER.setEnabled(enable);
			PORT_SPINNER.setToolTipText("Select proxy port number");
			// Stored credentials have the form user:password and are split at the first colon
			// only, so a password may contain colons; e.g. u:p:q gives user u and password p:q.
			// Empty credentials leave both fields empty.
			final JTextField USER_FIELD = new JTextField(auth.isEmpty() ? "" : auth.split(":", 2)[0], 18);
			USER_FIELD.setEnabled(enable);
			USER_FIELD.setToolTipText("Enter username when proxy requires explicit authentication (optionally include domain)");
			final JTextField PASS_FIELD = new JPasswordField(auth.isEmpty() ? "" : auth.split(":", 2)[1], 18);
			PASS_FIELD.setEnabled(enable);
			PASS_FIELD.setToolTipText("Enter password when proxy requires explicit authentication");
			ActionListener actionListener = new ActionListener() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					// Any commit reads every field, so the five settings are saved together; the
					// fields are then enabled or disabled to match the type.
					Proxy.Type type = TYPE_COMBO.getItemAt(TYPE_COMBO.getSelectedIndex());
					String host = HOST_FIELD.getText();
					String user = USER_FIELD.getText();
					String pass = PASS_FIELD.getText();
					int port = PORT_MODEL.getNumber().intValue();
					com.zenvitix.Network.setProxyType(type);
					com.zenvitix.Network.setProxyHost(host);
					com.zenvitix.Network.setProxyPort(port);
					com.zenvitix.Network.setProxyAuth(user, pass);
					boolean direct = Proxy.Type.DIRECT.equals(type);
					HOST_FIELD.setEnabled(!direct);
					PORT_SPINNER.setEnabled(!direct);
					USER_FIELD.setEnabled(!direct);
					PASS_FIELD.setEnabled(!direct);
					System.out.println(direct ? Proxy.NO_PROXY : new Proxy(type, new InetSocketAddress(host, port)));
					System.out.println(com.zenvitix.Network.getProxy());
				}

			};
			TYPE_COMBO.addActionListener(actionListener);
			HOST_FIELD.addActionListener(actionListener);
			USER_FIELD.addActionListener(actionListener);
			PASS_FIELD.addActionListener(actionListener);
			// Spinners fire no action events, so spinner changes call the same listener with a
			// null event, which it never reads.
			PORT_SPINNER.addChangeListener(new ChangeListener() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void stateChanged(ChangeEvent event) {
					actionListener.actionPerformed(null);
				}

			});
			// Five rows of label and control, with gridy stepped from -1 as in the graphics
			// section.
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.BASELINE_LEADING;
			c.gridy = -1;
			c.insets = new Insets(0, 2, 0, 2);
			c.gridx = 0;
			c.gridy++;
			proxyPanel.add(new JLabel("proxy type"), c);

			c.gridx++;
			proxyPanel.add(TYPE_COMBO, c);
			c.gridx = 0;
			c.gridy++;
			proxyPanel.add(new JLabel("host address"), c);
			c.gridx++;
			proxyPanel.add(HOST_FIELD, c);
			c.gridx = 0;
			c.gridy++;
			proxyPanel.add(new JLabel("port"), c);
			c.gridx++;
			proxyPanel.add(PORT_SPINNER, c);
			c.gridx = 0;
			c.gridy++;
			proxyPanel.add(new JLabel("username"), c);
			c.gridx++;
			proxyPanel.add(USER_FIELD, c);
			c.gridx = 0;
			c.gridy++;
			proxyPanel.add(new JLabel("password"), c);
			c.gridx++;
			proxyPanel.add(PASS_FIELD, c);
			return out;
		}

	}

	/**
	 * The abstract base class for an options section.
	 */
	abstract class OptionsSection {

		/**
		 * Create the panel containing the options section controls.
		 * @return the panel to add to the options controls pane.
		 */
		JPanel makePanel() {
			// Base panel for every section, not opaque so whatever lies behind it shows through.
			JPanel out = new JPanel();
			out.requestFocusInWindow();
			out.setOpaque(false);
			return out;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			// The simple class name is both the tree text of a section node and what setFocus
			// matches.
			return getClass().getSimpleName();
		}

	}

	/**
	 * The viewers shortcut options section.
	 */
	private class Views extends OptionsSection {

		/**
		 * Last file imported or exported, shared by both actions; it starts null and defaults to
		 * views.xml in TrendGUI.lastDir on first use.
		 */
		private File file = null;
		/**
		 * The views this frame edits; their order is the order of nodes under the Views node and
		 * the order published by fireViewsChanged.
		 */
		private final List<View> CHILDREN;
		private final Action NEW_ACTION;
		private final Action IMPORT_ACTION;
		private final Action EXPORT_ACTION;
		
		/**
		 * Create a view options section containing the given list of views.
		 * @param views the initial views
		 */
		Views(Collection<View> views) {
			super();
			// Copied into a new list, so adding or removing views here leaves the caller's
			// collection as it was.
			CHILDREN = new ArrayList<>(views);
			NEW_ACTION = new AbstractAction("New View") {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					// New views get the first free name of the form View 1, View 2 and so on.
					addView(new View(getUniqueViewName("View %d")));
				}

			};
			IMPORT_ACTION = new AbstractAction("Import Views...") {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					// The event's action command is used as the file dialog title.
					load(event.getActionCommand());
				}

			};
			EXPORT_ACTION = new AbstractAction("Export Views...") {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					store(event.getActionCommand());
				}

			};
			EXPORT_ACTION.putValue(Action.SHORT_DESCRIPTION, "Store views in order to work with different data sets (signals) or to use them on another computer.");
		}

		/**
		 * Appends the view, then notifies each listener in View.CHANGE_LISTENERS so the tree can
		 * add its node.
		 */
		void addView(View view) {
			CHILDREN.add(view);
			View.ViewEvent viewEvent = new View.ViewEvent(view);
			for (View.ChangeListener listener : View.CHANGE_LISTENERS) {
				listener.viewAdded(viewEvent);
			}
		}

		/**
		 * Counts up from 1 and returns the first formatted name that no view holds; e.g. with View
		 * 1 and View 3 taken, View %d yields View 2. The pattern needs one integer placeholder.
		 */
		String getUniqueViewName(String pattern) {
			int i = 0;
			Set<String> names = new HashSet<>();
			for (View view : CHILDREN) {
				names.add(view.name);
			}
			String out;
			do {
				out = String.format(pattern, ++i);
			}
			while (names.contains(out));
			return out;
		}

		/**
		 * Replaces all views with those read from a chosen XML file; a file that fails to load
		 * changes nothing.
		 */
		private void load(final String title) {
			if (file == null) {
				file = new File(TrendGUI.lastDir, "views.xml");
			}
			JFileChooser chooser = new JFileChooser(file.getParentFile());
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setDialogTitle(title);
			chooser.setFileFilter(FileIO.Type.XML.FILE_FILTER);
			// The last file is preselected only if it exists.
			if (file.exists()) {
				chooser.setSelectedFile(file);
			}
			switch (chooser.showOpenDialog(OptionsGUI.this)) {
				case JFileChooser.APPROVE_OPTION:
					file = chooser.getSelectedFile();
					Document doc;
					try {
						doc = FileIO.loadXML(file);
					}
					catch (IOException | ParserConfigurationException | SAXException ex) {
						return;
					}
					// All view elements in the namespace are read, wherever they sit in the
					// document.
					NodeList viewList = doc.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "view");
					// Each viewRemoved call takes the first view out of CHILDREN and its node out
					// of the tree, so the loop ends once the list is empty.
					while (!CHILDREN.isEmpty()) {
						viewRemoved(new View.ViewEvent(CHILDREN.get(0)));
					}
					for (int i = 0; i < viewList.getLength(); i++) {
						addView(new View(viewList.item(i)));
					}
					TrendGUI.fireViewsChanged(CHILDREN);
					break;
				default:
					// On cancel or error the browsed directory is kept with the old file name, so
					// the next dialog opens there.
					file = new File(chooser.getCurrentDirectory(), file.getName());
			}
		}

		/**
		 * The Views section editor offers the same three actions as its right-click menu.
		 */
		public JPanel makePanel() {
			JPanel out = super.makePanel();
			out.add(new JButton(NEW_ACTION));
			out.add(new JButton(IMPORT_ACTION));
			out.add(new JButton(EXPORT_ACTION));
			return out;
		}

		/**
		 * Writes all views to a chosen XML file under a views root element, asks before
		 * overwriting, and writes the file in a background task.
		 */
		private void store(String title) {
			final FileNameExtensionFilter fileFilter = FileIO.Type.XML.FILE_FILTER;
			if (file == null) {
				file = new File(TrendGUI.lastDir, "views.xml");
			}
			JFileChooser chooser = new JFileChooser(file.getParentFile());
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setDialogTitle(title);
			chooser.setFileFilter(fileFilter);
			chooser.setSelectedFile(file);
			switch (chooser.showSaveDialog(OptionsGUI.this)) {
				case JFileChooser.APPROVE_OPTION:
					Document doc;
					try {
						doc = FileIO.newXMLDocument();
					}
					catch (ParserConfigurationException ex) {
						return;
					}
					// Each view adds its own element, in CHILDREN order.
					Element views = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "views");
					doc.appendChild(views);
					for (View view : CHILDREN) {
						views.appendChild(view.makeElement(doc));
					}
					file = chooser.getSelectedFile();
					// A name the XML filter rejects gets the filter's first extension appended.
					if (!fileFilter.accept(file)) {
						file = new File(file.getParentFile(), file.getName() + "." + fileFilter.getExtensions()[0]);
					}
					// The task returns a failure instead of throwing it; done logs that failure or
					// one raised by get, and resets the cursor even after cancellation.
					final SwingWorker<Exception, Void> storeTask = new SwingWorker<Exception, Void>() {

						@Override
						public Exception doInBackground() {
							OptionsGUI.this.setCursor(Skin.WAIT_CURSOR);
							try {
								FileIO.storeXML(file, doc);
							}
							catch (IOException | TransformerException exception) {
								return exception;
							}
							return null;
						}

						@Override
						public void done() {
							if (!isCancelled()) {
								Exception exception = null;
								try {
									exception = get();
								}
								catch (InterruptedException | ExecutionException ex) {
									exception = ex;
								}
								finally {
									if (exception != null) {
										LOGGER.log(Level.SEVERE, "Failure storing views", exception);
									}
								}
							}
							OptionsGUI.this.setCursor(null);
						}

					};
					// An existing file needs confirmation: OK runs the task and Cancel cancels it,
					// and a task cancelled before it starts never runs.
					if (file.exists()) {
						final JFrame dialog = new JFrame(APP_NAME + " >> Replace");
						AbstractAction okAction = new AbstractAction("OK") {

							/**
							 * {@inheritDoc}
							 */
							@Override
							public void actionPerformed(ActionEvent event) {
								dialog.dispose();
								storeTask.execute();
							}

						};
						final AbstractAction disposeAction = new AbstractAction("Cancel") {

							/**
							 * {@inheritDoc}
							 */
							@Override
							public void actionPerformed(ActionEvent event) {
								dialog.dispose();
								storeTask.cancel(false);
							}

						};
						AbstractAction enterAction = new AbstractAction() {
						
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void actionPerformed(ActionEvent event) {
								// Enter clicks whichever button has focus, so it confirms or
								// cancels depending on focus.
								Component focusOwner = dialog.getFocusOwner();
								if (focusOwner != null && focusOwner instanceof AbstractButton)
								{
									((AbstractButton) focusOwner).doClick();
								}
							 }
						 	
						 };
						final JButton okButton = new JButton(okAction);
						final JButton cancelButton = new JButton(disposeAction);
						okButton.setMnemonic(KeyEvent.VK_O);
						cancelButton.setMnemonic(KeyEvent.VK_C);
						Skin.showOptionDialog(dialog, "Replace existing file?\n" + file, new JButton[] { okButton, cancelButton }, null, OptionsGUI.this);
						JComponent contentPane = (JComponent) dialog.getContentPane();
						contentPane.getActionMap().put("disposeAction", disposeAction);
						contentPane.getActionMap().put("enterAction", enterAction);
						// Escape maps to Cancel and Enter to the focused button, whichever
						// component in the dialog has focus.
						contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "disposeAction");
						contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction");
					}
					else {
						storeTask.execute();
					}
					break;
				default:
					// As in load, a cancelled dialog only keeps the browsed directory.
					file = new File(chooser.getCurrentDirectory(), file.getName());
			}
		}

	}

}

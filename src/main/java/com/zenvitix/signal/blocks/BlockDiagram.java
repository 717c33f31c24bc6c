package com.zenvitix.signal.blocks;

import com.zenvitix.FileIO;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.Signal;
import com.zenvitix.signal.SignalEvent;
import com.zenvitix.signal.TrendGUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Graphical realization of a block diagram.
 *
 */
public class BlockDiagram extends JComponent implements FocusListener, KeyListener, MouseListener, MouseMotionListener {

	/**
	 * Indices of x- and y coordinates/dimensions.
	 */
	private final static byte X = 0, Y = 1;

	/**
	 * Scroll insets.
	 */
	private final static Insets INSETS = new Insets(20, 40, 20, 40);
	
	/**
	 * Snap-to-grid mesh cell dimension.
	 */
	static float[] grid = {1, 20};

	/**
	 * Element name constant.
	 */
	private final static String ELEMENT_NAME = "block-diagram";
	
	/**
	 * Versioning.
	 */
	public final static String RELEASE = "22.11";

	/**
	 * Logger object.
	 */
	private final static Logger LOGGER = Logger.getLogger(BlockDiagram.class.getName());

	/**
	 * Selection colors.
	 */
	private final static Color[] SELECT_COLOURS = {
		new Color(0x22FF4400, true),
		new Color(0x44FF4400, true)
	};
	
	/**
	 * Block diagram strokes.
	 */
	private final static Stroke[] STROKES = {
		new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND), // grid
		new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] {6, 4}, 0), // dashed selection line
		new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND), // thin line
		new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) // underlying connection line
	};

	/**
	 * Arrow path.
	 */
	private final static Path2D.Double ARROW = new Path2D.Double();

	/**
	 * Static initializer.
	 */
	static {
		// The tip is at (-2, 0), the base at x = -14, with half-width 3. The arrow points along +x
		// and ends 2 px before the origin, which is placed on the input port when painted.
		ARROW.moveTo(-14, -3);
		ARROW.lineTo(-2, 0);
		ARROW.lineTo(-14, 3);
		ARROW.closePath();
	}
	
	// changed state
	boolean isChanged = false;
	
	// connecting mode
	boolean connecting = false;
	
	// iteration limit
	private int iterationLimit = 10;

	/**
	 * Grid alpha value.
	 */
	private int gridAlpha = 0;

	/**
	 * Scale factor.
	 */
	double scale, zoomFactor = 1.5;
	
	/**
	 * Feedback convergence tolerance.
	 */
	double tolerance = 1e-6;
	
	/**
	 * Default time t = (t0, dt, t1).
	 */
	final double[] TIME = {0, 1, 10};

	/**
	 * Name.
	 */
	String name;
	
	/**
	 * Event timestamps in milliseconds, -1 before any press. Their difference sets the scroll
	 * speed limit.
	 */
	private long t0, t1;
	
	/**
	 * Mouse clicked/pressed/dragged position.
	 */
	private Point point0, point1;

	/**
	 * Selected block.
	 */
	private Block selectedBlock = null;
	
	/**
	 * Associated diagram GUI.
	 */
	BlockDiagramGUI diagramGUI = null;
	
	/**
	 * Selection.
	 */
	private Rectangle selection;

	/**
	 * Collection of blocks. Like CONNS, it is a concurrent collection, because the process task
	 * reads it on its own thread while edits change it.
	 */
	final Map<Integer, Block> BLOCKS;
	
	/**
	 * Collection of connections.
	 */
	final Set<Block.Connection> CONNS;

	/**
	 * Collection of connection paths.
	 */
	final Map<Block.Connection, Path2D> CONN_PATHS;

	/**
	 * Parameters.
	 */
	final List<Parameter> PARS;
	
	/**
	 * Signal update listeners.
	 */
	final Set<SignalEvent.Listener> SIGNAL_EVENT_LISTENERS;

	/**
	 * Mapping of block outputs.
	 */
	private final Map<Integer, Block.Data> OUTPUT_MAP;
	
	/**
	 * The most recent process task; process() cancels it before starting another.
	 */
	private ProcessTask task;

	/**
	 * Runs the process tasks one at a time, so a cancelled task ends before the next one starts.
	 */
	private final ExecutorService PROCESS_EXECUTOR;
	
	/**
	 * Collection of associated text areas.
	 */
	final Set<JTextArea> TEXT_AREAS;
			
	/**
	 * State manager.
	 */
	private final BlockDiagramState STATE;

	/**
	 * Border 1 draws a 1 px line and shrinks the padding by 1, so content does not shift when
	 * focus changes.
	 */
	private final Border[] BORDERS;
	
	/**
	 * Instantiates an empty block diagram.
	 */
	public BlockDiagram() {
		task = null;
		selectedBlock = null;
		diagramGUI = null;
		selection = null;
		t1 = t0 = -1;
		point0 = point1 = null;
		scale = 1d;
		name = "Main";
	
		// initialize state
		BLOCKS = new ConcurrentHashMap<>();
		CONN_PATHS = new HashMap<>();
		CONNS = ConcurrentHashMap.newKeySet();
		OUTPUT_MAP = new HashMap<>();
		PARS = new ArrayList<>();
		SIGNAL_EVENT_LISTENERS = new HashSet<>();
		TEXT_AREAS = new HashSet<>();
		STATE = new BlockDiagramState(this, 100);
		PROCESS_EXECUTOR = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		
		final int fontSize = Skin.getFontSize();
		BORDERS = new Border[2];
		BORDERS[0] = BorderFactory.createEmptyBorder(fontSize, fontSize, fontSize, fontSize);
		BORDERS[1] = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Skin.HIGHLIGHT, 1),
				BorderFactory.createEmptyBorder(fontSize - 1, fontSize - 1, fontSize - 1, fontSize - 1));
		
		setBackground(Color.WHITE);
		setBorder(BORDERS[0]);
		setEnabled(true);
		setFocusable(true);
		setForeground(Block.Status.OK.COLOURS[0]);
		setOpaque(false);
		setPreferredSize(new Dimension(987, 610));
		setToolTipText("Use Shift+<mouse drag> to move selected objects");

		addListeners();
	}
	
	/**
	 * Adds a copy of BLOCK, not BLOCK itself. Returns the new ID, or -1 when a second OutputBlock
	 * is refused.
	 */
	int addBlock(final Block BLOCK) {
		LOGGER.finer("Adding: " + BLOCK);
		
		// make a block copy
		int id;
		// Takes the first free non-negative ID from BLOCK.ID upward. With 5 and 6 taken, ID 5
		// becomes 7; a negative ID counts up to the first free ID from 0.
		for (id = BLOCK.ID; id < 0 || BLOCKS.containsKey(id); id++);
		final Block COPY = BLOCK.copy(id);
		COPY.setParent(this);
		
		// modify location
		final Point LOCATION = BLOCK.getLocation();
		// Keeps the block at least INSETS.left (40) from the left and INSETS.top (20) from the
		// top.
		LOCATION.x = Math.max(INSETS.left, LOCATION.x);
		LOCATION.y = Math.max(INSETS.top, LOCATION.y);
		COPY.setLocation(LOCATION);

		// update ports
		if (COPY instanceof InputBlock) {
			final InputBlock INB = (InputBlock) COPY;
			
			// assemble used port identifiers
			final Set<Integer> PORTS = new HashSet<>();
			for (final Block BLOCK0 : BLOCKS.values())
				if (BLOCK0 instanceof InputBlock)
					PORTS.add(((InputBlock) BLOCK0).port);
			
			// verify port
			if (PORTS.contains(INB.port)) {
				// A taken input port is replaced by the lowest free port from 1. With ports {1, 2,
				// 4} in use, a new port 2 becomes 3.
				INB.port = 0;
				while (PORTS.contains(++INB.port));
			}
		}
		else if (COPY instanceof OutputBlock)
			for (final Block BLOCK0 : BLOCKS.values())
				if (BLOCK0 instanceof OutputBlock)
					return -1;
				
		// store and add listeners
		BLOCKS.put(id, COPY);
		// The copy receives the diagram's key and mouse events; removeBlock unregisters it.
		addKeyListener(COPY);
		addMouseListener(COPY);
		addMouseMotionListener(COPY);
		
		// finish
		setChanged(true);
		updateSize();

		STATE.add("Adding " + COPY);
		
		return id;
	}

	/**
	 * Adds a connection instance.
	 *
	 * @param CONNECTION connection object
	 */
	void addConnection(final Block.Connection CONNECTION) {
		LOGGER.logp(Level.FINE, BlockDiagram.class.getName(), "addConnection",  "Adding: " + CONNECTION);
		
		// gather blocks
		final Block SOURCE = BLOCKS.get(CONNECTION.getSource());
		final Block TARGET = BLOCKS.get(CONNECTION.getTarget());

		// verify blocks
		if (SOURCE == null)
			throw new IllegalArgumentException("BlockDiagram - unknown connection source: " + CONNECTION.getSource());
		// Unknown IDs throw IllegalArgumentException, which setElement logs for each connection. A
		// source without an exit port is ignored silently below.
		if (TARGET == null)
			throw new IllegalArgumentException("BlockDiagram - unknown connection target: " + CONNECTION.getTarget());

		// validate block source ports
		if (!SOURCE.hasExitPort())
			return;

		// update target port availability
		TARGET.getAvailablePorts();

		// store connection at target and update availability layout
		final boolean isAvailable = TARGET.addConnection(CONNECTION);
		// Ports are tidied before the availability check, so this runs even when the connection is
		// rejected. A rejected connection never enters CONNS.
		TARGET.removeSuperfluousPorts();
		
		// store connection
		if (!isAvailable)
			throw new IllegalArgumentException(TARGET + " port " + CONNECTION.getPortID() + " not available.");
		CONNS.add(CONNECTION);
		isChanged = true;
		
		// finish
		STATE.add("Added connection between " + SOURCE + " and " + TARGET);
	}

	private void addListeners() {
		addFocusListener(this);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	public void addSignalEventListener(final SignalEvent.Listener LISTENER) {
		SIGNAL_EVENT_LISTENERS.add(LISTENER);
	}
	
	/**
	 * Adds a constructed text area to the diagram.
	 *
	 * @param TEXT text to display
	 * @param LOCATION text area location
	 * @return JTextArea instance
	 */
	JTextArea addTextArea(final String TEXT, final Point LOCATION) {
		LOGGER.finer("Adding text area: " + TEXT);
		
		// text area
		final JTextArea TEXT_AREA = new JTextArea(TEXT);
		// The caret goes to the end and all text is selected, so typing replaces the initial text.
		TEXT_AREA.setCaretPosition(TEXT.length());
		TEXT_AREA.setLocation(LOCATION);
		TEXT_AREA.setSelectionStart(0);
		TEXT_AREA.setSelectionEnd(TEXT.length());
		
		// construct document update triggered text area resizer
		final DocumentListener AREA_RESIZER = new DocumentListener() {
			
			@Override
			public void changedUpdate(final DocumentEvent EVENT) {
				// EVENT is null for the explicit call made when the area is added.
				LOGGER.fine(EVENT == null ? "Updating text area." : EVENT.toString());
				
				// get text lines and update text area dimensions and layout
				final Document DOC = TEXT_AREA.getDocument();
				final String TEXT;
				try {
					TEXT = DOC.getText(0, DOC.getLength());
				}
				catch (BadLocationException exception) {
					LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
					return;
				}
				final FontMetrics FONT_METRICS = TEXT_AREA.getFontMetrics(TEXT_AREA.getFont());

				// calculate text area width
				int stringWidth = 2 * FONT_METRICS.getMaxAdvance();
				// Limit -1 keeps trailing empty strings, so a trailing line break adds a row:
				// "a\n" gives two rows.
				final String[] LINES = TEXT.split("(\n|\r|\r\n|\n\r)", -1);
				for (final String LINE : LINES)
					stringWidth = Math.max(stringWidth, FONT_METRICS.stringWidth(LINE.trim()));
				
				// update text area dimensions
				TEXT_AREA.setColumns((int) Math.ceil((float) stringWidth / FONT_METRICS.getMaxAdvance()));
				// Columns are the widest line measured in maximum advances and rounded up: 130 px
				// with a 12 px advance gives 11 columns.
				TEXT_AREA.setRows(LINES.length);
				TEXT_AREA.setSize(TEXT_AREA.getPreferredSize());
				
				// Every text change marks the diagram changed and records an edit state.
				setChanged(true);
				STATE.edit("Editing text area");
			}
			
			@Override
			public void insertUpdate(final DocumentEvent EVENT) {
				changedUpdate(EVENT);
			}
			
			@Override
			public void removeUpdate(final DocumentEvent EVENT) {
				changedUpdate(EVENT);
			}
		};
		
		// select on focus gained
		TEXT_AREA.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusGained(final FocusEvent EVENT) {
				setSelected(TEXT_AREA, true);
			}
		});
		
		// mouse adapter
		TEXT_AREA.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(final MouseEvent EVENT) {
				switch (EVENT.getButton()) {
					case MouseEvent.BUTTON3: // context menu
						final JPopupMenu MENU = new JPopupMenu();
						
						// delete text area action
						MENU.add(new AbstractAction("Delete") {
							
							@Override
							public void actionPerformed(final ActionEvent EVENT) {
								removeTextArea(TEXT_AREA);
							}
						});
						
						// show popup menu
						final Point POINT = getMousePosition();
						MENU.show(BlockDiagram.this, POINT.x, POINT.y);
						break;
				}
			}
			
			@Override
			public void mousePressed(final MouseEvent EVENT) {
				// Only a left press with no other modifier clears the other selections. With Shift
				// or Ctrl held, the selection is kept.
				switch (EVENT.getModifiersEx()) { // enforce selection reduction
					case InputEvent.BUTTON1_DOWN_MASK:
						selectAll(false);
						break;
				}
				
				// update selection
				setSelected(TEXT_AREA, true);
				
				// initialize mouse coordinates
				connecting = false;
				// Same press bookkeeping as the diagram's own mousePressed, used by drag and
				// scroll handling.
				t0 = EVENT.getWhen();
				point0 = EVENT.getPoint();
			}
		});
		
		// document listener
		TEXT_AREA.getDocument().addDocumentListener(AREA_RESIZER);
		
		// finalize
		setSelected(TEXT_AREA, false);
		// The "selected" client property is set just before this, so every area in TEXT_AREAS has
		// one for the Boolean casts elsewhere.
		TEXT_AREA.setFont(new Font("SansSerif", Font.PLAIN, Block.DEFAULT_FONT_SIZE));
		TEXT_AREA.setForeground(getForeground());
		TEXT_AREA.setToolTipText("Use Shift+<mouse drag> to move selected text areas");
		TEXT_AREAS.add(TEXT_AREA);
		// Index -1 appends the area as the last child.
		addImpl(TEXT_AREA, null, -1);
		// Sizes the area once for its initial text.
		AREA_RESIZER.changedUpdate(null);
		updateSize();

		STATE.add("Adding text area");
		setChanged(true);
		
		return TEXT_AREA;
	}
	
	/**
	 * Adds a waypoint to a connection.
	 * 
	 * @param CONNECTION connection
	 * @param POINT mouse pointer position
	 */
	void addWaypoint(final Block.Connection CONNECTION, final Point POINT) {
		CONNECTION.WAYPOINTS.add(new Block.Connection.Waypoint(POINT.x, POINT.y));
		STATE.add("Adding waypoint (" + POINT.x + ", " + POINT.y + ")");
	}
	
	/**
	 * Clears the block diagram.
	 */
	void clear() {
		LOGGER.fine("Clearing.");
		
		selectedBlock = null;
		// Copies are iterated because removeBlock and removeTextArea change the collections.
		// STATE.clear runs after the deletes they record.
		new HashSet<>(BLOCKS.values()).forEach(BLOCK -> removeBlock(BLOCK));
		new HashSet<>(TEXT_AREAS).forEach(TEXT_AREA -> removeTextArea(TEXT_AREA));
		PARS.clear();
		repaint();
		STATE.clear();
	}
	
	/**
	 * Signals a settings edit.
	 * 
	 * @param BLOCK block
	 */
	void fireEdit(final Block BLOCK) {
		STATE.edit("Editing " + BLOCK);
		setChanged(true);
	}
	
	/**
	 * Signals a settings edit.
	 * 
	 * @param CONNECTION connection
	 */
	void fireEdit(final Block.Connection CONNECTION) {
		final Block SOURCE = BLOCKS.get(CONNECTION.getSource()), TARGET = BLOCKS.get(CONNECTION.getTarget());
		STATE.edit("Editing connection between " + SOURCE + " and " + TARGET);
		setChanged(true);
	}

	@Override
	public void focusGained(final FocusEvent EVENT) {
		LOGGER.fine(EVENT.paramString());
		setBorder(BORDERS[1]);
	}
	
	@Override
	public void focusLost(final FocusEvent EVENT) {
		LOGGER.fine(EVENT.paramString());
		setBorder(BORDERS[0]);
	}
	
	/**
	 * Returns the outer bounds of all graphical objects.
	 *
	 * @return bounds
	 */
	Rectangle getBlockBounds() {
		LOGGER.fine("Getting bounds.");
		
		// With nothing to measure, x is Integer.MAX_VALUE and the width is 0 - Integer.MAX_VALUE,
		// so x + width is 0 and updateSize yields 40 x 20. Waypoints only extend the maximum,
		// never the minimum.
		final Point MIN_POINT = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE), MAX_POINT = new Point(0, 0);
		
		// block and connection icon bounds
		for (final Block BLOCK : BLOCKS.values()) {
			final Point LOCATION = BLOCK.getLocation();
			MIN_POINT.x = Math.min(MIN_POINT.x, LOCATION.x);
			MIN_POINT.y = Math.min(MIN_POINT.y, LOCATION.y);
			MAX_POINT.x = Math.max(MAX_POINT.x, LOCATION.x + BLOCK.getIconWidth());
			MAX_POINT.y = Math.max(MAX_POINT.y, LOCATION.y + BLOCK.getIconHeight());
		}
		for (final JComponent TEXT_AREA : TEXT_AREAS) {
			final Rectangle BOUNDS = TEXT_AREA.getBounds();
			MIN_POINT.x = Math.min(MIN_POINT.x, BOUNDS.x);
			MIN_POINT.y = Math.min(MIN_POINT.y, BOUNDS.y);
			MAX_POINT.x = Math.max(MAX_POINT.x, BOUNDS.x + BOUNDS.width);
			MAX_POINT.y = Math.max(MAX_POINT.y, BOUNDS.y + BOUNDS.height);
		}
		for (final Block.Connection CONN : CONNS)
			for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS) {
				MAX_POINT.x = Math.max(MAX_POINT.x, WAYPOINT.x);
				MAX_POINT.y = Math.max(MAX_POINT.y, WAYPOINT.y);
			}
		
		// selection
		if (selection != null) {
			MIN_POINT.x = Math.min(MIN_POINT.x, selection.x);
			MIN_POINT.y = Math.min(MIN_POINT.y, selection.y);
			MAX_POINT.x = Math.max(MAX_POINT.x, selection.x + selection.width);
			MAX_POINT.y = Math.max(MAX_POINT.y, selection.y + selection.height);
		}
		
		return new Rectangle(MIN_POINT.x, MIN_POINT.y, MAX_POINT.x - MIN_POINT.x, MAX_POINT.y - MIN_POINT.y);
	}
	
	/**
	 * Looks up the number of connections entering a block.
	 * 
	 * @param BLOCK block
	 * @return number of entering connections
	 */
	int getNumberOfEntries(final Block BLOCK) {
		int out = 0;
		for (final Block.Connection CONN : CONNS)
			if (CONN.getTarget() == BLOCK.ID)
				out++;
		return out;
	}
	
	/**
	 * Returns the number of saved states.
	 * 
	 * @return state count
	 */
	int getNumberOfSnapshots() {
		return STATE.getNumberOfSnapshots();
	}
		
	/**
	 * Returns diagram output if available.
	 *
	 * @return output if available else {@code null}
	 */
	public Block.Data getOutput() {
		LOGGER.fine("Getting output.");
		
		// locate output block and return output if available
		for (final Block BLOCK : BLOCKS.values())
			if (BLOCK instanceof OutputBlock)
				return ((OutputBlock) BLOCK).process(null);
		
		return null;
	}
	
	/**
	 * Returns a named parameter.
	 * 
	 * @param NAME parameter name
	 * @return parameter
	 */
	Parameter getParameter(final String NAME) {
		// NAME is a regular expression that must match the whole name, so "k.*" finds "kp". The
		// first match in PARS order is returned.
		for (final Parameter PAR : PARS)
			if (PAR.name.matches(NAME))
				return PAR;
		return null;
	}
	
	/**
	 * Returns redo action.
	 * 
	 * @return redo action
	 */
	Action getRedoAction() {
		return STATE.getRedoAction();
	}
	
	/**
	 * Returns a redo menu.
	 * 
	 * @return redo menu
	 */
	JMenu getRedoMenu() {
		return STATE.getRedoMenu();
	}
	
	/**
	 * Returns the selected block.
	 * 
	 * @return selected block if set else {@code null}
	 */
	Block getSelectedBlock() {
		return selectedBlock;
	}
	
	@Override
	public String getToolTipText(final MouseEvent EVENT) {
		final Point POINT = EVENT.getPoint();
		for (final Block BLOCK : BLOCKS.values())
			if (BLOCK.contains(POINT))
				return BLOCK.getToolTipText();
		return null;
	}
	
	/**
	 * Returns undo action.
	 * 
	 * @return undo action
	 */
	Action getUndoAction() {
		return STATE.getUndoAction();
	}
	
	/**
	 * Returns an undo menu.
	 * 
	 * @return undo menu
	 */
	JMenu getUndoMenu() {
		return STATE.getUndoMenu();
	}
	
	/**
	 * Verifies if a named parameter is part of the parameter collection.
	 * 
	 * @param NAME parameter name
	 * @return {@code true} if parameter exists else {@code false}
	 */
	boolean hasParameter(final String NAME) {
		for (final Parameter PAR : PARS)
			if (PAR.name.matches(NAME))
				return true;
		return false;
	}

	@Override
	public void keyPressed(final KeyEvent EVENT) {
		LOGGER.finest(EVENT.toString());
		
		// The move cursor appears only with Shift held and something selected; keyReleased resets
		// it for any key.
		if (EVENT.isShiftDown()) {
			
			// change cursor on selected object
			for (final Block BLOCK : new HashSet<>(BLOCKS.values()))
				if (BLOCK.isSelected()) {
					setCursor(Skin.MOVE_CURSOR);
					return;
				}
			for (final JTextArea TEXT_AREA : new HashSet<>(TEXT_AREAS))
				if ((Boolean) TEXT_AREA.getClientProperty("selected")) {
					setCursor(Skin.MOVE_CURSOR);
					return;
				}
			for (final Block.Connection CONN : CONNS)
				for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS)
					if (WAYPOINT.isSelected()) {
						setCursor(Skin.MOVE_CURSOR);
						return;
					}
		}
	}
	
	@Override
	public void keyReleased(final KeyEvent EVENT) {
		LOGGER.finest(EVENT.toString());
		
		setCursor(null);
	}
	
	@Override
	public void keyTyped(final KeyEvent EVENT) {
		LOGGER.finest(EVENT.toString());
	}
	
	/**
	 * Returns the block diagram as an XML element.
	 *
	 * @param DOCUMENT XML document
	 * @return XML element
	 */
	Element makeElement(final org.w3c.dom.Document DOCUMENT) {
		return makeElement(DOCUMENT, ELEMENT_NAME);
	}
	
	/**
	 * Returns the block diagram as an XML element.
	 *
	 * @param DOCUMENT XML document
	 * @param ELEMENT_NAME element name
	 * @return XML element
	 */
	Element makeElement(final org.w3c.dom.Document DOCUMENT, final String ELEMENT_NAME) {
		LOGGER.fine("Making XML element.");
		
		// initialize block diagram element
		final Element out = DOCUMENT.createElementNS("http://www.signal-tools.example/ns/2009/SignalLib", ELEMENT_NAME);
		out.setAttributeNS(null, "name", name);
		out.setAttributeNS(null, "version", RELEASE);
		
		// add elements
		PARS.forEach(PAR -> out.appendChild(PAR.makeElement(DOCUMENT)));
		BLOCKS.values().forEach(BLOCK -> out.appendChild(BLOCK.makeElement(DOCUMENT)));
		CONNS.forEach(CONN -> out.appendChild(CONN.makeElement(DOCUMENT)));
		for (final JTextArea TEXT_AREA : TEXT_AREAS) {
			final Element E = DOCUMENT.createElementNS("http://www.signal-tools.example/ns/2009/SignalLib", "text-area");
			E.setTextContent(TEXT_AREA.getText().trim());
			E.appendChild(Block.makeBoundsElement(DOCUMENT, TEXT_AREA.getBounds()));
			out.appendChild(E);
		}
		
		return out;
	}

	@Override
	public void mouseClicked(final MouseEvent EVENT) {
		LOGGER.finer(EVENT.toString());
		
		final Point LOCATION = EVENT.getPoint();
		
		// check button type
		switch (EVENT.getButton()) {
			
			// context menu
			case MouseEvent.BUTTON3:
				
				// block-dependent context menu
				for (final Block BLOCK : BLOCKS.values())
					if (BLOCK.contains(LOCATION)) {
						// The first block under the pointer, in HashMap order, gets its own
						// context menu.
						BLOCK.showContextMenu(LOCATION);
						return;
					}
				
				// count unique connections near the mouse position
				int numberOfNearWaypoints = 0;
				// A connection counts once even when both its line and a waypoint are near. The
				// waypoint count decides whether deletion is offered.
				final Set<Block.Connection> nearConns = new HashSet<>();
				for (final Block.Connection CONN : CONNS) {
					if (CONN.isNear())
						nearConns.add(CONN);
					for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS)
						if (WAYPOINT.isNear()) {
							nearConns.add(CONN);
							numberOfNearWaypoints++;
						}
				}
				
				if (!nearConns.isEmpty()) {
					final JPopupMenu menu = new JPopupMenu();
					
					// delete connections action
					JMenuItem menuItem = new JMenuItem("Delete " + nearConns.size() + " Connection" + (nearConns.size() > 1 ? "s" : ""));
					menuItem.addActionListener(EVT -> {
						nearConns.forEach(CONN -> removeConnection(CONN));
						process();
					});
					menu.add(menuItem);
					
					menu.addSeparator();
					
					// add waypoint action
					menuItem = new JMenuItem("Add Waypoint");
					menuItem.addActionListener(EVT -> {
						// The waypoint is added to one near connection only, the first in set
						// order.
						for (final Block.Connection NEAR_CONN : nearConns) {
							addWaypoint(NEAR_CONN, LOCATION);
							break;
						}
						process();
					});
					menu.add(menuItem);
					
					// delete waypoints action
					menuItem = new JMenuItem("Delete Waypoint" + (numberOfNearWaypoints > 1 ? "s" : ""));
					menuItem.addActionListener(EVT -> removeNearWaypoints(nearConns));
					menuItem.setEnabled(numberOfNearWaypoints > 0);
					menu.add(menuItem);
					
					menu.show(this, LOCATION.x, LOCATION.y);
					return;
				}
				
				// block diagram-dependent context menu
				final JPopupMenu menu = new JPopupMenu();
				
				// paste action
				if (diagramGUI != null)
					menu.add(diagramGUI.getPasteAction());
				
				// add block menu
				final JMenu subMenu = new JMenu("Add Block");
				menu.add(subMenu);
				final List<JMenuItem> ITEMS = new ArrayList<>();
				// Sorting a clone leaves the order of the shared Block.BLOCKS untouched.
				final Block[] BLOCK_LIST = Block.BLOCKS.clone();
				Arrays.sort(BLOCK_LIST, (final Block o1, final Block o2) -> o1.getToolTipText().compareTo(o2.getToolTipText()));
				for (final Block BLOCK : BLOCK_LIST) {
					final JMenuItem menuItem = new JMenuItem(BLOCK.getToolTipText());
					menuItem.addActionListener(EVT -> {
						LOGGER.fine(EVT.toString());
						// The prototype gets the click location and addBlock stores a copy, so the
						// prototype never enters the diagram.
						BLOCK.setLocation(LOCATION);
						addBlock(BLOCK);
						process();
					});
					ITEMS.add(menuItem);
				}
				Skin.makeScrollMenu(subMenu, ITEMS);

				// add text area action
				menu.add(new AbstractAction("Add Text Area") {
					
					@Override
					public void actionPerformed(final ActionEvent EVENT) {
						LOGGER.fine(EVENT.toString());
						final JTextArea TEXT_AREA = addTextArea("Text area.", LOCATION);
						TEXT_AREA.requestFocusInWindow();
					}
				});
				
				// show popup menu
				menu.show(this, LOCATION.x, LOCATION.y);
				break;
				
			case MouseEvent.BUTTON1:
				switch (EVENT.getClickCount()) {
			
					// double click
					case 2:
					
						// check block collision
						for (final Block BLOCK : BLOCKS.values())
							if (BLOCK.contains(LOCATION))
								return;
						
						// add text area
						addTextArea("Text area.", LOCATION).requestFocusInWindow();
						break;
				}
				break;
		}
	}

	@Override
	public void mouseDragged(final MouseEvent EVENT) {
		LOGGER.finest(EVENT.toString());
		t1 = EVENT.getWhen();
		point1 = EVENT.getPoint();
		// point0 moves to point1 after each handled step, so TRANS is the increment since the last
		// drag event. For example, (100, 100) to (105, 98) gives (5, -2).
		final Point TRANS = new Point(point1.x - point0.x, point1.y - point0.y);
		
		// shift mode
		if (EVENT.isShiftDown()) {
			LOGGER.finest("Moving selection.");
			
			// limit translation
			for (final Block BLOCK : BLOCKS.values())
				if (BLOCK.isSelected()) {
					// The shared translation is raised until no selected block or text area would
					// cross the left or top inset. A block at x = 45 dragged by -10 moves only -5,
					// to x = 40, and the whole selection moves by that same amount.
					final Point LOCATION = BLOCK.getLocation();
					TRANS.x = Math.max(TRANS.x, INSETS.left - LOCATION.x);
					TRANS.y = Math.max(TRANS.y, INSETS.top - LOCATION.y);
				}
			for (final JComponent TEXT_AREA : TEXT_AREAS)
				if ((Boolean) TEXT_AREA.getClientProperty("selected")) {
					TRANS.x = Math.max(TRANS.x, INSETS.left - TEXT_AREA.getX());
					TRANS.y = Math.max(TRANS.y, INSETS.top - TEXT_AREA.getY());
				}
			
			// move selected objects
			String single = "";
			int movedBlocks = 0, movedWaypoints = 0, movedTextAreas = 0;
			for (final Block BLOCK : BLOCKS.values())
				if (BLOCK.isSelected()) {
					BLOCK.translate(TRANS.x, TRANS.y);
					setChanged(true);
					movedBlocks++;
					single = BLOCK.toString();
				}
			for (final Block.Connection CONN : CONNS)
				for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS)
					if (WAYPOINT.isSelected()) {
						WAYPOINT.x += TRANS.x;
						WAYPOINT.y += TRANS.y;
						setChanged(true);
						movedWaypoints++;
						single = WAYPOINT.toString();
					}
			for (final JTextComponent TEXT_AREA : TEXT_AREAS)
				if ((Boolean) TEXT_AREA.getClientProperty("selected")) {
					final Point LOCATION = TEXT_AREA.getLocation();
					TEXT_AREA.setLocation(LOCATION.x + TRANS.x, LOCATION.y + TRANS.y);
					setChanged(true);
					movedTextAreas++;
					single = "Text area \"" + TEXT_AREA.getText() + "\"";
				}
			
			updateSize();
			scrollLimited();
			
			point0 = point1;
			
			// finish
			String msg = "Moving";
			// When nothing moved, no state entry is recorded. A single moved object is named;
			// several are counted by kind.
			switch (movedBlocks + movedWaypoints + movedTextAreas) {
				case 0:
					return;
				case 1:
					msg = String.format("%s %s", msg, single);
					break;
				default:
					if (movedBlocks > 0)
						msg = String.format("%s %d block%s", msg, movedBlocks, movedBlocks > 1 ? "s" : "");
					if (movedWaypoints > 0)
						msg = String.format("%s %d waypoint%s", msg, movedWaypoints, movedWaypoints > 1 ? "s" : "");
					if (movedTextAreas > 0)
						msg = String.format("%s %d text area%s", msg, movedTextAreas, movedTextAreas > 1 ? "s" : "");
					break;
			}
			STATE.move(msg);
		}
		else if (!EVENT.isControlDown()) {
			
			// still connecting
			if (connecting) {
				// While a connection is dragged, output port highlights are switched off and the
				// view follows the pointer. The preview itself is drawn in paintComponent.
				for (final Block BLOCK: BLOCKS.values())
					BLOCK.paintOutput = false;
				scrollLimited();
			}
			else {
				
				// find waypoint to be moved
				for (final Block.Connection CONN : CONNS)
					for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS)
						if (point0.distanceSq(WAYPOINT.x, WAYPOINT.y) < 2 * Block.inputRadius) {
							LOGGER.finest("Moving waypoint.");
							WAYPOINT.x = Math.max(INSETS.left, WAYPOINT.x + TRANS.x);
							WAYPOINT.y = Math.max(INSETS.top, WAYPOINT.y + TRANS.y);
							setChanged(true);
							point0 = point1;
							updateSize();
							scrollLimited();
							STATE.move("Moving waypoint");
							return;
						}
				
				// find block to be moved
				for (final Block BLOCK : BLOCKS.values())
					if (BLOCK.isSelected() && BLOCK.contains(point0)) {
						// A single block moves only when mousePressed already selected it and the
						// press started on it.
						LOGGER.finest("Moving " + BLOCK);
						final Point LOCATION = BLOCK.getLocation();
						TRANS.x = Math.max(TRANS.x, INSETS.left - LOCATION.x);
						TRANS.y = Math.max(TRANS.y, INSETS.top - LOCATION.y);
						BLOCK.translate(TRANS);
						setChanged(true);
						point0 = point1;
						updateSize();
						scrollLimited();
						STATE.move("Moving " + BLOCK);
						return;
					}
				
				// find text area to be moved
				for (final JComponent TEXT_AREA : TEXT_AREAS)
					if ((Boolean) TEXT_AREA.getClientProperty("selected") && TEXT_AREA.getBounds().contains(point0)) {
						LOGGER.finest("Moving text area.");
						TEXT_AREA.setLocation(Math.max(INSETS.left, TEXT_AREA.getX() + TRANS.x),
								Math.max(INSETS.top, TEXT_AREA.getY() + TRANS.y));
						setChanged(true);
						point0 = point1;
						updateSize();
						scrollLimited();
						return;
					}
				
				// paint selection otherwise
				selection = new Rectangle(Math.min(point1.x, point0.x), Math.min(point1.y, point0.y), Math.abs(point1.x
						- point0.x), Math.abs(point1.y - point0.y));
				// The selection rectangle is normalised: (50, 80) to (20, 100) gives x 20, y 80,
				// width 30, height 20. Waypoints are selected when inside it, text areas when they
				// intersect it.
				BLOCKS.values().forEach(BLOCK -> BLOCK.setSelected(selection));
				CONNS.forEach(CONN -> CONN.WAYPOINTS.forEach(WAYPOINT -> WAYPOINT.setSelected(selection.contains(WAYPOINT.x, WAYPOINT.y))));
				TEXT_AREAS.forEach(TEXT_AREA -> setSelected(TEXT_AREA, selection.intersects(TEXT_AREA.getBounds())));
				updateSize();
				scrollLimited();
			}
		}
	}
	
	@Override
	public void mouseEntered(final MouseEvent EVENT) {
	}
	
	@Override
	public void mouseExited(final MouseEvent EVENT) {
	}
	
	@Override
	public void mouseMoved(final MouseEvent EVENT) {
		LOGGER.finest(EVENT.toString());
		boolean changed = false;
		final Point POINT = EVENT.getPoint();
		
		// highlight output port
		for (final Block BLOCK : BLOCKS.values()) {
			// changed collects every visual difference so that repaint runs once, and only when
			// something changed.
			final boolean paintOutput = BLOCK.outputShape != null && BLOCK.outputShape.contains(POINT);
			changed |= BLOCK.paintOutput != paintOutput;
			BLOCK.paintOutput = paintOutput;
		}
		if (changed)
			LOGGER.finer("Graphics changed: block output port.");
		
		// highlight waypoint or connection path if near
		CONN_SEARCH:
		for (final Block.Connection CONN : CONN_PATHS.keySet()) {
			
			// check waypoints first, stop searching once a waypoint reports a near change
			for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS) {
				final boolean near = POINT.distanceSq(WAYPOINT.x, WAYPOINT.y) < 2 * Block.inputRadius;
				changed |= WAYPOINT.isNear() != near;
				if (WAYPOINT.isNear() != near)
					LOGGER.finer("Graphics changed: waypoint.");
				// When setNear reports true, the connection's own highlight is dropped and no
				// further connections are checked in this event.
				if (WAYPOINT.setNear(near)) {
					CONN.setNear(false);
					break CONN_SEARCH;
				}
			}
			
			// retrieve connection path
			final Path2D PATH = CONN_PATHS.get(CONN);
			// CONN_PATHS is rebuilt on every paint, so hit testing uses the paths last drawn.
			// Connections skipped while painting have no path.
			if (PATH == null)
				continue;
			boolean near = false;
			
			// iterate connection path
			final double[] min = new double[6];
			final PathIterator I = PATH.getPathIterator(null);
			PATH_SEARCH:
			while (!I.isDone()) {
				// max keeps the previous segment's end before currentSegment overwrites min, so
				// each SEG_LINETO is tested as the segment from max to min. Only the first two of
				// the six coordinates are used.
				final double[] max = min.clone();
				switch (I.currentSegment(min)) {
					case PathIterator.SEG_LINETO: // only line segments are checked
						near = Line2D.ptSegDistSq(max[X], max[Y], min[X], min[Y], POINT.x, POINT.y) < 2 * Block.inputRadius;
						if (near)
							break PATH_SEARCH;
				}
				I.next();
			}
			changed |= CONN.isNear() != near;
			if (CONN.isNear() != near) {
				LOGGER.finer("Graphics changed: connection.");
				CONN.setNear(near);
			}
		}
		
		// remove superfluous Block ports
		for (final Block BLOCK : BLOCKS.values())
			changed |= BLOCK.removeSuperfluousPorts();
		
		if (changed)
			repaint();
	}
	
	@Override
	public void mousePressed(final MouseEvent EVENT) {
		LOGGER.finer(EVENT.toString());
		requestFocusInWindow();
		
		// get start time and initial mouse position
		connecting = false;
		t0 = EVENT.getWhen();
		point0 = EVENT.getPoint();
		
		// Shift leaves the selection untouched so that a following drag moves it.
		if (EVENT.isShiftDown()); // do nothing
		else if (EVENT.isControlDown()) { // toggle selection
			for (final Block BLOCK : BLOCKS.values())
				BLOCK.toggleSelected(point0);
			for (final JComponent TEXT_AREA : TEXT_AREAS)
				if (TEXT_AREA.getBounds().contains(point0)) {
					final boolean selected = !((Boolean) TEXT_AREA.getClientProperty("selected"));
					setSelected(TEXT_AREA, selected);
				}
		}
		else { // enforce selection reduction
			// A plain press drops the waypoint selection. Block and text area selection is then
			// recomputed from the press point.
			CONNS.forEach(CONN -> CONN.WAYPOINTS.forEach(WAYPOINT -> WAYPOINT.setSelected(false)));
			
			// block selection
			for (final Block BLOCK : BLOCKS.values()) {
				
				// mouse position in block bounds
				BLOCK.setSelected(point0);
				// A multi-click on a selected block opens its editor and ends the handling, so
				// later blocks and text areas keep their selection.
				BLOCK.editMode = BLOCK.isSelected() && EVENT.getClickCount() > 1;
				if (BLOCK.editMode) {
					BLOCK.showEditDialog(EVENT.getLocationOnScreen());
					return;
				}
				// This is an assignment inside the condition: connecting stays true only when the
				// press hit an output shape. point0 is then moved to that shape's centre so the
				// new connection starts there.
				if (connecting = BLOCK.outputShape != null && BLOCK.outputShape.contains(point0)) {
					final Rectangle BOUNDS = BLOCK.outputShape.getBounds();
					point0 = new Point(BOUNDS.x + BOUNDS.width / 2, BOUNDS.y + BOUNDS.height / 2);
					return;
				}
			}
			
			// text area selection
			for (final JComponent TEXT_AREA : TEXT_AREAS)
				setSelected(TEXT_AREA, TEXT_AREA.getBounds().contains(point0));
		}
	}
	
	@Override
	public void mouseReleased(final MouseEvent EVENT) {
		LOGGER.finer("Mouse released at: " + point1);
		
		// Captured before the fields are reset, so a finished connection or selection drag still
		// triggers a repaint.
		boolean active = connecting || selection != null;
		
		// attach connection
		if (connecting && point1 != null) {
			// The source is the block whose output shape holds point0, which mousePressed moved to
			// the port's centre. The target is a block with an available port near point1. A block
			// matched as the source is not also tested as a target.
			int source = -1, target = -1;
			String portID = null;
			
			// check for block mouse collisions
			for (final Block BLOCK : BLOCKS.values()) {
				
				// check block
				if (BLOCK.outputShape != null && BLOCK.outputShape.contains(point0))
					source = BLOCK.ID;
				else { // check BLOCK ports
					final List<Block.Port> PORTS = BLOCK.getAvailablePorts();
					if (PORTS.isEmpty())
						continue;
					
					// mouse position near port position
					for (final Block.Port PORT : PORTS) {
						final Point LOCATION = BLOCK.getLocation(), PORT_LOCATION = PORT.getLocation();
						// A block with a single available port accepts a drop anywhere on its
						// body. Otherwise point1 must lie within inputRadius of the port, with
						// both sides of the comparison squared. If several ports match, the last
						// one wins.
						if ((PORTS.size() == 1 && BLOCK.contains(point1)) || point1.distanceSq(LOCATION.x + PORT_LOCATION.x,
								LOCATION.y + PORT_LOCATION.y) < Block.inputRadius * Block.inputRadius) {
							target = BLOCK.ID;
							portID = PORT.getID();
						}
					}
				}
				
				// add connection if target is set
				if (source >= 0 && target >= 0 && portID != null) {
					// The two ends can be found on different blocks in either order. The check
					// runs after every block and stops at the first complete pair.
					final Block.Connection CONN = new Block.Connection(source, target, portID);
					addConnection(CONN);
					process();
					break;
				}
			}
		}
		
		// remove superfluous Block ports
		for (final Block BLOCK : BLOCKS.values())
			active |= BLOCK.removeSuperfluousPorts();
		
		// reset instance data
		connecting = false;
		// Clearing point1 stops paintComponent from drawing the connection preview.
		selection = null;
		point1 = null;
		updateSize();
		
		// finalize
		if (active)
			repaint();
	}
	
	public String open(final File FILE) {
		// load file
		final org.w3c.dom.Document DOCUMENT;
		// Returns an error message, or null on success. A NumberFormatException from parameter
		// parsing also arrives here as an IllegalArgumentException.
		try {
			DOCUMENT = FileIO.loadXML(FILE);
		}
		catch (IOException | ParserConfigurationException | SAXException exception) {
			return "Failure loading " + FILE.getName() + ": " + exception.getMessage();
		}
		
		// parse document
		try {
			setDocument(DOCUMENT);
		}
		catch (IllegalArgumentException exception) {
			return "Failure parsing " + FILE.getName() + ": " + exception.getMessage();
		}
		
		return null;
	}
	
	@Override
	protected void paintComponent(final Graphics GRAPHICS) {
		LOGGER.finest("Painting component.");
		
		// antialiasing graphics
		final Graphics2D g = (Graphics2D) GRAPHICS.create();
		g.setRenderingHints(Skin.RENDERING_HINTS);
		g.scale(scale, scale);
				
		// create result map
		final HashMap<Integer, String> PORT_MAP = new HashMap<>();
		CONNS.forEach(CONNECTION -> PORT_MAP.put(CONNECTION.getTarget(), CONNECTION.getPortID()));
		
		// clearances
		final int CLEARANCE = 20, // minimum connection clearance from parallel objects
				CANVAS_CLEARANCE = 20; // minimum canvas clearance
	
		// draw grid
		if (gridAlpha > 0) {
			// gridAlpha goes into the colour's top byte, so the grid fades as showGrid counts it
			// down.
			g.setColor(new Color(gridAlpha << 24 | 0x888888, true));
			g.setStroke(STROKES[0]);
			// Only horizontal lines are drawn, every grid[Y] pixels.
			for (int i = 0; i < getHeight() / grid[Y]; i++) {
				final int y = (int) (grid[Y] * i);
				g.drawLine(0, y, getWidth(), y);
			}
		}
		
		// create empty connections collection
		CONN_PATHS.clear();

		// draw connections
		for (final Iterator<Block.Connection> I = CONNS.iterator(); I.hasNext();) {
			final Block.Connection CONN = I.next();
			// Connections whose blocks are gone are skipped here rather than removed.
			if (BLOCKS.containsKey(CONN.getSource()) && BLOCKS.containsKey(CONN.getTarget())) {
				final Block SOURCE = BLOCKS.get(CONN.getSource());
				final Block TARGET = BLOCKS.get(CONN.getTarget());
				final Rectangle SOURCE_BOUNDS = SOURCE.getBounds();
				final Rectangle TARGET_BOUNDS = TARGET.getBounds();
				
				// validate target port
				final Point INPUT_PORT = TARGET.getInputPortLocation(CONN.getPortID());
				if (INPUT_PORT == null)
					continue;
				
				// points
				final double[] POINT0 = {SOURCE_BOUNDS.getMaxX(), SOURCE_BOUNDS.getCenterY()}, POINT1 = {TARGET_BOUNDS.getCenterX(), TARGET_BOUNDS.getCenterY()};
				// DIR_I is the unit vector from the input port towards the target's centre; the
				// last part of the line and the arrow follow it.
				final double[] INPUT = {INPUT_PORT.getX(), INPUT_PORT.getY()}, DIR_I = {POINT1[0] - INPUT[0], POINT1[1] - INPUT[1]};
				final double hypot = Math.hypot(DIR_I[0], DIR_I[1]);
				DIR_I[0] /= hypot;
				DIR_I[1] /= hypot;
				
				// line
				final Path2D.Double path = new Path2D.Double();
				path.moveTo(POINT0[0], POINT0[1]);
				// P[0] lies CLEARANCE to the right of the source exit. P[1] lies CLEARANCE before
				// the input port, and P[2] lies 14 px before it, where the arrow base sits.
				final double[][] P = {{POINT0[0] + CLEARANCE, POINT0[1]}, {INPUT[0] - CLEARANCE * DIR_I[0], INPUT[1] - CLEARANCE * DIR_I[1]},
						{INPUT[0] - 14 * DIR_I[0], INPUT[1] - 14 * DIR_I[1]}};
				
				// connection US/DS
				if (CONN.WAYPOINTS.isEmpty()) {
					// Backward connection, where the approach point is left of the exit stub. The
					// line runs to the midpoint height. If the target starts left of the source's
					// centre and that height falls within either block's band widened by
					// CLEARANCE, it runs below both blocks instead. Example: source y 100..140,
					// target 110..150 and midpoint 125 give y = 150 + 20 = 170.
					if (P[1][0] < P[0][0]) {
						path.lineTo(P[0][0], P[0][1]);
						double y = (P[0][1] + P[1][1]) / 2;
						if (TARGET_BOUNDS.x < SOURCE_BOUNDS.getCenterX()
							&& (y > SOURCE_BOUNDS.y - CLEARANCE && y < SOURCE_BOUNDS.getMaxY() + CLEARANCE
							|| y > TARGET_BOUNDS.y - CLEARANCE && y < TARGET_BOUNDS.getMaxY() + CLEARANCE))
							y = Math.max(SOURCE_BOUNDS.getMaxY(), TARGET_BOUNDS.getMaxY()) + CLEARANCE;
						path.lineTo(P[0][0], y);
						path.lineTo(P[1][0], y);
						path.lineTo(P[1][0], P[1][1]);
					}
					else {
						// Forward connection: a single vertical jog at the horizontal midpoint.
						path.lineTo((P[0][0] + P[1][0]) / 2, P[0][1]);
						path.lineTo((P[0][0] + P[1][0]) / 2, P[1][1]);
					}
				}
				else {
					// With waypoints the line stays orthogonal. It runs horizontally to each
					// waypoint's x, then vertically to its y, and the last vertical run ends at
					// the input approach height.
					int lastY = (int) POINT0[1];
					for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS) {
						if (lastY != WAYPOINT.y)
							path.lineTo(WAYPOINT.x, lastY);
						path.lineTo(WAYPOINT.x, lastY = WAYPOINT.y);
					}
					path.lineTo(CONN.WAYPOINTS.get(CONN.WAYPOINTS.size() - 1).x, P[1][1]);
				}
				path.lineTo(P[1][0], P[1][1]);
				path.lineTo(P[2][0], P[2][1]);
				
				// arrow tip
				final AffineTransform AT = AffineTransform.getTranslateInstance(INPUT[0], INPUT[1]);
				AT.rotate(Math.atan2(DIR_I[1], DIR_I[0]));
				final Shape ARROW = BlockDiagram.ARROW.createTransformedShape(AT);
				
				// underlay base line and draw if connection is near
				if (CONN.isNear()) {
					g.setColor(Block.Status.OK.COLOURS[1]);
					g.setStroke(Block.STROKES[2]);
					g.draw(path);
					g.draw(ARROW);
				}
				else {
					g.setColor(Color.WHITE);
					g.setStroke(STROKES[3]);
					g.draw(path);
				}
				
				// draw waypoints
				g.setColor(getForeground());
				for (final Block.Connection.Waypoint WAYPOINT : CONN.WAYPOINTS)
					WAYPOINT.paint(g);
				
				// paint sample-and-hold connections in dashed mode
				if (OUTPUT_MAP.get(SOURCE.ID) != null && OUTPUT_MAP.get(SOURCE.ID).containsSignal()
						&& OUTPUT_MAP.get(SOURCE.ID).SIGNAL.isSampleHold())
					g.setStroke(STROKES[1]);
				else
					g.setStroke(STROKES[2]);
				
				g.draw(path);
				g.fill(ARROW);
				// Stored for the hit testing in mouseMoved.
				CONN_PATHS.put(CONN, path);
			}
		}
		
		// draw blocks
		Dimension[] dims = null;
		for (final Block BLOCK : BLOCKS.values()) {
			BLOCK.paintInputs = connecting;
			BLOCK.paintIcon(this, g);
			final Rectangle BOUNDS = BLOCK.getBounds();
			if (dims == null)
				dims = new Dimension[] {new Dimension(BOUNDS.x - CANVAS_CLEARANCE, BOUNDS.y - CANVAS_CLEARANCE), new Dimension((int) BOUNDS.getMaxX() + CANVAS_CLEARANCE,
						(int) BOUNDS.getMaxY() + CANVAS_CLEARANCE)};			
			else {
				dims[0].width = Math.min(dims[0].width, BOUNDS.x - CANVAS_CLEARANCE);
				dims[0].height = Math.min(dims[0].height, BOUNDS.y - CANVAS_CLEARANCE);
				dims[1].width = Math.max(dims[1].width, (int) BOUNDS.getMaxX() + CANVAS_CLEARANCE);
				dims[1].height = Math.max(dims[1].height, (int) BOUNDS.getMaxY() + CANVAS_CLEARANCE);
			}
		}
		
		if (connecting && point1 != null) { // draw connection operation path
			LOGGER.finest("Connecting.");
			g.setColor(new Color(0x88FF));
			g.setStroke(STROKES[1]);
			final Path2D path = new Path2D.Double(), arrow = new Path2D.Double();
			path.moveTo(point0.x, point0.y);
			path.lineTo((point0.x + point1.x) / 2, point0.y);
			path.lineTo((point0.x + point1.x) / 2, point1.y);
			// The preview ends 6 px short of the pointer on the side it comes from, and its arrow
			// points the same way.
			if (point0.x < point1.x)
				path.lineTo(point1.x - 6, point1.y);
			else
				path.lineTo(point1.x + 6, point1.y);
			g.draw(path);
			
			// arrow tip
			if (point0.x < point1.x) {
				arrow.moveTo(point1.x - 14, point1.y - 3);
				arrow.lineTo(point1.x - 2, point1.y);
				arrow.lineTo(point1.x - 14, point1.y + 3);
			}
			else {
				arrow.moveTo(point1.x + 14, point1.y - 3);
				arrow.lineTo(point1.x + 2, point1.y);
				arrow.lineTo(point1.x + 14, point1.y + 3);
			}
			arrow.closePath();
			g.fill(arrow);
		}
		else if (selection != null) { // draw selection
			LOGGER.finest("Selecting.");
			g.setColor(SELECT_COLOURS[0]);
			g.fill(selection);
			g.setStroke(STROKES[1]);
			g.setColor(SELECT_COLOURS[1]);
			g.draw(selection);
			// Clipping is set last, so only the label is confined to the selection.
			g.setClip(selection);
			g.drawString("select", selection.x + g.getFontMetrics().getAscent() / 3, selection.y + g.getFontMetrics().getAscent());
		}

		// finish up
		revalidate();
		g.dispose();
	}
	
	boolean paste(final BlockDiagramState.Snapshot SNAPSHOT, final Point POINT) {
		try {
			return STATE.paste(SNAPSHOT, POINT);
		}
		catch (IOException | ClassNotFoundException exception) {
			LOGGER.log(Level.SEVERE, "Failure pasting.", exception);
			return false;
		}
	}
	
	/**
	 * Processes this block diagram.
	 */
	public void process() {
		LOGGER.finer("Processing.");
		
		// show busy states
		if (diagramGUI != null)
			diagramGUI.STATUS_PANEL.setIndeterminate(true);
		
		// execute new process task
		if (task != null)
			task.cancel(true);
		// Any running task is cancelled first, and the executor starts the new one once it has
		// stopped, so only the newest run is pending. done() clears the busy indicator.
		task = new ProcessTask();
		PROCESS_EXECUTOR.execute(task);
	}

	/**
	 * Processes an acyclic block diagram explicitly.
	 * 
	 * @param BRANCHES branches of block numbers
	 * @param OUTPUT_MAP map of block outputs designated by block number
	 * @param PROCESS_TASK process task receiving block status updates
	 */
	private void processExplicit(final List<List<Integer>> BRANCHES, final Map<Integer, Block.Data> OUTPUT_MAP,
			final ProcessTask PROCESS_TASK) {
		LOGGER.finer("Processing explicit block diagram.");
		
		// process branches
		BRANCH_SEARCH:
		for (final List<Integer> BRANCH : BRANCHES) {
			
			// a cancelled task stops, as a newer one processes the diagram again
			if (PROCESS_TASK.isCancelled())
				return;
			
			// skip single-block branches
			if (BRANCH.size() < 2)
				continue;
			
			// branch loop
			for (final int ID : BRANCH) {
				// Branches run in list order, and each block reads its inputs from OUTPUT_MAP. An
				// upstream block must therefore have been processed in an earlier branch or
				// earlier in this one.
				final Block BLOCK = BLOCKS.get(ID);
				// Output and time are cleared first, so a block skipped below keeps no stale
				// result.
				BLOCK.output = null;
				BLOCK.time = null;
				
				// skip to next block if it has no entry ports
				if (!BLOCK.hasEntryPorts())
					continue;
				
				// collect block inputs in entry port order
				final List<Block.Data> INPUT = new ArrayList<>();
				for (final Block.Connection CONN : BLOCK.getInputConnections()) {
					// If any source has no output yet, the rest of this branch is abandoned and
					// processing moves to the next branch.
					if (!OUTPUT_MAP.containsKey(CONN.getSource()))
						continue BRANCH_SEARCH;
					Block.Data data = OUTPUT_MAP.get(CONN.getSource());
					if (data == null)
						continue BRANCH_SEARCH;
					// setPortID is applied to a new Block.Data built from the source output, not
					// to the map entry that other connections from the same source also read.
					data = new Block.Data(data).setPortID(CONN.getPortID());
					INPUT.add(data);
				}
				
				try {
					
					// process block with given data
					final Block.Data OUTPUT = BLOCK.process(INPUT);
					
					// add output to map
					if (BLOCK.hasExitPort())
						if (OUTPUT == null)
							switch (BLOCK.status) {
								// A block with an exit port that returns null output keeps an
								// existing FAILURE or WARNING status; any other status becomes
								// WARNING. Nothing is stored, so downstream blocks find the input
								// missing and their branch is cut short.
								case FAILURE:
								case WARNING:
									break;
								default:
									BLOCK.status = Block.Status.WARNING;
									BLOCK.message = "Block not prepared";
									break;
							}
						else
							OUTPUT_MAP.put(ID, OUTPUT);
				}
				catch (final IllegalArgumentException | IllegalStateException EXCEPTION) {
					// A failing block ends only the current branch; later branches still run.
					BLOCK.status = Block.Status.FAILURE;
					BLOCK.message = EXCEPTION.getMessage();
					PROCESS_TASK.updateStatus(BLOCK);
					break;
				}
				
				// create and update trend
				if (BLOCK instanceof TrendsBlock) {
					// A block with newTrend set gets its own TrendGUI, created on first use.
					// Otherwise the listeners receive the signals.
					final TrendsBlock TRENDS_BLOCK = (TrendsBlock) BLOCK;
					if (TRENDS_BLOCK.newTrend) {
						if (TRENDS_BLOCK.trend == null)
							TRENDS_BLOCK.trend = new TrendGUI();
						TRENDS_BLOCK.trend.setData(TRENDS_BLOCK.getSignals());
						TRENDS_BLOCK.trend.setVisible(true);
					}
					else
						for (final SignalEvent.Listener listener : SIGNAL_EVENT_LISTENERS)
							listener.signalsUpdated(TRENDS_BLOCK.getSignals());
				}
			}
		}
	}

	/**
	 * Fixed-point evaluation for diagrams with feedback loops. Every block is stepped one time
	 * index at a time, and all branches are swept again until the outputs at that index settle.
	 */
	private void processImplicit(final List<List<Integer>> BRANCHES, final Map<Integer, List<Integer>> BLOCK_INPUTS_MAP) {
		LOGGER.finer("Processing implicit block diagram.");
		final Map<Integer, double[][]> BLOCK_STEP_IN_MAP = new HashMap<>();
		final Map<Integer, double[]> OUTPUT_MAP = new HashMap<>();
		double[] time = null;
		
		// search for signal block time 
		for (final List<Integer> BRANCH : BRANCHES) {
			// Time comes from the first branch that starts at a SignalBlock; init(null) runs
			// before BLOCK.time is read.
			final Block BLOCK = BLOCKS.get(BRANCH.get(0));
			if (BLOCK instanceof SignalBlock) {
				BLOCK.init(null);
				time = BLOCK.time;
				break;
			}
		}

		// use default time if time is still missing
		if (time == null && !Double.isNaN(TIME[0]) && !Double.isNaN(TIME[1]) && !Double.isNaN(TIME[2])) {
			// The default grid comes from TIME = (t0, dt, t1): n = floor((t1 - t0) / dt) + 1. So
			// {0, 1, 10} gives 11 samples 0..10, and {0, 0.3, 1} gives 4 samples 0, 0.3, 0.6, 0.9.
			// A NaN entry leaves time null, and nothing is processed.
			final int n = (int) ((TIME[2] - TIME[0]) / TIME[1]) + 1;
			time = new double[n];
			for (int i = 0; i < n; i++)
				time[i] = TIME[0] + TIME[1] * i;
		}
		
		// nothing to process without time
		if (time == null)
			return;
		
		// initialize maps
		for (final List<Integer> BRANCH : BRANCHES)
			for (final int ID : BRANCH) {
				// input array
				if (BLOCK_STEP_IN_MAP.containsKey(ID))
					BLOCK_STEP_IN_MAP.put(ID, new double[BLOCK_STEP_IN_MAP.get(ID).length + 1][]);
				else
					BLOCK_STEP_IN_MAP.put(ID, new double[1][]);
				
				// init() and output map
				final Block BLOCK = BLOCKS.get(ID);
				// A block that appears in several branches is initialised once per appearance. Its
				// OUTPUT_MAP seed is the output after the last init.
				BLOCK.init(time);
				OUTPUT_MAP.put(ID, BLOCK.output);
			}
								
		// calculate block outputs for each time step, stop entirely on a step failure
		TIME_LOOP:
		for (int i = 0; i < time.length; i++) {
			System.out.print("time index: " + i);
			
			// until convergence or iteration limit
			boolean converged = false;
						
			// iteration loop
			for (int j = 0; j < iterationLimit; j++) {
				System.out.print(", " + j);
				converged = true;
				int convCount = 0;
				
				// branch-by-branch, block-per-block
				for (final List<Integer> BRANCH : BRANCHES)
					for (final int ID : BRANCH) {
						
						// populate input
						final List<Integer> INPUTS = BLOCK_INPUTS_MAP.get(ID);
						// Input order follows BLOCK_INPUTS_MAP, which is filled in CONNS iteration
						// order, not in entry port order.
						final double[][] INPUT = new double[INPUTS.size()][];
						for (int k = 0; k < INPUTS.size(); k++)
							INPUT[k] = OUTPUT_MAP.get(INPUTS.get(k));
						
						// step from previous state
						final Block BLOCK = BLOCKS.get(ID);
						final double[] OUTPUT;
						try {
							// Any exception from step marks the block FAILURE, reports it to every
							// listener and abandons all remaining time indices.
							OUTPUT = BLOCK.step(i, INPUT); // calculate block step output
						}
						catch (final Exception EXCEPTION) {
							BLOCK.status = Block.Status.FAILURE;
							BLOCK.message = EXCEPTION.getMessage();
							SIGNAL_EVENT_LISTENERS.forEach(LISTENER -> LISTENER.fireIssue(EXCEPTION));
							break TIME_LOOP;
						}
						
						// check feedback convergence
						final double DIFFERENCE = Math.abs(OUTPUT[i] - OUTPUT_MAP.get(ID)[i]);
						convCount += DIFFERENCE < tolerance ? 1 : 0;
						converged = converged && DIFFERENCE < tolerance;
						
						// update output map
						OUTPUT_MAP.put(ID, OUTPUT);
					}
				
				System.out.print(" (" + convCount + ")");
				
				// break if converged
				if (converged)
					break;
			}
			System.out.println();
		}
		
		// create and update trends at branch ends
		for (final List<Integer> BRANCH : BRANCHES) {
			// Trends are updated only for TrendsBlocks that end a branch.
			final Block BLOCK = BLOCKS.get(BRANCH.get(BRANCH.size() - 1));
			if (BLOCK instanceof TrendsBlock) {
				final TrendsBlock TRENDS_BLOCK = (TrendsBlock) BLOCK;
				if (TRENDS_BLOCK.newTrend) {
					if (TRENDS_BLOCK.trend == null)
						TRENDS_BLOCK.trend = new TrendGUI();
					TRENDS_BLOCK.trend.setData(TRENDS_BLOCK.getSignals());
					TRENDS_BLOCK.trend.setVisible(true);
				}
				else
					for (final SignalEvent.Listener listener : SIGNAL_EVENT_LISTENERS)
						listener.signalsUpdated(TRENDS_BLOCK.getSignals());
			}
		}
	}
	
	/**
	 * Removes a selected block from the diagram.
	 * 
	 * @param BLOCK selected block
	 */
	void removeBlock(final Block BLOCK) {
		LOGGER.finer("Deleting block: " + BLOCK);
		
		// Connections are removed first, while the block is still in BLOCKS, because
		// removeConnections looks up each connection's target there.
		removeConnections(BLOCK);
		BLOCKS.remove(BLOCK.ID);
		removeKeyListener(BLOCK);
		removeMouseListener(BLOCK);
		removeMouseMotionListener(BLOCK);
		
		// update input blocks
		if (BLOCK instanceof InputBlock) {
			// Higher input ports shift down by one so numbering stays contiguous: removing port 2
			// of 1, 2, 3 leaves 1, 2.
			final int PORT = ((InputBlock) BLOCK).port;
			for (final Block B : BLOCKS.values())
				if (B instanceof InputBlock && ((InputBlock) B).port > PORT)
					((InputBlock) B).port--;
		}
	
		repaint();
		setChanged(true);
		STATE.delete("Deleting " + BLOCK);
	}
	
	/**
	 * Removes a selected connection from the diagram.
	 *
	 * @param CONNECTION connection
	 */
	void removeConnection(final Block.Connection CONNECTION) {
		LOGGER.fine("Deleting connection: " + CONNECTION);
		// Both ends must still be in BLOCKS, since TARGET is dereferenced.
		final Block SOURCE = BLOCKS.get(CONNECTION.getSource()), TARGET = BLOCKS.get(CONNECTION.getTarget());
		
		TARGET.removeConnection(CONNECTION);
		CONNS.remove(CONNECTION);
		
		// signal state change
		setChanged(true);
		STATE.delete("Deleting connection between " + SOURCE + " and " + TARGET);
		
		// remove superfluous Block ports
		boolean repaint = false;
		for (final Block BLOCK : BLOCKS.values())
			repaint |= BLOCK.removeSuperfluousPorts();
		if (repaint)
			repaint();
	}
	
	/**
	 * Removes all connections involving a given block.
	 *
	 * @param BLOCK selected block
	 */
	void removeConnections(final Block BLOCK) {
		int connections = 0;
		// The iterator's remove is used because CONNS changes during the loop. One state entry
		// covers all removed connections.
		for (final Iterator<Block.Connection> I = CONNS.iterator(); I.hasNext();) {
			final Block.Connection CONN = I.next();
			if (CONN.getSource() == BLOCK.ID || CONN.getTarget() == BLOCK.ID) {
				BLOCKS.get(CONN.getTarget()).removeConnection(CONN);
				I.remove();
				connections++;
			}
		}
		if (connections > 0) {
			repaint();
			STATE.delete(String.format("Deleting %d connection%s from %s", connections,
					connections > 1 ? "s" : "", BLOCK));
			setChanged(true);
		}
	}
	
	/**
	 * Removes all near waypoints from a collection of connections.
	 *
	 * @param connections collection of connections
	 */
	void removeNearWaypoints(final Collection<Block.Connection> connections) {
		LOGGER.finer("Deleting near waypoints.");
		
		int n = 0;
		for (final Block.Connection CONN : connections)
			for (final Iterator<Block.Connection.Waypoint> I = CONN.WAYPOINTS.iterator(); I.hasNext();)
				if (I.next().isNear()) {
					I.remove();
					n++;
				}
		if (n > 0) {
			STATE.delete(String.format("Deleting %d waypoint%s", n, n > 1 ? "s" : ""));
		}
	}
	
	/**
	 * Removes all selected objects.
	 */
	void removeSelected() {
		// remove all selected waypoints
		for (final Block.Connection CONN : CONNS)
			for (final Iterator<Block.Connection.Waypoint> I = CONN.WAYPOINTS.iterator(); I.hasNext();)
				if (I.next().isSelected()) {
					I.remove();
					setChanged(true);
				}
		
		// remove selected blocks
		for (final Block BLOCK : new HashSet<>(BLOCKS.values()))
			if (BLOCK.isSelected())
				removeBlock(BLOCK);
		
		// remove selected text areas
		for (final JTextArea TEXT_AREA : new HashSet<>(TEXT_AREAS))
			if ((Boolean) TEXT_AREA.getClientProperty("selected"))
				removeTextArea(TEXT_AREA);
										
		// process result
		process();
	}
	
	public void removeSignalEventListener(final SignalEvent.Listener LISTENER) {
		SIGNAL_EVENT_LISTENERS.remove(LISTENER);
	}
	
	/**
	 * Removes a text area from the diagram.
	 *
	 * @param TEXT_AREA text area to remove
	 */
	void removeTextArea(final JTextArea TEXT_AREA) {
		LOGGER.finer("Deleting text area: " + TEXT_AREA);
		TEXT_AREAS.remove(TEXT_AREA);
		remove(TEXT_AREA);
		setChanged(true);
		repaint();
	}
	
	/**
	 * Scrolls the viewport to the mouse pointer location applying a speed limit that depends on time span between
	 * successive scroll commands.
	 */
	private void scrollLimited() {
		// pixels per millisecond
		final double SPEED = .5;
		
		// translation
		final double PX = SPEED * (t1 - t0);
		
		// assemble rectangles
		final Rectangle VISIBLE = getVisibleRect(), TARGET = new Rectangle(point1.x - INSETS.left, point1.y - INSETS.top, INSETS.left + INSETS.right, INSETS.top + INSETS.bottom);
		// PX allows 0.5 px per millisecond since the last scroll, so 40 ms gives 20 px. TARGET is
		// an 80 x 40 box centred on the pointer. Num.limit is given the visible range widened by
		// PX on each side, which caps how far one call can scroll; t0 = t1 above restarts the
		// interval.
		TARGET.x = (int) Num.limit(VISIBLE.x - PX, TARGET.x, VISIBLE.getMaxX() - TARGET.width + PX);
		TARGET.y = (int) Num.limit(VISIBLE.y - PX, TARGET.y, VISIBLE.getMaxY() - TARGET.height + PX);
		
		// scroll action
		t0 = t1;
		scrollRectToVisible(TARGET);
		repaint();
	}
	
	/**
	 * Scrolls the viewport to the mouse pointer using an automated running timer.
	 */
	private void scrollTimer() {
		// pixels per millisecond
		final double SPEED = .5;
		
		// translation
		final int PX = (int) (SPEED * (t1 - t0));
		
		// scroll using a timer that checks for visibility of the scrolling target rectangle
		new Timer(10, EVENT -> {
			
			// terminate timer scrolling if mouse hasn't moved
			if (point1 == null) {
				((Timer) EVENT.getSource()).stop();
				return;
			}
			
			// assemble rectangles
			final Rectangle VISIBLE = getVisibleRect(), TARGET = new Rectangle(point1.x - INSETS.left, point1.y - INSETS.top, INSETS.left + INSETS.right, INSETS.top + INSETS.bottom);
			
			// terminate timer scrolling if mouse position is visible in the scroller viewport
			if (VISIBLE.contains(TARGET)) {
				((Timer) EVENT.getSource()).stop();
				return;
			}
			
			// trim target rectangle inside limits
			TARGET.x = (int) Num.limit(VISIBLE.x - PX, TARGET.x, VISIBLE.x + VISIBLE.width - TARGET.width + PX);
			TARGET.y = (int) Num.limit(VISIBLE.y - PX, TARGET.y, VISIBLE.y + VISIBLE.height - TARGET.height + PX);
			
			// do the scrolling
			t0 = t1;
			scrollRectToVisible(TARGET);
			repaint();
		}).start();
	}
	
	/**
	 * Select all objects in the diagram.
	 * 
	 * @param ALL {@code true} to select all items in the diagram else {@code false}
	 */
	void selectAll(final boolean ALL) {
		selectedBlock = ALL ? selectedBlock : null;
		BLOCKS.values().forEach(BLOCK -> BLOCK.setSelected(ALL));
		CONNS.forEach(CONN -> CONN.WAYPOINTS.forEach(WAYPOINT -> WAYPOINT.setSelected(ALL)));
		TEXT_AREAS.forEach(TEXT_AREA -> setSelected(TEXT_AREA, ALL));
		repaint();
	}
	
	void setChanged(final boolean CHANGED) {
		LOGGER.finest("Setting block diagram changed: " + CHANGED);
		this.isChanged = CHANGED;
		if (diagramGUI != null)
			diagramGUI.setChanged(CHANGED);
	}

	/**
	 * Sets document.
	 * 
	 * @param DOCUMENT XML document
	 */
	public void setDocument(final org.w3c.dom.Document DOCUMENT) {
		// load document
		final NodeList BLOCK_DIAGRAMS = DOCUMENT.getElementsByTagNameNS("http://www.signal-tools.example/ns/2009/SignalLib", BlockDiagram.ELEMENT_NAME);

		// parse block diagram element
		if (BLOCK_DIAGRAMS.getLength() == 0)
			throw new IllegalArgumentException("XML document should contain at least one " + BlockDiagram.ELEMENT_NAME + " element.");
		// Only the first matching element in document order is loaded.
		setElement((Element) BLOCK_DIAGRAMS.item(0));
	}
	
	/**
	 * Initialises with an XML element.
	 *
	 * @param BLOCK_DIAGRAM_ELEMENT block diagram XML element
	 */
	void setElement(final Element BLOCK_DIAGRAM_ELEMENT) {
		clear();
		
		// retrieve name and version
		final String NAME = BLOCK_DIAGRAM_ELEMENT.getAttributeNS(null, "name");
		
		// assume oldest version if version attribute is missing
		String version = BLOCK_DIAGRAM_ELEMENT.getAttributeNS(null, "version");
		if (version.isEmpty())
			version = "22.05";
		
		// parameters
		PARS.addAll(Parameter.getInstances(BLOCK_DIAGRAM_ELEMENT));
		
		// blocks
		for (final Block BLOCK : Block.getInstances(BLOCK_DIAGRAM_ELEMENT))
			addBlock(BLOCK);
		
		// print Block parse exceptions
		for (final Throwable EXCEPTION : Block.EXCEPTIONS)
			LOGGER.log(Level.SEVERE, EXCEPTION.getLocalizedMessage(), EXCEPTION);
			
		// connections
		final List<Block.Connection> CONNS = Block.Connection.getInstances(BLOCK_DIAGRAM_ELEMENT);
		// Inside this method CONNS is the local list read from the file, shadowing the field; its
		// entries reach the field only through addConnection below. Their source and target IDs
		// are the IDs stored in the file, which addBlock keeps as long as they are non-negative
		// and unique.
		switch (version) {
			case "22.05":
				LOGGER.config("Converting block diagram version " + version + " to " + RELEASE);
				
				// v22.05 to v22.11: shift port indices to one-based
				for (final Block.Connection CONN : CONNS) {
					// Release 22.05 stored zero-based numeric port IDs. Every ID is first made
					// one-based, so "0" becomes "1".
					final int index = Integer.parseInt(CONN.getPortID()) + 1;
					CONN.setPortID(String.format("%d", index));
				}
				
				// v22.05 to v22.11: update port indices to actual port labels
				for (final Block BLOCK : BLOCKS.values()) {
					// Blocks with labelled ports then map the one-based number to a label, so "1"
					// selects LABELS[0]. Input block ports are incremented to one-based, matching
					// signals.get(port - 1) in ProcessTask.
					if (BLOCK instanceof FlipFlopBlock) {
						final String[] LABELS = ((FlipFlopBlock) BLOCK).getType().getPortLabels();
						for (final Block.Connection CONN : CONNS) {
							if (CONN.getTarget() == BLOCK.ID) {
								final int i = Integer.parseInt(CONN.getPortID()) - 1;
								CONN.setPortID(LABELS[i]);
							}
						}
					}
					else if (BLOCK instanceof IF97Block) {
						final IF97Block.Function FUNCTION = ((IF97Block) BLOCK).getFunction();
						for (final Block.Connection CONN : CONNS) {
							if (CONN.getTarget() == BLOCK.ID) {
								final int i = Integer.parseInt(CONN.getPortID()) - 1;
								CONN.setPortID(FUNCTION.ARG[i].getSymbol());
							}
						}
					}
					else if (BLOCK instanceof InputBlock)
						((InputBlock) BLOCK).port++;
					else if (BLOCK instanceof PidBlock) {
						final String[] LABELS = ((PidBlock) BLOCK).getPortLabels();
						for (final Block.Connection CONN : CONNS) {
							if (CONN.getTarget() == BLOCK.ID) {
								final int i = Integer.parseInt(CONN.getPortID()) - 1;
								CONN.setPortID(LABELS[i]);
							}
						}
					}
					else if (BLOCK instanceof SwitchBlock) {
						int n = 0;
						((SwitchBlock) BLOCK).getIndexBase();
						Block.Connection indexConn = null;
						for (final Block.Connection CONN : CONNS) {
							if (CONN.getTarget() == BLOCK.ID) {
								// SwitchBlock inputs go back to zero-based numbers. With more than
								// two inputs, the highest-numbered one is renamed "s". Example:
								// stored "0", "1", "2" become "1", "2", "3", then "0", "1", "2",
								// and "2" becomes "s".
								final int index = Integer.parseInt(CONN.getPortID()) - 1;
								CONN.setPortID(String.format("%d", index));
								if (indexConn == null || Integer.parseInt(CONN.getPortID()) > Integer
										.parseInt(indexConn.getPortID()))
									indexConn = CONN;
								n++;
							}
						}
						if (indexConn != null && n > 2)
							indexConn.setPortID("s");
					}
				}
				
				break;
			case RELEASE: // do nothing
				break;
			default:
				// Any other version stops loading; open reports it as a parse failure.
				throw new IllegalArgumentException("Unsupported BDZ version: " + version);
		}
		for (final Block.Connection CONN : CONNS)
			try {
				// A connection that cannot be added is logged and skipped, so the rest of the file
				// still loads.
				addConnection(CONN);
			}
			catch (final IllegalArgumentException EXCEPTION) {
				LOGGER.log(Level.SEVERE, EXCEPTION.getLocalizedMessage(), EXCEPTION);
			}
		
		// process child nodes
		final NodeList CHILD_NODES = BLOCK_DIAGRAM_ELEMENT.getChildNodes();
		for (int i = 0; i < CHILD_NODES.getLength(); i++) {
			final Node NODE = CHILD_NODES.item(i);
			
			// retrieve text area
			if (NODE.getNodeType() == Element.ELEMENT_NODE && "text-area".equals(NODE.getLocalName())) {
				final Element E = ((Element) NODE);
				final Rectangle BOUNDS = Block.getBounds(E);
				final String TEXT = E.getTextContent().replace("\r\n", "\n").trim();
				addTextArea(TEXT, BOUNDS.getLocation());
			}
		}
		
		process();
		
		// Name, size, the changed flag and STATE.reset come after all add calls. The load
		// therefore ends unmarked as changed, and the state entries recorded while loading precede
		// the reset.
		setName(NAME.isEmpty() ? "Main" : NAME);
		updateSize();
		setChanged(false);
		STATE.reset();
	}
	
	/**
	 * Links an external input array to all input blocks.
	 * 
	 * @param INPUT input data
	 */
	@Deprecated
	public void setInput(final List<Block.Data> INPUT) {
		for (final Block BLOCK : BLOCKS.values())
			if (BLOCK instanceof InputBlock)
				((InputBlock) BLOCK).process(INPUT);
	}
	
	@Override
	public void setName(final String NAME) {
		name = NAME;
		if (diagramGUI != null)
			diagramGUI.updateTrail();
	}
		
	/**
	 * (De)selects a text area and updates its border.
	 * 
	 * @param TEXT_AREA text area
	 * @param SELECTED {@code true} to select the text area else {@code false}
	 */
	void setSelected(final JComponent TEXT_AREA, final boolean SELECTED) {
		// Unselected areas keep a 3 px border in the background colour, so selecting does not
		// resize them.
		TEXT_AREA.putClientProperty("selected", SELECTED);
		if (SELECTED)
			TEXT_AREA.setBorder(new LineBorder(Block.Status.OK.COLOURS[1], 3));
		else
			TEXT_AREA.setBorder(new LineBorder(Skin.getBackground(), 3));
	}
	
	/**
	 * Sets block diagram time array.
	 * 
	 * @param TIME time array
	 */
	void setTime(final double[] TIME) {
		// Copies TIME.length values into the three-element field. A longer array throws; a shorter
		// one replaces only the leading values.
		System.arraycopy(TIME, 0, this.TIME, 0, TIME.length);
	}
	
	/**
	 * Shifts to another state.
	 *
	 * @param shift positive (negative) integer to shift to a higher (lower) state
	 */
	boolean shift(final int shift) {
		LOGGER.fine("Shifting state: " + shift);
		final boolean OUT = STATE.shift(shift);
		// Outputs are recomputed after moving to another state.
		process();
		setChanged(true);
		return OUT;
	}

	/**
	 * Roughly shows grid lines during a given amount of time.
	 *
	 * @param duration number of milliseconds to show grid lines
	 */
	void showGrid(final int duration) {
		LOGGER.fine("Showing grid.");
		// Alpha counts down from 255, one step per tick, with a delay of duration / 255 ms. A
		// duration of 2000 gives 7 ms and about 1.8 s in all. The timer stops at -1, and painting
		// needs alpha > 0.
		gridAlpha = 0xFF;
		repaint();

		// init timer
		final Timer TIMER = new Timer(duration / gridAlpha, e -> {
			if (--gridAlpha < 0) {
				((Timer) e.getSource()).stop();
				return;
			}
			repaint();
		});
		TIMER.start();
	}
	
	/**
	 * Shows and focuses the associated parent GUI.
	 * 
	 * @return {@code true} if parent GUI was set and reqested else {@code false}
	 */
	boolean showParentGUI() {
		if (diagramGUI == null || diagramGUI.PARENT == null)
			return false;
		diagramGUI.PARENT.setVisible(true);
		return diagramGUI.PARENT.requestFocusInWindow();
	}
	
	/**
	 * Snaps all graphical objects (connection waypoints excepted) to a fixed grid.
	 */
	void snapToGrid() {
		LOGGER.fine("Snapping to grid.");
		showGrid(2000);
	
		// iterate blocks
		for (final Block BLOCK : BLOCKS.values()) {
			// Blocks snap themselves. Text areas below round x to grid[X] and y to grid[Y], so
			// with {1, 20} y = 47 becomes 40.
			BLOCK.snapToGrid(grid);
		}
		
		// iterate text areas
		for (final JComponent TEXT_AREA : TEXT_AREAS)
			TEXT_AREA.setLocation((int) (Math.round(TEXT_AREA.getX() / grid[X]) * grid[X]), (int) (Math.round(TEXT_AREA.getY() / grid[Y])
					* grid[Y]));
		
		STATE.edit("Snapping to grid");
		setChanged(true);
		repaint();
	}
	
	/**
	 * Recursively traces the connections leaving a block, adding new branches at forks.
	 * 
	 * @param id block id
	 * @param CONNS collection of connections
	 * @param branch current branch
	 * @param BRANCHES branches lookup table
	 * @return {@code true} if a loop was found else {@code false}
	 */
	static boolean trace(int id, final Collection<Block.Connection> CONNS, final List<Integer> branch, final List<List<Integer>> BRANCHES) {
		// Walks downstream from id. Each block's first outgoing target is appended to branch, and
		// the walk continues from the branch's last block until that block has no outgoing
		// connection. Every further outgoing connection of the same block starts a new branch [id,
		// target], which is traced recursively and added to BRANCHES. Example with A→B, A→C, B→D
		// (in that iteration order): branch becomes [A, B, D] and BRANCHES gains [A, C].
		boolean found, looped = false;
		
		do {
			boolean connected = false;
			found = false;
			for (final Block.Connection CONN : CONNS)
				if (CONN.getSource() == id) {
					// A loop is a target already present in the current branch. The target is
					// still appended before returning, so a looping branch ends with a repeated
					// ID. At a fork this value is replaced by the result of the recursive trace.
					boolean loop = branch.contains(CONN.getTarget());
					
					if (connected) {
						final List<Integer> newBranch = new ArrayList<>();
						newBranch.add(id);
						newBranch.add(CONN.getTarget());
						BRANCHES.add(newBranch);
						loop = trace(CONN.getTarget(), CONNS, newBranch, BRANCHES);
					}
					else {
						branch.add(CONN.getTarget());
						connected = true;
					}
					
					// A loop ends the walk once every connection leaving this block is traced, so
					// blocks fed from the same block still get a branch.
					looped |= loop;
					
					found = true;
				}
			if (looped)
				return true;
			// Continues from the newest branch end. When no connection left id in this pass, found
			// stays false and the walk stops.
			id = branch.get(branch.size() - 1);
		}
		while (found);
		
		return false;
	}
	
	/**
	 * Updates the associated block diagram preferred size.
	 */
	private void updateSize() {
		LOGGER.finer("Updating size.");
		
		// adjust preferred size
		final Rectangle blockBounds = getBlockBounds();
		final Dimension size = new Dimension(blockBounds.x + blockBounds.width + INSETS.right, blockBounds.y + blockBounds.height + INSETS.bottom);
				
		// update graphics
		if (size.equals(getPreferredSize())) {
			LOGGER.finest("Size didn't change.");
			return;
		}
		setPreferredSize(size);
		setSize(size);
		revalidate();
	}
		
	static interface StatusListener {
		
		void busy();
		
		void fireIssue(final Throwable THROWABLE);
		
		Collection<Signal> getSignals();
	
		void message(final String TEXT);
		
		void noIssues();
		
		void ready();
		
		void setChanged(final boolean changed);
	}

	/**
	 * Block diagram parameter.
	 */
	static class Parameter implements Comparable<Parameter>, Externalizable {
		
		static final String ELEMENT_NAME = "parameter";

		private String name;
		private double value;
		
		/**
		 * Externalizable needs this public no-argument constructor to recreate an instance before
		 * readExternal.
		 */
		public Parameter() {
			this(null, Double.NaN);
		}

		/**
		 * Creates parameter instance.
		 * 
		 * @param NAME parameter name
		 * @param VALUE parameter value 
		 */
		Parameter(final String NAME, final double VALUE) {
			name = NAME;
			value = VALUE;
		}

		/**
		 * Creates parameter instance from another parameter.
		 * 
		 * @param PAR other parameter
		 */
		Parameter(final Parameter PAR) {
			this(PAR.name, PAR.value);
		}
		
		@Override
		public int compareTo(final Parameter PAR) {
			// Longer names sort first, so "alpha" comes before "a"; equal lengths compare as 0.
			return name.length() > PAR.name.length() ? -1 : name.length() < PAR.name.length() ? 1 : 0;
		}
		
		/**
		 * Generates parameters from an XML element.
		 *
		 * @param ELEMENT XML element
		 * @return parameters
		 */
		static List<Parameter> getInstances(final Element ELEMENT) {
			final List<Parameter> OUT = new ArrayList<>();
			
			// scan child nodes
			final NodeList PAR_NODES = ELEMENT.getChildNodes();
			for (int i = 0; i < PAR_NODES.getLength(); i++) {
				final Node NODE = PAR_NODES.item(i);
				
				// process element
				switch (NODE.getNodeType()) {
					case Node.ELEMENT_NODE:
						
						// add new parameter
						final Element PAR = (Element) NODE;
						switch (PAR.getLocalName()) {
							case ELEMENT_NAME:
								final String NAME = PAR.getAttributeNS(null, "name");
								// A non-numeric value throws NumberFormatException, an
								// IllegalArgumentException that open reports as a parse failure.
								final double VALUE = Double.parseDouble(PAR.getTextContent().trim());
								OUT.add(new Parameter(NAME, VALUE));
								break;
						}
						break;
				}
			}
			
			return OUT;
		}
		
		String getName() {
			return name;
		}
		
		double getValue() {
			return value;
		}

		/**
		 * Makes an XML element from a parameter.
		 *
		 * @param DOCUMENT XML document
		 * @return XML element
		 */
		Element makeElement(final org.w3c.dom.Document DOCUMENT) {
			final Element out = DOCUMENT.createElementNS("http://www.signal-tools.example/ns/2009/SignalLib", ELEMENT_NAME);
			out.setAttributeNS(null, "name", name);
			out.setTextContent(Double.toString(value));
			return out;
		}
		
		@Override
		public void readExternal(final ObjectInput IN) throws IOException, ClassNotFoundException {
			// Read order must mirror writeExternal: name, then value.
			name = IN.readUTF();
			value = IN.readDouble();
		}
		
		@Override
		public String toString() {
			// %g prints six significant digits.
			return String.format("%s[name: %s, value: %g]", getClass().getName(), name, value);
		}

		@Override
		public void writeExternal(final ObjectOutput OUT) throws IOException {
			OUT.writeUTF(name);
			OUT.writeDouble(value);
		}
	}

	/**
	 * Process task doing all the work.
	 *
	 */
	class ProcessTask extends SwingWorker<Map<Integer, Block.Data>, Block> {

		@Override
		protected Map<Integer, Block.Data> doInBackground() throws Exception {
			for (final SignalEvent.Listener LISTENER : SIGNAL_EVENT_LISTENERS) {
				LISTENER.noIssues();
				LISTENER.busy();
			}
			if (diagramGUI != null)
			{
				diagramGUI.noIssues();
				diagramGUI.busy();
			}
				
			// block diagram data map
			final Map<Integer, List<Integer>> BLOCK_INPUTS_MAP = new HashMap<>();
			final List<List<Integer>> BRANCHES = new ArrayList<>();
			final Map<Integer, Block.Data> OUTPUT_MAP = new HashMap<>();
			boolean containsLoops = false;
			final Set<Integer> missingSignals = new HashSet<>();

			// initialize blocks and trace branches from source blocks
			for (final Block BLOCK : BLOCKS.values()) {
				// Every block starts DISCONNECTED and is set OK below once it takes part in a
				// connection. Input and signal sources keep their own status.
				BLOCK.status = Block.Status.DISCONNECTED;
				BLOCK_INPUTS_MAP.put(BLOCK.ID, new ArrayList<>());
				
				try {
					// Only constant, signal, input and probe blocks start branches; other blocks
					// continue before tracing. A source that throws is marked FAILURE but is still
					// traced.
					if (BLOCK instanceof ConstantBlock) // constants
						OUTPUT_MAP.put(BLOCK.ID, BLOCK.process(null));
					else if (BLOCK instanceof SignalBlock) { // signal block
						final SignalBlock signalBlock = (SignalBlock) BLOCK;
						final List<Block.Data> INPUT = new ArrayList<>();
						boolean match = false;
						LISTENER_MATCH:
						for (final SignalEvent.Listener LISTENER : SIGNAL_EVENT_LISTENERS)
							for (final Signal SIGNAL : LISTENER.getSignals())
								if (match = signalBlock.matches(SIGNAL)) {
									final Block.Data DATA = new Block.Data(SIGNAL);
									INPUT.add(DATA);
									signalBlock.process(INPUT);
									OUTPUT_MAP.put(BLOCK.ID, DATA);
									break LISTENER_MATCH;
								}
						if (match)
							BLOCK.status = Block.Status.OK;
						else {
							BLOCK.status = Block.Status.WARNING;
							BLOCK.message = "Can't find signal with tag '" + signalBlock.tag + "' and description '" + signalBlock.name + "'";
							missingSignals.add(BLOCK.ID);
						}
					}
					else if (BLOCK instanceof InputBlock) { // input block case
						final InputBlock inputBlock = (InputBlock) BLOCK;
						
						// populate using the first listener with enough signals
						for (final SignalEvent.Listener LISTENER : SIGNAL_EVENT_LISTENERS) {
							final List<Signal> signals = LISTENER.getSignals();
							if (inputBlock.port <= signals.size()) {
								// Input ports are one-based. Port 1 reads the first signal of the
								// first listener holding enough signals.
								final Block.Data DATA = new Block.Data(signals.get(inputBlock.port - 1));
								inputBlock.setData(DATA);
								OUTPUT_MAP.put(BLOCK.ID, DATA);
								break;
							}
							else {
								BLOCK.status = Block.Status.WARNING;
								BLOCK.message = "Not enough input signals connected to this subsystem.";
								missingSignals.add(BLOCK.ID);
							}
						}
						if (SIGNAL_EVENT_LISTENERS.isEmpty())
							OUTPUT_MAP.put(BLOCK.ID, BLOCK.process(null));
					}
					else if (BLOCK instanceof ProbeBlock) { // probe
						final ProbeBlock probeBlock = (ProbeBlock) BLOCK;
						probeBlock.setData(new Block.Data(Double.NaN));
					}
					else // other blocks don't start a branch
						continue;
				}
				catch (final Exception EXCEPTION) {
					BLOCK.status = Block.Status.FAILURE;
					BLOCK.message = EXCEPTION.getMessage();
					LOGGER.log(Level.SEVERE, BLOCK.message, EXCEPTION);
				}
					
				// block diagram loop search
				final List<Integer> BRANCH = new ArrayList<>();
				BRANCH.add(BLOCK.ID);
				BRANCHES.add(BRANCH);
				// A single loop anywhere switches the whole diagram to implicit processing.
				containsLoops |= trace(BLOCK.ID, CONNS, BRANCH, BRANCHES);
			}
			
			// drop single-block branches
			for (final Iterator<List<Integer>> I = BRANCHES.iterator(); I.hasNext();)
				if (I.next().size() < 2)
					I.remove();
			
			// log branches
			LOGGER.fine("Number of branches: " + BRANCHES.size() + ", containsLoops: " + containsLoops);
			for (final List<Integer> BRANCH : BRANCHES) {
				String msg = "";
				for (final int ID : BRANCH)
					msg = String.format("%s ==> %d %s", msg, ID % 1000, BLOCKS.get(ID).getClass().getSimpleName());
				LOGGER.finer(msg);
			}
			
			// fill input map
			for (final Block.Connection CONN : CONNS) {
				// Every block has an entry from the loop above, so get finds one for any known
				// target.
				BLOCK_INPUTS_MAP.get(CONN.getTarget()).add(CONN.getSource());
				final Block SOURCE = BLOCKS.get(CONN.getSource());
				final Block TARGET = BLOCKS.get(CONN.getTarget());
					
				SOURCE.status = SOURCE instanceof InputBlock || SOURCE instanceof SignalBlock ? SOURCE.status : Block.Status.OK;
				TARGET.status = Block.Status.OK;
			}
			
			// signal missing signals
			switch (missingSignals.size()) {
				case 0: // no problem
					break;
				case 1: // fetch dedicated message
					final Block missingBlock = BLOCKS.get(missingSignals.iterator().next());
					LOGGER.warning(missingBlock.message);
					break;
				default: // general message
					LOGGER.warning(String.format("Can't find %d signals.", missingSignals.size()));
			}
			
			// process
			if (containsLoops)
				processImplicit(BRANCHES, BLOCK_INPUTS_MAP);
			else
				processExplicit(BRANCHES, OUTPUT_MAP, this);
						
			// repaint
			isChanged = true;
			repaint();
			
			for (final SignalEvent.Listener listener : SIGNAL_EVENT_LISTENERS)
				listener.ready();
			if (diagramGUI != null)
				diagramGUI.ready();
			
			return OUTPUT_MAP;
		}
		
		@Override
		protected void done() {
			// The field is cleared before the result is read, so after a failure, timeout or
			// cancellation it stays empty. get waits at most 2 seconds.
			OUTPUT_MAP.clear();
			try {
				OUTPUT_MAP.putAll(get(2, TimeUnit.SECONDS));
			}
			catch (InterruptedException | ExecutionException exception) {
				LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(), exception);
			}
			catch (CancellationException | TimeoutException exception) { // timeout
				LOGGER.log(Level.WARNING, exception.getMessage(), exception);
				cancel(true);
			}
			if (diagramGUI != null)
				diagramGUI.STATUS_PANEL.setIndeterminate(false);
		}
		
		@Override
		protected void process(final List<Block> CHUNKS) {
			// Messages are logged once per listener: with two listeners each appears twice, and
			// with none it is not logged at all.
			SIGNAL_EVENT_LISTENERS.forEach(LISTENER -> CHUNKS.forEach(BLOCK -> {
				switch (BLOCK.status) {
					case FAILURE:
						LOGGER.log(Level.SEVERE, BLOCK.message);
						break;
					case WARNING:
						LOGGER.log(Level.WARNING, BLOCK.message);
						break;
					default:
						break;
				}
			}));
		}
		
		void updateStatus(final Block BLOCK) {
			// Logs at a level matching the block's status and publishes the block to process().
			Level level;
			switch (BLOCK.status) {
				case FAILURE:
					level = Level.SEVERE;
					break;
				case WARNING:
					level = Level.WARNING;
					break;
				default:
					level = Level.FINE;
					break;
			}
			LOGGER.log(level, BLOCK.message);
			publish(BLOCK);
		}
	}
}

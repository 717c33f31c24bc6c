/*
 * Shows layers of 3D objects inside a box with ticks, grid, labels and an optional colour bar, and
 * lets the user rotate, pan and zoom it with mouse, wheel and arrow keys. setAspectRatio builds
 * the shared state from the visible layers: data bounds, the box patch, pixel box, cube size,
 * scale S and translation T. setView turns the view angles into the rotation matrix R and picks
 * the back faces of the box. paintComponent uses that state to draw the colour bar, then the axes
 * (which may refit S and T to the tick range), then the sorted faces of every layer, keeping those
 * faces for tooltip and hover lookups. load and makeElement convert the axes, ticks and layers to
 * and from XML, and painting stays empty until setAspectRatio has given cube a size of at least 10
 * pixels.
 */
package com.zenvitix.gui;

import com.zenvitix.FileIO;
import com.zenvitix.Main;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Container for objects to be rendered on 3D axes. Defines default view directions, axes ticks, labels and grid.
 */
public class Axes3D extends JComponent {
  /**
   * Index constants for the per-axis arrays (TICKS, LABELS, DATA_BOUNDS, VIEW_SIDE,
   * VIEW_AXES_FACES).
   */
  private static final byte X = 0;
  private static final byte Y = 1;
  private static final byte Z = 2;

  /**
   * For each row, two opposite faces of the box as indices into the eight corners built in
   * setAspectRatio, where corners 0–3 lie at minimum z and 4–7 at maximum z. Row X holds the top
   * and bottom faces, row Y the x-max and x-min faces, and row Z the y-min and y-max faces, in
   * that order. setView picks one face from each pair.
   */
  private static final int[][][] AXES_FACES = {
    {{4, 5, 6, 7}, {0, 1, 2, 3}}, // X axis
    {{0, 3, 7, 4}, {1, 2, 6, 5}}, // Y axis
    {{0, 1, 5, 4}, {3, 2, 6, 7}}}; // Z axis

  /** Resolution for values, this is used when axis ticks/values are not explicitly set */
  private static final double[] VALUE_RESOLUTION = {1e-21, 2.5e-21, 5e-21, 1e-20, 2.5e-20, 5e-20, 1e-19, 2.5e-19,
    5e-19, 1e-18, 2.5e-18, 5e-18, 1e-17, 2.5e-17, 5e-17, 1e-16, 2.5e-16, 5e-16, 1e-15, 2.5e-15, 5e-15, 1e-14,
    2.5e-14, 5e-14, 1e-13, 2.5e-13, 5e-13, 1e-12, 2.5e-12, 5e-12, 1e-11, 2.5e-11, 5e-11, 1e-10, 2.5e-10, 5e-10,
    1e-09, 2.5e-09, 5e-09, 1e-08, 2.5e-08, 5e-08, 1e-07, 2.5e-07, 5e-07, 1e-06, 2.5e-06, 5e-06, 1e-05,
    2.5e-05, 5e-05, 0.0001, 0.00025, 0.0005, 0.001, 0.0025, 0.005, 0.01, 0.025, 0.05, 0.1, 0.25, 0.5, 1.0,
    2.5, 5.0, 10.0, 25.0, 50.0, 100.0, 250.0, 500.0, 1000.0, 2500.0, 5000.0, 10000.0, 25000.0, 50000.0,
    100000.0, 250000.0, 500000.0, 1E06, 2.5E06, 5E06, 1E07, 2.5E07, 5E07, 1E08, 2.5E08, 5E08, 1E09, 2.5E09,
    5E09, 1E10, 2.5E10, 5E10, 1E11, 2.5E11, 5E11, 1E12, 2.5E12, 5E12, 1E13, 2.5E13, 5E13, 1E14, 2.5E14,
    5E14, 1E15, 2.5E15, 5E15, 1E16, 2.5E16, 5E16, 1E17, 2.5E17, 5E17, 1E18, 2.5E18, 5E18, 1E19, 2.5E19,
    5E19, 1E20, 2.5E20, 5E20};

  /**
   * Local name of the XML element that load looks for and makeElement writes.
   */
  static final String ELEMENT_NAME = "axes";

  /**
   * Static, so setMargin changes the margin of every instance; it takes effect the next time
   * setAspectRatio rebuilds box.
   */
  private static final Insets MARGIN = new Insets(0, 0, 0, 0);

  /** Rendering hints, speed optimized */
  protected final static RenderingHints RENDERING_HINTS;

  static {
    // Shared by all instances and changeable through setRenderingHint; paintComponent applies
    // these hints only when painting for the screen.
    RENDERING_HINTS = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    RENDERING_HINTS.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    RENDERING_HINTS.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    RENDERING_HINTS.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    RENDERING_HINTS.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    RENDERING_HINTS.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    RENDERING_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
    RENDERING_HINTS.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
  }
  /** Use perspective instead of orthographic views */
  private boolean perspective = false;
  /** Show axes? */
  private boolean showAxes = true;
  /** Show colour bar? */
  private boolean showColourBar = false;
  /** Show object meshes? */
  private boolean showMesh = true;
  /** Side the axes box is viewed from: azimuth in (0, pi), azimuth in (pi/2, 3pi/2), elevation below 0 */
  private final boolean[] VIEW_SIDE = {false, false, false};
  /**
   * Holds one colour bar component per layer; load rebuilds it, and the layers window repaints it
   * whenever the table model changes.
   */
  private final JPanel COLOUR_BAR_PANEL;
  /** Size of rendering cube in pixels */
  private int cube = 0;
  /** Current animation frame */
  private volatile int frameIndex = 0;
  /**
   * Pan offset in pixels, added to the box centre both when painting and when mapping mouse points
   * onto painted faces.
   */
  private final int[] USER_T = {0, 0}; // user panning in pixels
  /** Indices of faces of axes box, taking view direction and point of view into account */
  private int[][] VIEW_AXES_FACES = new int[3][4];
  /**
   * Multiplies S at paint time only; setZoomFactor keeps it at 1 or more.
   */
  private float zoomFactor = 1;
  /** Translation vector, x, y, z */
  private final float[] T = {0, 0, 0};
  /** Scaling factors, sx, sy, sz */
  private final float[] S = {0, 0, 0};
  /** Rotation matrix */
  private final float[][] R = new float[3][3];
  /** Minimum and maximum values for color bar */
  private double[] colourBarRange = null;
  /** Aspect ratio of plotted objects */
  private final double[] ASPECT_RATIO = {Double.NaN, Double.NaN, Double.NaN};
  /** Change axis direction+1/-1, for x, y and z */
  private final double[] DIR = {1, 1, 1};
  /** View angle in XY-plane (azimuth), view angle with XY-plane (elevation), in radians */
  private final double[] VIEW = {0, 0};
  /** Default view angles in radians */
  private final double[] DEFAULT_VIEW = {StrictMath.toRadians(-37.5), StrictMath.toRadians(15)};
  /** z-limits change during perspective rotation */
  private final double[] Z_LIMS = {0, 0};
  /**
   * Explicit tick values per axis; null or fewer than two values makes paintAxes compute ticks
   * with createTickValues.
   */
  private final double[][] TICKS = {null, null, null}; // ticks
  /** Limits (min and max) of visible data */
  private final double[][] DATA_BOUNDS = new double[2][3];
  /**
   * Drawn above the colour bar and written to XML only when non-null.
   */
  private String colourBarUnit = null;
  /**
   * Text content of the axes XML element; setComment turns null into an empty string.
   */
  private String comment = null;
  /**
   * Never null; an empty string means no axis title is drawn.
   */
  private final String[] LABELS = {"", "", ""};
  /**
   * Set by setAspectRatio; its centre is the drawing origin, so mouse handlers read it only after
   * the first resize.
   */
  private Rectangle box; // container dimensions and location
  /** Color bar location/dimensions */
  private Rectangle colourBar = null;
  /** Last mouse position, used for dragging and for showing the view angles */
  private volatile Point point0;
  /** Colour on axes box, used for tick marks (default) grid and lines on faces */
  private Color gridColour;
  /** Contains colours to be used for objects */
  private Skin.ColorMap colourMap = Main.getColourMap();
  /** Output patch for renderer */
  private final List<Object3D> OBJECTS = new ArrayList<>();
  /** Colours of an object with specific ID */
  private final Map<Integer, Color> UPDATE_COLOURS = new HashMap<>();
  /** Patch of the axes box */
  private Patch axesPatch;
  /** For showing axes */
  private Stroke axesStroke;
  /** For showing grid lines */
  private Stroke gridStroke;
  /**
   * Package-visible list of layers, read and changed by the layers window, the table model and XML
   * loading.
   */
  List<Layer> LAYERS = new ArrayList<>();
  /** List of keys, descriptions and shapes of patches drawn on screen */
  private List<Face> FACES = new ArrayList<>();

  /**
   * Constructor.
   *
   * @param size of axes container
   */
  public Axes3D(Dimension size) {
    axesStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
    gridStroke = new BasicStroke(.2f);
    LAYERS = new ArrayList<>();
    FACES = new ArrayList<>();
    gridColour = Color.LIGHT_GRAY;

    // Transparent horizontal strip that callers place next to the axes to show the layer colour
    // bars.
    COLOUR_BAR_PANEL = new JPanel();
    COLOUR_BAR_PANEL.setBackground(Skin.transparent);
    COLOUR_BAR_PANEL.setBorder(null);
    COLOUR_BAR_PANEL.setLayout(new BoxLayout(COLOUR_BAR_PANEL, BoxLayout.LINE_AXIS));
    COLOUR_BAR_PANEL.setOpaque(false);

    super.setBackground(Color.WHITE);
    super.setDoubleBuffered(true);
    super.setFocusable(true);
    super.setFont(Skin.STATUS_FONT);
    super.setForeground(Color.DARK_GRAY);
    super.setOpaque(false);
    super.setPreferredSize(size);
    super.setSize(size);
    super.setToolTipText("");
    // NaN angles select DEFAULT_VIEW, so R and VIEW_AXES_FACES are filled before the first paint.
    setView(Double.NaN, Double.NaN);

    // Each resize recomputes box, cube and S while keeping the current ratio; the first resize is
    // what lets paintComponent start drawing.
    super.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        setAspectRatio(getAspectRatio());
      }
    });
    // Arrow keys turn the view by one degree per press.
    super.addKeyListener(new KeyAdapter() {
      double dAngle = Math.PI / 180;

      @Override
      public void keyPressed(KeyEvent event) {
        // The modifier match is exact: Shift or Ctrl, with or without button 1, ignores the key;
        // any other state, including none, rotates.
        switch (event.getModifiersEx()) {
          case KeyEvent.SHIFT_DOWN_MASK:
          case KeyEvent.CTRL_DOWN_MASK:
          case KeyEvent.BUTTON1_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK:
          case KeyEvent.BUTTON1_DOWN_MASK + KeyEvent.CTRL_DOWN_MASK:
            return;
          default:
            // Moves the angle readout to the bottom-left corner; it stays visible until the next
            // mouse release clears point0.
            point0 = new Point(2, getHeight());
            switch (event.getKeyCode()) {
              case KeyEvent.VK_LEFT:
                setView(VIEW[0] + dAngle, VIEW[1]);
                break;
              case KeyEvent.VK_RIGHT:
                setView(VIEW[0] - dAngle, VIEW[1]);
                break;
              case KeyEvent.VK_UP:
                setView(VIEW[0], VIEW[1] - dAngle);
                break;
              case KeyEvent.VK_DOWN:
                setView(VIEW[0], VIEW[1] + dAngle);
                break;
            }
        }
      }
    });
    // A double click restores default view, zero pan and zoom 1.
    super.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        switch (event.getClickCount()) {
          case 2:
            resetView();
            break;
        }
      }

      @Override
      public void mousePressed(MouseEvent event) {
        requestFocusInWindow();
        // Anchor for drag deltas and position of the angle readout.
        point0 = event.getPoint();
      }

      @Override
      public void mouseReleased(MouseEvent event) {
        // Clearing the anchor hides the angle readout on the repaint.
        point0 = null;
        repaint();
      }
    });
    super.addMouseMotionListener(new MouseMotionListener() {
      @Override
      public void mouseDragged(MouseEvent event) {
        // Drags without a registered press have no anchor and are ignored.
        Point point = event.getPoint();
        if (point == null || point0 == null) {
          return;
        }

        // Exact modifier match: button 1 rotates, with Shift it pans, and with Ctrl it zooms.
        // Shift or Ctrl alone returns before the anchor moves.
        switch (event.getModifiersEx()) {
          case MouseEvent.SHIFT_DOWN_MASK:
          case MouseEvent.CTRL_DOWN_MASK:
            return;
          case MouseEvent.BUTTON1_DOWN_MASK: { // rotate
            // Dragging across the shorter side turns the view by pi. For example, with dim 400 a
            // drag of 100 px to the left adds pi/4 (45°) to the azimuth, and a 100 px drag down
            // adds 45° to the elevation.
            double dim = StrictMath.min(getWidth(), getHeight());
            double dVIEW0 = Math.PI * (point0.x - point.x) / dim;
            double dVIEW1 = Math.PI * (point.y - point0.y) / dim;
            setView(VIEW[0] + dVIEW0, VIEW[1] + dVIEW1);
            break;
          }
          case MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.SHIFT_DOWN_MASK: // pan
            // Pan adds the drag delta since the last event to USER_T.
            setTranslation(USER_T[0] + point.x - point0.x, USER_T[1] + point.y - point0.y);
            break;
          case MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.CTRL_DOWN_MASK: // zoom
            // Zoom scales by 1 plus the vertical drag as a fraction of the height: at zoom 2,
            // dragging down a quarter of the height gives 2.5, and setZoomFactor clamps results
            // below 1.
            setZoomFactor(zoomFactor * (((float) point.y - point0.y) / getHeight() + 1));
            break;
          default:
            break;
        }
        // Moving the anchor each event makes every delta incremental rather than measured from the
        // press.
        point0 = point;
      }

      @Override
      public void mouseMoved(MouseEvent event) {
        Point point = event.getPoint();
        // Shifts the point to the same origin paintComponent used for the face shapes, that is the
        // box centre plus the pan.
        point.translate((int) -box.getCenterX() - USER_T[0], (int) -box.getCenterY() - USER_T[1]);

        if (FACES.isEmpty()) {
          return;
        }
        // draw first, find last
        for (int i = FACES.size() - 1; i >= 0; i--) {
          final Face face = FACES.get(i);
          if (face.SHAPE.contains(point)) {
            final String desc = face.description;
            // The description travels to input method listeners through an event whose toString
            // returns it.
            for (InputMethodListener inputMethodListener : getInputMethodListeners()) {
              inputMethodListener.inputMethodTextChanged(new InputMethodEvent(Axes3D.this, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, null, null) {
                @Override
                public String toString() {
                  return desc;
                }

              }
              );
            }
            return;
          }
        }
        // When no face is hit, listeners get an event whose toString is null, so they can clear
        // their display.
        for (InputMethodListener inputMethodListener : getInputMethodListeners()) {
          inputMethodListener.inputMethodTextChanged(new InputMethodEvent(Axes3D.this, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, null, null) {
            @Override
            public String toString() {
              return null;
            }

          }
          );
        }
      }
    });
    // Each wheel step scales zoom by 1 − rotation/5, so −1 gives ×1.2 and +1 gives ×0.8, never
    // below 1. At zoom 1 the pan resets; otherwise the pan moves toward the pointer by its offset
    // from the centre times zoom/5. For example, a pointer 100 px left of centre at zoom 1.2 adds
    // 24 px.
    super.addMouseWheelListener((MouseWheelEvent event) -> {
      float rotation = (float) event.getPreciseWheelRotation();
      setZoomFactor(zoomFactor * (1 - rotation / 5));
      if (zoomFactor == 1) {
        setTranslation(0, 0);
      } else {
        Point point = event.getPoint();
        setTranslation(USER_T[0] + (int) ((getWidth() / 2 - point.x) * zoomFactor / 5),
                USER_T[1] + (int) ((getHeight() / 2 - point.y) * zoomFactor / 5));
      }
    });
  }

  /**
   * Adds patches to the layer with specified ID. If no such layer exists, it is created.
   *
   * @param id          layer identifier
   * @param newPatches containing data to be added to the list of objects
   */
  public void addLayer(String id, Collection<Object3D> newPatches) {
    // IDs are compared with equals. Appending to an existing layer does not call setAspectRatio,
    // so the data bounds only change on the next refit.
    for (Layer layer : LAYERS) {
      if (layer.getID().equals(id)) {
        layer.OBJECTS.addAll(newPatches);
        return;
      }
    }
    addLayer(new Layer(id, newPatches));
  }

  /**
   * Refits the data bounds to include the new layer, keeping the current aspect ratio.
   */
  public void addLayer(Layer layer) {
    LAYERS.add(layer);
    setAspectRatio(getAspectRatio());
  }

  /**
   * Only empties the list; bounds and display change on the next setAspectRatio or repaint.
   */
  public void clear() {
    LAYERS.clear();
  }

  /**
   * Calculate array of tick values given a range and desired tick spacing.
   *
   * @param dataBound   limits of values normalized range, used to determine desired resolution
   * @param valueWidth  in pixels
   * @param totalPixels available pixels
   * @return tick values
   */
  private double[] createTickValues(double[] dataBound, int valueWidth, double totalPixels) {
    double dTick;
    // Requested spacing is the data span covered by one label width. The method takes the first
    // resolution strictly greater than it, or the largest if none is, and widens the range to
    // multiples of it. For example, bounds [0, 7.3] with valueWidth 50 over 300 px request 1.217,
    // pick 2.5 and give 0, 2.5, 5, 7.5. Rounding the count absorbs floating error in the division,
    // and a zero-width range yields a single tick.
    double dTick_request = (dataBound[1] - dataBound[0]) * valueWidth / totalPixels;
    dTick = VALUE_RESOLUTION[VALUE_RESOLUTION.length - 1];
    for (double resolution : VALUE_RESOLUTION) {
      if (resolution > dTick_request) {
        dTick = resolution;
        break;
      }
    }
    double tick0 = StrictMath.floor(dataBound[0] / dTick) * dTick, tick1 = StrictMath.ceil(dataBound[1] / dTick) * dTick;
    double[] out = new double[(int) StrictMath.round((tick1 - tick0) / dTick) + 1];
    for (int i = 0; i < out.length; i++) {
      out[i] = tick0 + i * dTick;
    }
    return out;
  }

  /**
   * Getter.
   *
   * @return aspect ratio
   */
  public double[] getAspectRatio() {
    // Returns a copy; NaN entries mean that axis has no fixed ratio, and passing the result back
    // to setAspectRatio refits with the same ratios.
    return new double[]{ASPECT_RATIO[0], ASPECT_RATIO[1], ASPECT_RATIO[2]};
  }

  public JPanel getColourBars() {
    return COLOUR_BAR_PANEL;
  }

  /**
   * Getter.
   *
   * @return current colour map
   */
  public Skin.ColorMap getColourMap() {
    return colourMap;
  }

  /**
   * Getter.
   *
   * @return current comment
   */
  public String getComment() {
    return comment;
  }

  /**
   * Get face description at location of mouse event.
   *
   * @param event to get position from
   * @return description, or <code>null</code>
   */
  public String getFaceDescription(MouseEvent event) {
    // Same origin shift as in painting, so the point can be compared with the stored face shapes.
    Point point = event.getPoint();
    point.translate((int) -box.getCenterX() - USER_T[0], (int) -box.getCenterY() - USER_T[1]);

    // Searches in reverse paint order and returns the topmost match.
    for (int i = FACES.size() - 1; i >= 0; i--) {
      Face face = FACES.get(i);
      if (face.SHAPE.contains(point)) {
        return face.description;
      }
    }
    return null;
  }

  public Collection<Layer> getLayers() {
    return LAYERS;
  }

  /**
   * Builds a new, unshown and packed frame listing all layers, with checkbox headers for
   * visibility and colour maps, a units menu and a name filter. Each call makes a fresh model
   * through getLayerTableModel, so edits also refit the aspect ratio and repaint the colour bars.
   */
  public JFrame getLayersWindow() {
    final Layer.TableModel tableModel = getLayerTableModel();
    tableModel.addTableModelListener(event -> COLOUR_BAR_PANEL.repaint());

    // Alpha values 0–255 offered by a combo box editor for Integer cells, which are also rendered
    // centred.
    Integer[] values = new Integer[0x100];
    for (int i = 0; i < values.length; i++) {
      values[i] = i;
    }
    final JComboBox<Integer> alphaCombo = new JComboBox<>(values);
    alphaCombo.setMaximumRowCount(48);
    final JComboBox<Skin.ColorMap> colourMapCombo = new JComboBox<>(Skin.ColorMap.values());
    colourMapCombo.setMaximumRowCount(48);
    final Skin.Table table = Skin.makeTable(false);
    table.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        final JLabel out = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        out.setHorizontalAlignment(JLabel.CENTER);
        return out;
      }
    });
    table.setBackground(Skin.transparent);
    table.setDefaultEditor(Integer.class, new DefaultCellEditor(alphaCombo));
    table.setDefaultEditor(Skin.ColorMap.class, new DefaultCellEditor(colourMapCombo));
    table.setFillsViewportHeight(true);
    table.setCellSelectionEnabled(true);
    table.setForeground(Skin.foreground);
    table.setModel(tableModel);
    table.setOpaque(false);
    table.setRowHeight(32);
    table.setSelectionBackground(Skin.transparent);
    Skin.packTable(table);

    // Header actions read their checked state from the "SwingSelectedKey" value and apply it to
    // every row through the model; show-all starts checked and show-maps unchecked.
    final AbstractStandardAction showAllAction = new AbstractStandardAction(AbstractStandardAction.Type.STOP) {
      @Override
      public void actionPerformed(ActionEvent event) {
        tableModel.setVisibility((Boolean) getValue("SwingSelectedKey"));
      }
    };

    final AbstractStandardAction showMapsAction = new AbstractStandardAction(AbstractStandardAction.Type.STOP) {
      @Override
      public void actionPerformed(ActionEvent event) {
        tableModel.setShowColourMap((Boolean) getValue("SwingSelectedKey"));
      }
    };
    showAllAction.putValue("SwingSelectedKey", true);
    showMapsAction.putValue("SwingSelectedKey", false);

    // Header renderers are only painted, not live, so the header mouse listener below forwards
    // clicks to them with doClick.
    final CheckBoxHeader showAllHeader = new CheckBoxHeader(showAllAction);
    final CheckBoxHeader showColourMapsHeader = new CheckBoxHeader(showMapsAction);
    // Fixed widths: column 0 between 20 and 40 px, columns 1 and 3 exactly 18 px to fit the
    // checkbox headers.
    TableColumnModel colModel = table.getColumnModel();
    TableColumn column = colModel.getColumn(0);
    column.setMaxWidth(40);
    column.setMinWidth(20);
    column = colModel.getColumn(1);
    column.setMaxWidth(18);
    column.setMinWidth(18);
    column.setHeaderRenderer(showAllHeader);
    column.setHeaderValue(showAllHeader.isSelected());
    column = colModel.getColumn(3);
    column.setMaxWidth(18);
    column.setMinWidth(18);
    column.setHeaderRenderer(showColourMapsHeader);
    column.setHeaderValue(showColourMapsHeader.isSelected());

    final JTableHeader header = table.getTableHeader();
    if (header != null) {
      header.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent event) {
          // Converts the clicked view column to a model index before comparing it with the model's
          // column ordinals.
          int column = table.convertColumnIndexToModel(table.columnAtPoint(event.getPoint()));
          if (column == Layer.TableModel.Column.VISIBILITY.ordinal()) {
            showAllHeader.doClick();
          } else if (column == Layer.TableModel.Column.SHOW_COLOUR_MAP.ordinal()) {
            showColourMapsHeader.doClick();
          }
        }
      });
      header.setForeground(Skin.foreground);
      header.setReorderingAllowed(false);
    }

    JMenuBar menuBar = new JMenuBar();
    JMenu unitsMenu = new JMenu("Units Filter");
    unitsMenu.setMnemonic('U');
    unitsMenu.setToolTipText("Shows only layers with selected units");
    menuBar.add(unitsMenu);
    // One menu item per distinct unit among the layers when the window is built, in first-seen
    // order. Choosing one shows only layers with that unit and unchecks the show-all header.
    Set<String> units = new LinkedHashSet<>();
    LAYERS.forEach(layer -> units.add(layer.getUnits()));
    for (final String unit : units) {
      final JMenuItem menuItem = new JMenuItem(new AbstractAction(unit) {
        @Override
        public void actionPerformed(ActionEvent e) {
          showAllAction.putValue("SwingSelectedKey", false);
          LAYERS.forEach(layer -> layer.setVisible(unit.equals(layer.getUnits())));
          tableModel.fireTableDataChanged();
        }

      });
      unitsMenu.add(menuItem);
    }

    final JTextField filterField = new JTextField(10);
    final Document doc = filterField.getDocument();
    doc.addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent event) {
        update();
      }

      @Override
      public void removeUpdate(DocumentEvent event) {
        update();
      }

      @Override
      public void changedUpdate(DocumentEvent event) {
        update();
      }

      // Any edit shows layers whose ID contains the text; empty text matches every ID, so clearing
      // the field shows all layers.
      void update() {
        try {
          String text = doc.getText(0, doc.getLength());
          for (Layer layer : LAYERS) {
            layer.setVisible(layer.getID().contains(text));
          }
          tableModel.fireTableDataChanged();
        } catch (BadLocationException ex) {
          // Text is read over the whole document length; a failure is only logged.
          Logger.getLogger(Axes3D.class.getName()).log(Level.SEVERE, null, ex);
        }

      }

    });
    menuBar.add(new JLabel(" Name Filter: "));
    menuBar.add(filterField);

    JFrame out = new JFrame("Layers");
    out.setContentPane(Skin.makePanel(Skin.makeScrollPane(table)));
    out.setJMenuBar(menuBar);
    out.pack();
    return out;
  }

  public Layer.TableModel getLayerTableModel() {
    // Every model change refits the aspect ratio, so visibility edits update the data bounds and
    // repaint.
    Layer.TableModel out = new Layer.TableModel(LAYERS);
    out.addTableModelListener(event -> setAspectRatio(getAspectRatio()));
    return out;
  }

  /**
   * Helper method to calculate minimum and maximum of array, ignoring non-numbers.
   *
   * @param u input array
   * @return minimum and maximum
   */
  private static double[] getLimits(double[] u) {
    // Stays null until the first finite value. For example, {NaN, 3, −Inf, 1} gives [1, 3], and an
    // empty or all non-finite array gives [NaN, NaN].
    double[] out = null;
    for (double u_i : u) {
      if (Double.isInfinite(u_i) || Double.isNaN(u_i)) {
        continue;
      }
      if (out == null) {
        out = new double[]{u_i, u_i};
      } else {
        out[0] = StrictMath.min(out[0], u_i);
        out[1] = StrictMath.max(out[1], u_i);
      }
    }
    return out == null ? new double[]{Double.NaN, Double.NaN} : out;
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    // Default hint shown where no face supplies its own.
    String out = "Drag the mouse to rotate, add Ctrl to zoom, add Shift for panning, double-click to reset";
    Point point = event.getPoint();
    point.translate((int) -box.getCenterX() - USER_T[0], (int) -box.getCenterY() - USER_T[1]);

    // Scans in paint order and keeps the last match, which is the topmost face with a tooltip; the
    // empty tooltip set in the constructor is what makes Swing ask this method.
    for (Face face : FACES) {
      if (face.toolTip != null && face.SHAPE.contains(point)) {
        out = face.toolTip;
      }
    }
    return out;
  }

  /**
   * Getter.
   *
   * @return copy of angles used for obtaining current view
   */
  public double[] getView() {
    return VIEW.clone();
  }

  /**
   * Getter.
   *
   * @return true if axes are visible
   */
  public boolean isShowAxes() {
    return showAxes;
  }

  /**
   * Getter.
   *
   * @return true if colour bar is visible
   */
  public boolean isShowColourBar() {
    return showColourBar;
  }

  /**
   * Getter.
   *
   * @return true if object meshes are visible
   */
  public boolean isShowMesh() {
    return showMesh;
  }

  /**
   * Load axes data from XML document.
   *
   * @param doc an XML document containing exported axes data
   */
  public void load(org.w3c.dom.Document doc) {
    // Uses only the first axes element in the namespace; a missing element or a type other than
    // "3D" raises IllegalArgumentException.
    NodeList axesNodes = doc.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
    if (axesNodes.getLength() == 0) {
      throw new IllegalArgumentException("Can't find " + ELEMENT_NAME + " element");
    }
    Element axes = (Element) axesNodes.item(0);
    String type = axes.getAttributeNS(null, "type");
    if (!("3D".equals(type))) {
      throw new IllegalArgumentException("Expected \"3D\" axes type, not: " + type);
    }
    setComment(FileIO.getTextContent(axes));

    NodeList ticksNodes = axes.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", "ticks");
    int ticksCount = ticksNodes.getLength();
    // Reads at most three ticks elements, taken in document order as X, Y and Z, with each label
    // attribute replacing the current label.
    for (int i = 0; i < ticksCount && i <= Z; i++) {
      Element ticks = (Element) ticksNodes.item(i);
      LABELS[i] = ticks.getAttributeNS(null, "label");
      // Values are newline-separated with whitespace trimmed, as makeElement writes them. Parsing
      // stops at the first empty entry, and unparsable entries are reported and stay 0. For
      // example, "0\n 5\n10" gives [0, 5, 10].
      String[] t = ticks.getTextContent().split("\\s*\n\\s*");
      TICKS[i] = new double[t.length];
      for (int j = 0; j < t.length && !t[j].isEmpty(); j++) {
        try {
          TICKS[i][j] = Double.parseDouble(t[j]);
        } catch (NumberFormatException exception) {
          exception.printStackTrace(System.err);
        }
      }
    }

    // Replaces all layers and colour bars with those in the element; the cast passes a null array,
    // which clears any fixed ratios and refits the bounds.
    LAYERS.clear();
    LAYERS.addAll(Layer.getInstances(axes));
    COLOUR_BAR_PANEL.removeAll();
    LAYERS.forEach(layer -> COLOUR_BAR_PANEL.add(layer.getColourBar()));
    setAspectRatio((double[]) null);
  }

  public org.w3c.dom.Document makeDocument() throws ParserConfigurationException {
    // New XML document whose root is this axes element.
    org.w3c.dom.Document out = FileIO.newXMLDocument();
    out.appendChild(makeElement(out));
    return out;
  }

  public Element makeElement(org.w3c.dom.Document doc) {
    Element out = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
    out.setAttributeNS(null, "type", "3D");
    // Writes the comment as text, plus the optional colour bar range and unit attributes.
    out.setTextContent(comment);
    if (colourBarRange != null) {
      out.setAttributeNS(null, "colour-bar-range", String.format("%f %f", colourBarRange[0], colourBarRange[1]));
    }
    if (colourBarUnit != null) {
      out.setAttributeNS(null, "colour-bar-unit", colourBarUnit);
    }

    // One builder reused for all three axes and emptied after each. An axis with null ticks gets
    // an element with only its label.
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      double[] ticks = TICKS[i];
      Element ticksElem = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "ticks");
      ticksElem.setAttributeNS(null, "label", LABELS[i]);
      if (ticks != null) {
        for (double tick : ticks) {
          builder.append(String.format(Locale.ROOT, "%g\n", tick));
        }
        ticksElem.setTextContent(builder.toString());
        builder.delete(0, builder.length());
      }
      out.appendChild(ticksElem);
    }

    // Layers follow the three ticks elements, so load finds both under this element.
    for (Layer layer : LAYERS) {
      out.appendChild(layer.makeElement(doc));
    }
    return out;
  }

  /**
   * Paints axes on graphics instance.
   *
   * @param g      instance
   * @param R      rotation matrix
   * @param S      scale factors in x, y and z-direction
   * @param T      translation
   * @return adjusted S and T values
   */
  private float[][] paintAxes(Graphics2D g, float[][] R, float[] S, float[] T) {
    // Padding around each drawn tick label, used by the overlap test for later labels.
    final int tickMargin = 5;
    FontMetrics metrics = g.getFontMetrics();
    FontRenderContext context = g.getFontRenderContext();
    // Vertical offset that roughly centres a label on its anchor point.
    float fontMiddle = (float) (metrics.getAscent() / 2.0) - 2;
    // Copies of T and S that auto-fitted axes overwrite; paintComponent draws the objects with the
    // returned pair so they line up with the ticks.
    float[][] out = {T.clone(), S.clone()};
    // Transformed box corners, read with component 0 as screen x, the negated component 2 as
    // screen y and component 1 as depth.
    float[][] v = axesPatch.transform(R, S, T); // vertices of axes box
    // Depth range of the corners, always including 0; it is copied to the static Object3D.Z_LIMS
    // so objects use the same perspective range.
    if (perspective) {
      Z_LIMS[0] = 0;
      Z_LIMS[1] = 0;
      for (float[] vertex : v) {
        Z_LIMS[0] = StrictMath.min(Z_LIMS[0], vertex[1]);
        Z_LIMS[1] = StrictMath.max(Z_LIMS[1], vertex[1]);
      }
      v = axesPatch.perspective(v, new float[]{(float) Z_LIMS[0], (float) Z_LIMS[1]});
      Object3D.Z_LIMS[0] = Z_LIMS[0];
      Object3D.Z_LIMS[1] = Z_LIMS[1];
    }
    String[][] ticks = new String[3][];
    double[][] tickValues = new double[3][];
    // Screen vectors along the box edges from corner 0 to 1 (x), 0 to 3 (y) and the vertical rise
    // 0 to 4 (z). Their lengths decide tick density and whether an axis is labelled.
    double[][] dv = { // shaft direction for axes X, Y and Z
      {v[1][0] - v[0][0], v[1][2] - v[0][2]},
      {v[3][0] - v[0][0], v[3][2] - v[0][2]},
      {0, v[4][2] - v[0][2]}};
    Rectangle2D[][] tickBounds = new Rectangle2D[3][];
    // Label extents start at 10 px wide and one line tall and grow to the widest and tallest
    // label.
    Rectangle[] maxTickBounds = {new Rectangle(10, metrics.getHeight()),
      new Rectangle(10, metrics.getHeight()),
      new Rectangle(10, metrics.getHeight())};

    // create ticks
    int protoLabelWidth = metrics.stringWidth("12345.6");
    for (int i = 0; i < 3; i++) {
      // Explicit ticks are used only when there are at least two; otherwise the label "12345.6"
      // sets the spacing along the edge's screen length.
      tickValues[i] = TICKS[i] == null || TICKS[i].length <= 1 ? createTickValues(new double[]{
        DATA_BOUNDS[0][i], DATA_BOUNDS[1][i]}, protoLabelWidth, StrictMath.hypot(dv[i][0],
                dv[i][1])) : TICKS[i];

      // On an axis without a fixed ratio, S and T are refitted so the tick range fills the cube.
      // For example, ticks 0 to 7.5 with cube 300 give T −3.75, moving 3.75 to the centre, and S
      // 40 px per unit.
      if (tickValues[i].length > 0 && Double.isNaN(ASPECT_RATIO[i])) {
        double d = tickValues[i][tickValues[i].length - 1] - tickValues[i][0];
        out[0][i] = (float) (d / 2 - tickValues[i][tickValues[i].length - 1]);
        out[1][i] = (float) (cube / d);
      }

      ticks[i] = new String[tickValues[i].length];
      tickBounds[i] = new Rectangle2D[tickValues[i].length];
      for (int j = 0; j < tickValues[i].length; j++) {
        ticks[i][j] = Double.toString(tickValues[i][j]);
        tickBounds[i][j] = metrics.getStringBounds(ticks[i][j], g);
        maxTickBounds[i].width = StrictMath.max(maxTickBounds[i].width, (int) tickBounds[i][j].getWidth());
        maxTickBounds[i].height = StrictMath.max(maxTickBounds[i].height, (int) tickBounds[i][j].getHeight());
      }
    }

    // Draws the three back faces chosen by setView, filled with the background and outlined in the
    // grid colour; the first corner is repeated to close each outline.
    for (int[] axesFace : VIEW_AXES_FACES) {
      boolean[] start = new boolean[5];
      start[0] = true;
      FlatLine plane = new FlatLine(
              new float[]{v[axesFace[0]][0], v[axesFace[1]][0], v[axesFace[2]][0], v[axesFace[3]][0], v[axesFace[0]][0]},
              new float[]{-v[axesFace[0]][2], -v[axesFace[1]][2], -v[axesFace[2]][2], -v[axesFace[3]][2], -v[axesFace[0]][2]},
              start,
              start.length);
      g.setColor(getBackground());
      g.fill(plane);
      g.setColor(gridColour);
      g.setStroke(axesStroke);
      g.draw(plane);
    }
    // In perspective mode only the faces are drawn, without ticks, grid or labels.
    if (perspective) {
      return out;
    }
    g.setStroke(gridStroke);
    // Screen angle of the x edge of the horizontal face; dl turns it into the offset that pushes
    // labels away from the box.
    double omega = StrictMath.atan2(v[VIEW_AXES_FACES[X][1]][2] - v[VIEW_AXES_FACES[X][0]][2],
                                    v[VIEW_AXES_FACES[X][1]][0] - v[VIEW_AXES_FACES[X][0]][0]);
    double[] prev = {Double.NaN, Double.NaN};

    // Padded pixel rectangles of labels already drawn; Y and Z labels that intersect one of them
    // are skipped.
    Set<Rectangle> bounds = new HashSet<>();
    // X ticks are drawn only when the edge is longer than twice the widest label; comparing
    // squares avoids a square root. For example, a 40 px wide label needs an edge longer than 80
    // px.
    if (dv[0][0] * dv[0][0] + dv[0][1] * dv[0][1] > 4 * maxTickBounds[X].width * maxTickBounds[X].width) {
      // show X axis
      double[] dl = {maxTickBounds[X].width * StrictMath.sin(omega),
        2 * maxTickBounds[X].height * StrictMath.cos(omega)}, dp, p0, p1, p2, p3, tick;
      for (int j = 0; j < tickValues[X].length; j++) {
        // r is the tick's fraction along the range; ticks outside the first and last value are
        // skipped.
        double r = (tickValues[X][j] - tickValues[X][0]) / (tickValues[X][tickValues[X].length - 1] - tickValues[X][0]);
        if (r < 0 || r > 1) {
          continue;
        }
        // Offsets the four parallel box edges by the same fraction; VIEW_SIDE picks the edge
        // facing the viewer, and dl moves the label outward from it.
        dp = new double[]{(v[VIEW_AXES_FACES[X][1]][0] - v[VIEW_AXES_FACES[X][0]][0]) * r,
          (v[VIEW_AXES_FACES[X][1]][2] - v[VIEW_AXES_FACES[X][0]][2]) * r};
        p0 = new double[]{v[VIEW_AXES_FACES[X][0]][0] + dp[0], -v[VIEW_AXES_FACES[X][0]][2] - dp[1]}; // ruimte
        p1 = new double[]{v[3][0] + dp[0], -v[3][2] - dp[1]}; // dichtbij
        p2 = new double[]{v[0][0] + dp[0], -v[0][2] - dp[1]}; // verafweg
        p3 = new double[]{v[VIEW_AXES_FACES[X][3]][0] + dp[0], -v[VIEW_AXES_FACES[X][3]][2] - dp[1]}; // link
        tick = new double[]{VIEW_SIDE[Y] ? (VIEW_SIDE[Z] ? p2[0] : p3[0]) - dl[0] : (VIEW_SIDE[Z] ? p1[0] : p0[0]) + dl[0],
          VIEW_SIDE[Y] ? (VIEW_SIDE[Z] ? p2[1] : p3[1]) - dl[1] : (VIEW_SIDE[Z] ? p1[1] : p0[1]) + dl[1]};
        // Skips a tick whose point lies within two label widths and heights of the last one drawn;
        // prev starts as NaN, so the first tick is always drawn.
        if (StrictMath.abs(p0[0] - prev[0]) < 2 * maxTickBounds[X].width
                && StrictMath.abs(p0[1] - prev[1]) < 2 * maxTickBounds[X].height) {
          // omit, likely overlapping if tick is near previous one
          continue;
        } else {
          prev = p0;
        }

        // End ticks lie on box edges, so only interior ticks get grid lines, one across the
        // horizontal face and one across the face chosen for Z.
        if (0 < j && j < tickValues[X].length - 1) {
          // show grid
          g.setColor(gridColour);
          g.draw(new FlatLine(new float[]{(float) p0[0], (float) p3[0]},
                  new float[]{(float) p0[1], (float) p3[1]}, new boolean[]{true, false}, 2));
          dp = new double[]{(v[VIEW_AXES_FACES[Z][1]][0] - v[VIEW_AXES_FACES[Z][0]][0]) * r,
            (v[VIEW_AXES_FACES[Z][1]][2] - v[VIEW_AXES_FACES[Z][0]][2]) * r};
          g.draw(new FlatLine(new float[]{(float) (v[VIEW_AXES_FACES[Z][0]][0] + dp[0]), (float) (v[VIEW_AXES_FACES[Z][3]][0] + dp[0])},
                  new float[]{(float) (-v[VIEW_AXES_FACES[Z][0]][2] - dp[1]), (float) (-v[VIEW_AXES_FACES[Z][3]][2] - dp[1])},
                  new boolean[]{true, false}, 2));
        }
        g.setColor(getForeground());
        TextLayout textLayout = new TextLayout(ticks[X][j], metrics.getFont(), context);
        float[] position = {(float) (tick[0] - tickBounds[X][j].getWidth() / 2),
          (float) tick[1] + fontMiddle};
        textLayout.draw(g, position[0], position[1]);
        Rectangle pixelBounds = textLayout.getPixelBounds(context, position[0], position[1]);
        pixelBounds.grow(tickMargin, tickMargin);
        bounds.add(pixelBounds);
      }
      // Title is centred on the edge between corners 0–1 or 2–3, depending on view side, rotated
      // to that edge and placed four label heights plus the outward offset beyond it; the
      // transform is then restored.
      if (!LABELS[X].isEmpty()) {
        double strWidth = metrics.getStringBounds(LABELS[X], g).getWidth();
        int idx = VIEW_SIDE[Y] ^ VIEW_SIDE[Z] ? 2 : 0;
        AffineTransform transform = g.getTransform();
        g.translate((v[idx][0] + v[idx + 1][0]) / 2, -(v[idx][2] + v[idx + 1][2]) / 2);
        g.rotate(-StrictMath.atan((v[idx + 1][2] - v[idx][2]) / (v[idx + 1][0] - v[idx][0])));
        g.drawString(LABELS[X], (float) -strWidth / 2,
                (float) (4 * maxTickBounds[X].height) + (float) StrictMath.abs(dl[0]) + fontMiddle);
        g.setTransform(transform);

      }
    }

    // Same test as for X, using the y edge length and the widest Y label.
    if (dv[1][0] * dv[1][0] + dv[1][1] * dv[1][1] > 4 * maxTickBounds[Y].width * maxTickBounds[Y].width) {
      // show Y axis
      omega = StrictMath.atan2(v[VIEW_AXES_FACES[X][3]][2] - v[VIEW_AXES_FACES[X][0]][2],
                               v[VIEW_AXES_FACES[X][3]][0] - v[VIEW_AXES_FACES[X][0]][0]);
      prev = new double[]{Double.NaN, Double.NaN};
      double[] dl = {maxTickBounds[Y].width * StrictMath.sin(omega),
        2 * maxTickBounds[Y].height * StrictMath.cos(omega)}, dp, p0, p1, p2, p3, tick;
      for (int j = 0; j < tickValues[Y].length; j++) {
        double r = (tickValues[Y][j] - tickValues[Y][0]) / (tickValues[Y][tickValues[Y].length - 1] - tickValues[Y][0]);
        if (r < 0 || r > 1) {
          continue;
        } // no extrapolation
        dp = new double[]{(v[VIEW_AXES_FACES[X][3]][0] - v[VIEW_AXES_FACES[X][0]][0]) * r,
          (v[VIEW_AXES_FACES[X][3]][2] - v[VIEW_AXES_FACES[X][0]][2]) * r};
        p0 = new double[]{v[VIEW_AXES_FACES[X][0]][0] + dp[0], -v[VIEW_AXES_FACES[X][0]][2] - dp[1]}; // ruimte
        p1 = new double[]{v[VIEW_AXES_FACES[X][1]][0] + dp[0], -v[VIEW_AXES_FACES[X][1]][2] - dp[1]}; // rechts
        p2 = new double[]{v[1][0] + dp[0], -v[1][2] - dp[1]}; // verafweg
        p3 = new double[]{v[0][0] + dp[0], -v[0][2] - dp[1]}; // dichtbij
        tick = new double[]{VIEW_SIDE[X] ? (VIEW_SIDE[Z] ? p3[0] : p1[0]) + dl[0] : (VIEW_SIDE[Z] ? p2[0] : p0[0])
          - dl[0], VIEW_SIDE[X] ? (VIEW_SIDE[Z] ? p3[1] : p1[1]) + dl[1]
          : (VIEW_SIDE[Z] ? p2[1] : p0[1]) - dl[1]};

        if (StrictMath.abs(p0[0] - prev[0]) < 2 * maxTickBounds[Y].width
                && StrictMath.abs(p0[1] - prev[1]) < 2 * maxTickBounds[Y].height) {
          // omit, likely overlapping if tick is near previous one
          continue;
        } else {
          prev = p0;
        }

        if (0 < j && j < tickValues[Y].length - 1) {

          // show grid
          g.setColor(gridColour);
          Path2D path = new Path2D.Double();
          path.moveTo(p0[0], p0[1]);
          path.lineTo(p1[0], p1[1]);
          g.draw(path);

          dp = new double[]{(v[VIEW_AXES_FACES[Y][1]][0] - v[VIEW_AXES_FACES[Y][0]][0]) * r,
            (v[VIEW_AXES_FACES[Y][1]][2] - v[VIEW_AXES_FACES[Y][0]][2]) * r};
          path = new Path2D.Double();
          path.moveTo(v[VIEW_AXES_FACES[Y][0]][0] + dp[0], -v[VIEW_AXES_FACES[Y][0]][2] - dp[1]);
          path.lineTo(v[VIEW_AXES_FACES[Y][3]][0] + dp[0], -v[VIEW_AXES_FACES[Y][3]][2] - dp[1]);
          g.draw(path);
        }
        g.setColor(getForeground());
        TextLayout textLayout = new TextLayout(ticks[Y][j], metrics.getFont(), context);
        float[] position = {(float) (tick[0] - tickBounds[Y][j].getWidth() / 2),
          (float) tick[1] + fontMiddle};
        Rectangle pixelBounds = textLayout.getPixelBounds(context, position[0], position[1]);
        pixelBounds.grow(tickMargin, tickMargin);

        // Unlike X labels, a Y label is dropped when its padded bounds intersect any label drawn
        // before it.
        for (Rectangle rect : bounds) {
          if (rect.intersects(pixelBounds)) {
            pixelBounds = null;
            break;
          }
        }
        if (pixelBounds != null) {
          textLayout.draw(g, position[0], position[1]);
          bounds.add(pixelBounds);
        }
      }
      if (!LABELS[Y].isEmpty()) {
        double strWidth = metrics.getStringBounds(LABELS[Y], g).getWidth();
        // Picks the y edge between corners 1–2 or 3–0, depending on which sides are in view, as
        // the anchor for the Y title.
        int[] idx = {VIEW_SIDE[X] ^ VIEW_SIDE[Z] ? 1 : 3, VIEW_SIDE[X] ^ VIEW_SIDE[Z] ? 2 : 0};
        AffineTransform transform = g.getTransform();
        g.translate((v[idx[0]][0] + v[idx[1]][0]) / 2, -(v[idx[0]][2] + v[idx[1]][2]) / 2);
        g.rotate(-StrictMath.atan((v[idx[1]][2] - v[idx[0]][2]) / (v[idx[1]][0] - v[idx[0]][0])));
        g.drawString(LABELS[Y], (float) -strWidth / 2,
                (float) (4 * maxTickBounds[Y].height) + (float) StrictMath.abs(dl[0]) + fontMiddle);
        g.setTransform(transform);

      }
    }

    // Shown when the vertical rise exceeds one label height. The azimuth quadrant picks the
    // vertical edge at corner idx for the ticks; for example, 100° gives 100·2/180 = 1.11, so idx
    // is 1.
    if (dv[2][1] > maxTickBounds[Y].height) {
      int idx = (int) (VIEW[0] * 2 / Math.PI) % 4;
      double zTick, dp, strWidth, xTick, maxTicksWidth = 0;
      for (int i = 0; i < tickValues[Z].length; i++) {
        double r = (tickValues[Z][i] - tickValues[Z][0]) / (tickValues[Z][tickValues[Z].length - 1] - tickValues[Z][0]);
        if (r < 0 || r > 1) {
          continue;
        }
        dp = dv[Z][1] * r;
        zTick = -v[idx][2] - dp;
        if (0 < i && i < tickValues[Z].length - 1) { // show grid
          g.setColor(gridColour);
          Path2D path = new Path2D.Double();
          path.moveTo(v[idx][0], zTick);
          // Each grid line runs from the tick edge across two faces at the same height, through
          // the neighbouring corners (idx+3)%4 and (idx+2)%4.
          path.lineTo(v[(idx + 3) % 4][0], -v[(idx + 3) % 4][2] - dp);
          path.lineTo(v[(idx + 2) % 4][0], -v[(idx + 2) % 4][2] - dp);
          g.draw(path);
        }
        // Formatting with %g and parsing back drops noise digits: for example, 2.5 becomes
        // "2.50000" and then "2.5".
        String string = Double.toString(Double.parseDouble(String.format(Locale.ROOT, "%g", tickValues[Z][i])));
        strWidth = metrics.getStringBounds(string, g).getWidth();
        xTick = v[idx][0] - strWidth - 15;
        maxTicksWidth = StrictMath.max(maxTicksWidth, strWidth);

        g.setColor(getForeground());
        TextLayout textLayout = new TextLayout(string, metrics.getFont(), context);
        float[] position = {(float) xTick, (float) zTick + fontMiddle};
        Rectangle pixelBounds = textLayout.getPixelBounds(context, position[0], position[1]);
        pixelBounds.grow(tickMargin, tickMargin);

        // Z labels are checked against earlier labels but not added to bounds, so they cannot
        // block each other.
        for (Rectangle rect : bounds) {
          if (rect.intersects(pixelBounds)) {
            pixelBounds = null;
            break;
          }
        }
        if (pixelBounds != null) {
          textLayout.draw(g, position[0], position[1]);
        }
      }
      if (!LABELS[Z].isEmpty()) {
        float strWidth2 = (float) metrics.getStringBounds(LABELS[Z], g).getWidth();
        AffineTransform transform = g.getTransform();
        // Title is rotated to read upwards, 30 px left of the widest Z label and halfway up the
        // vertical edge.
        g.translate(v[idx][0] - maxTicksWidth - 30, -v[idx][2] - dv[Z][1] / 2);
        g.rotate(-Math.PI / 2);
        g.drawString(LABELS[Z], -strWidth2 / 2, 0);
        g.setTransform(transform);
      }
    }
    g.setStroke(axesStroke);
    return out;
  }

  /**
   * Paint colour bar on graphics object.
   *
   * @param g to paint on
   */
  private void paintColourBar(Graphics2D g) {
    // Paints 256 strips at least one pixel tall, running from the top of the map at the top of the
    // bar down to the bottom of the map.
    int n = 0x100;

    double[] x = new double[n];
    float dy = colourBar.height / (n - 1f);
    int[] pos = new int[]{colourBar.x, colourBar.y, colourBar.width,
      StrictMath.max(1, (int) StrictMath.ceil(dy))};
    for (int i = 0; i < n; i++) {
      x[i] = 1 - i / (n - 1.0);
    }
    Color[] colours = Skin.getColor(colourMap, x, 1f);
    for (int i = 1; i < n; i++) {
      g.setPaint(new GradientPaint(0, 0, colours[i - 1], 0, pos[3], colours[i]));
      g.fillRect(colourBar.x, colourBar.y + (int) (dy * i), colourBar.width, pos[3]);
    }
    // Places one label about every 35 px, with none if fewer than two fit. For example, a 320 px
    // bar gives 9 labels 40 px apart, running from the maximum at the top to the minimum at the
    // bottom.
    n = colourBar.height / 35;
    if (n < 2) {
      return;
    }
    dy = colourBar.height / (n - 1f);
    g.setColor(getForeground());
    if (colourBarUnit != null) {
      g.drawString(colourBarUnit, colourBar.x + 26, colourBar.y / 2);
    }
    for (int i = 0; i < n; i++) {
      double y = colourBar.y + dy * i;
      String label;
      // Without an explicit range, the labels span the z data bounds.
      if (colourBarRange == null) {
        label = Skin.format((DATA_BOUNDS[0][2] - DATA_BOUNDS[1][2]) / (n - 1) * i + DATA_BOUNDS[1][2]);
      } else {
        label = Skin.format((colourBarRange[0] - colourBarRange[1]) / (n - 1) * i + colourBarRange[1]);
      }
      g.drawString(label, colourBar.x + 26, (float) y + 4);
      g.drawLine(colourBar.x + 19, (int) y, colourBar.x + 21, (int) y);

    }
  }

  /**
   * Draw objects and axes on a component.
   *
   * @param graphics handler for component receiving drawing operations
   */
  @Override
  public void paintComponent(Graphics graphics) {
    // A cube under 10 px, including the initial 0 before the first setAspectRatio, draws nothing.
    if (cube < 10) {
      return;
    }
    Graphics2D g = (Graphics2D) graphics;
    if (!isPaintingForPrint()) {
      g.setRenderingHints(RENDERING_HINTS);
    }
    // Drawn before the translation, in component coordinates.
    if (showColourBar) {
      paintColourBar(g);
    }
    final AffineTransform transform = g.getTransform();

    // Moves the origin to the box centre plus the pan; face shapes are built relative to this
    // origin, which is why the mouse code shifts points the same way.
    g.translate(box.getCenterX() + USER_T[0], box.getCenterY() + USER_T[1]);
    // Zoom scales only S; T is in data units and needs no change.
    float[] S0 = {S[0] * zoomFactor, S[1] * zoomFactor, S[2] * zoomFactor};
    float[] T0 = T.clone();
    if (showAxes) {
      float[][] z = paintAxes(g, R, S0, T0);
      System.arraycopy(z[0], 0, T0, 0, 3);
      System.arraycopy(z[1], 0, S0, 0, 3);
    }

    // Faces are rebuilt on every paint for the current frame, then sorted into their natural
    // order, which is the paint order; later faces cover earlier ones.
    FACES.clear();
    for (Layer layer : LAYERS) {
      FACES.addAll(layer.getFaces(R, S0, T0, frameIndex));
    }
    FACES.sort(null);

    for (Face face : FACES) {
      // Colours registered for a face ID replace that face's own paint.
      Paint paint = UPDATE_COLOURS.containsKey(face.ID) ? UPDATE_COLOURS.get(face.ID) : face.PAINT;

      g.setPaint(paint);
      if (face.MAY_FILL) {
        g.fill(face.SHAPE);
      }
      // Outlines only Color paints when the mesh is shown; a filled face is outlined in a darker
      // shade of its own paint.
      if (showMesh && face.MAY_DRAW && paint instanceof Color) {
        if (face.MAY_FILL) {
          g.setPaint(((Color) face.PAINT).darker());
        }
        g.draw(face.SHAPE);
      }
    }

    // While point0 is set, the current azimuth and elevation are shown in a pale box near it, in
    // component coordinates after undoing the translation.
    if (point0 != null && !isPaintingForPrint()) {
      g.setTransform(transform);
      FontRenderContext context = g.getFontRenderContext();
      TextLayout textLayout = new TextLayout(String.format("Az. %.1f\u00b0 \u2014 El. %.1f\u00b0",
                                                           StrictMath.toDegrees(VIEW[0]), StrictMath.toDegrees(VIEW[1])),
                                             g.getFont(), context);
      float[] position = {point0.x + 5, point0.y - 5};
      Rectangle bounds = textLayout.getPixelBounds(context, position[0], position[1]);
      bounds.grow(5, 2);

      g.setColor(new Color(0xFF, 0xFF, 0xEE, 0xCC));
      g.fill(bounds);
      g.setColor(new Color(0xFF, 0xFF, 0xEE));
      g.setColor(getForeground());
      g.draw(bounds);
      textLayout.draw(g, position[0], position[1]);
    }
  }

  @Override
  public void repaint() {
    // The component is non-opaque, so repainting the parent also redraws what lies behind it.
    Container parent = getParent();
    if (parent != null) {
      parent.repaint();
    } else {
      super.repaint();
    }
  }

  public void resetView() {
    setTranslation(0, 0);
    setView(Double.NaN, Double.NaN);
    setZoomFactor(1);
  }

  /**
   * Reverse an axis.
   *
   * @param axis axis to be reversed
   */
  public void reverseAxis(int axis) {
    DIR[X] *= -1;
    // Each object reverses its own coordinates along the axis, and the tick array is reversed in
    // place, with the middle element untouched for odd lengths, so the labels follow.
    for (Layer layer : LAYERS) {
      for (Object3D obj3D : layer.OBJECTS) {
        obj3D.reverseAxis(axis);
      }
    }
    if (TICKS[axis] != null) {
      for (int i = 0; i < TICKS[axis].length / 2; i++) {
        double temp = TICKS[axis][i];
        int idx = TICKS[axis].length - 1 - i;
        TICKS[axis][i] = TICKS[axis][idx];
        TICKS[axis][idx] = temp;
      }
    }
    setView(VIEW[0], VIEW[1]);
  }

  /**
   * Set axis ratio.
   *
   * @param aspectRatio ratios for x, y and z, or <code>null</code> for none
   */
  public final void setAspectRatio(double... aspectRatio) {
    // Finite ratios are divided by the largest one, NaN leaves an axis free, and infinity throws.
    // For example, (1, 1, 2) becomes (0.5, 0.5, 1); a shorter array leaves the remaining axes NaN.
    double[] deltaDataBounds = {0, 0, 0};

    for (int i = 0; i < 3; i++) {
      ASPECT_RATIO[i] = Double.NaN;
    }
    if (aspectRatio != null) {
      double greatest = 0;
      for (double ratio : aspectRatio) {
        if (Double.isInfinite(ratio)) {
          throw new IllegalArgumentException("Aspect ratio values shouldn't be infinite.");
        } else if (!Double.isNaN(ratio)) {
          greatest = StrictMath.max(greatest, ratio);
        }
      }
      for (int i = 0; i < aspectRatio.length; i++) {
        ASPECT_RATIO[i] = aspectRatio[i] / greatest;
      }
    }

    // Bounds are the union of the bounds of every object in visible layers.
    DATA_BOUNDS[0] = null;
    DATA_BOUNDS[1] = null;
    for (Layer layer : LAYERS) {
      if (!layer.visible) {
        continue;
      }
      for (Object3D obj3D : layer.OBJECTS) {
        if (DATA_BOUNDS[0] == null) {
          DATA_BOUNDS[0] = obj3D.BOUNDS[0].clone();
          DATA_BOUNDS[1] = obj3D.BOUNDS[1].clone();
        } else {
          for (int i = 0; i < 3; i++) {
            DATA_BOUNDS[0][i] = StrictMath.min(DATA_BOUNDS[0][i], obj3D.BOUNDS[0][i]);
            DATA_BOUNDS[1][i] = StrictMath.max(DATA_BOUNDS[1][i], obj3D.BOUNDS[1][i]);
          }
        }
      }
    }
    // With no visible objects the box is the unit cube; a flat z range is widened by 1 on each
    // side so its extent is not zero.
    if (DATA_BOUNDS[0] == null) { // determine plot bounds
      DATA_BOUNDS[0] = new double[]{0, 0, 0};
      DATA_BOUNDS[1] = new double[]{1, 1, 1};
    } else if (DATA_BOUNDS[0][Z] == DATA_BOUNDS[1][Z]) {
      DATA_BOUNDS[0][Z] = DATA_BOUNDS[0][Z] - 1;
      DATA_BOUNDS[1][Z] = DATA_BOUNDS[1][Z] + 1;
    }

    for (int i = 0; i < 3; i++) {
      deltaDataBounds[i] = DATA_BOUNDS[1][i] - DATA_BOUNDS[0][i];
    }
    // Each fixed axis gets extent maxDelta/ratio about its centre. For example, extents 10, 4, 2
    // with ratios (1, 1, 0.5) become 10, 10 and 20.
    double maxDelta = 0;
    for (double delta : deltaDataBounds) {
      maxDelta = StrictMath.max(maxDelta, delta);
    }
    // adjust axis mins and maxes to aspect ratio
    for (int i = 0; i < 3; i++) {
      if (!Double.isNaN(ASPECT_RATIO[i])) {
        double centre = (DATA_BOUNDS[0][i] + DATA_BOUNDS[1][i]) / 2;
        DATA_BOUNDS[0][i] = centre - maxDelta / 2 / ASPECT_RATIO[i];
        DATA_BOUNDS[1][i] = centre + maxDelta / 2 / ASPECT_RATIO[i];
      }
    }
    for (int i = 0; i < 3; i++) {
      deltaDataBounds[i] = DATA_BOUNDS[1][i] - DATA_BOUNDS[0][i];
    }

    // rotate around centre
    for (int i = 0; i < 3; i++) {
      // T equals −(min+max)/2 per axis, which moves the box centre to the origin so rotation turns
      // about it.
      T[i] = (float) (deltaDataBounds[i] / 2 - DATA_BOUNDS[1][i]);
    }
    // Box corners are ordered as AXES_FACES expects: 0–3 at minimum z, 4–7 at maximum z, each ring
    // going x-min, x-max, then back along y-max.
    axesPatch = new Patch(
            -1,
            new double[][]{ // vertices
      {DATA_BOUNDS[0][0], DATA_BOUNDS[0][1], DATA_BOUNDS[0][2]},
      {DATA_BOUNDS[1][0], DATA_BOUNDS[0][1], DATA_BOUNDS[0][2]},
      {DATA_BOUNDS[1][0], DATA_BOUNDS[1][1], DATA_BOUNDS[0][2]},
      {DATA_BOUNDS[0][0], DATA_BOUNDS[1][1], DATA_BOUNDS[0][2]},
      {DATA_BOUNDS[0][0], DATA_BOUNDS[0][1], DATA_BOUNDS[1][2]},
      {DATA_BOUNDS[1][0], DATA_BOUNDS[0][1], DATA_BOUNDS[1][2]},
      {DATA_BOUNDS[1][0], DATA_BOUNDS[1][1], DATA_BOUNDS[1][2]},
      {DATA_BOUNDS[0][0], DATA_BOUNDS[1][1], DATA_BOUNDS[1][2]}},
            VIEW_AXES_FACES);

    box = new Rectangle(
            MARGIN.left, MARGIN.top,
            getWidth() - MARGIN.left - MARGIN.right,
            getHeight() - MARGIN.top - MARGIN.bottom);

    // Shorter side of the box divided by Object3D.SQRT2, so the rotated box stays inside the
    // component.
    cube = (int) (StrictMath.min(box.width, box.height) / Object3D.SQRT2);

    // Reset scaling factors
    for (int i = 0; i < S.length; i++) {
      // Pixels per data unit so each extent spans cube pixels, then scaled by its ratio when
      // fixed. For example, cube 300 and x extent 10 give 30 px per unit.
      S[i] = (float) (cube / deltaDataBounds[i]);
      if (!Double.isNaN(ASPECT_RATIO[i])) {
        S[i] *= ASPECT_RATIO[i];
      }
    }
    // 20 px wide bar, 80 px from the right edge, from y 20 down to 60 px above the bottom.
    colourBar = new Rectangle(getWidth() - 80, 20, 20, getHeight() - 80);
    repaint();
  }

  /**
   * Setter.
   *
   * @param comment comment
   */
  public void setComment(String comment) {
    this.comment = comment == null ? "" : comment;
  }

  /**
   * Set Default View angle.
   *
   * @param azimuth   angle in XY-plane
   * @param elevation plane exit angle with XY-plane
   */
  public void setDefaultView(double azimuth, double elevation) {
    // Also resets pan, view and zoom, so the new default takes effect at once.
    DEFAULT_VIEW[0] = azimuth;
    DEFAULT_VIEW[1] = elevation;
    resetView();
  }

  /**
   * Set colour of element (tick marks) on material container box.
   *
   * @param colour to be used as grid colour
   */
  public void setGrid(Color colour) {
    // Takes effect on the next repaint; no repaint is requested here.
    gridColour = colour;
  }

  /**
   * For animation functionality.
   *
   * @param index current index of animation
   */
  void setFrameIndex(int index) {
    // Volatile, so a value written from another thread is seen by the next paint, which passes it
    // to each layer's getFaces.
    frameIndex = index;
    repaint();
  }

  /**
   * Replace axis labels.
   *
   * @param labels are the axis label titles
   */
  public void setLabels(String... labels) {
    for (int i = 0; i < LABELS.length; i++) {
      // Missing or null entries become empty strings, which hide that axis title.
      LABELS[i] = (i < labels.length && labels[i] != null) ? labels[i] : "";
    }
    repaint();
  }

  public static void setMargin(Insets margin) {
    MARGIN.set(margin.top, margin.left, margin.bottom, margin.right);
  }

  /**
   * Set patches.
   *
   * @param patches to be drawn
   */
  @Deprecated
  public void setPatches(Patch... patches) {
    OBJECTS.clear();
    OBJECTS.addAll(Arrays.asList(patches));
    setAspectRatio(ASPECT_RATIO);
  }

  public void setPerspective(boolean depth) {
    if (perspective == depth) {
      return;
    }
    perspective = depth;
    // Also sets the static flag in Object3D, which every instance shares.
    Object3D.perspective = depth; // needed for paintComponent()
    repaint();
  }

  public static void setRenderingHint(RenderingHints.Key key, Object value) {
    RENDERING_HINTS.put(key, value);
  }

  /**
   * Update axes (ticks and their labels).
   *
   * @param x new ticks
   * @param y new ticks
   */
  public void setTicks(double[] x, double[] y) {
    // Copies the arrays so later changes by the caller do not affect the axes; Z ticks are left
    // unchanged.
    TICKS[X] = x == null ? null : Arrays.copyOf(x, x.length);
    TICKS[Y] = y == null ? null : Arrays.copyOf(y, y.length);
    repaint();
  }

  public void setTranslation(int horizontal, int vertical) {
    USER_T[0] = horizontal;
    USER_T[1] = vertical;
    repaint();
  }

  /**
   * Define direction used to draw the 3D plot.
   *
   * @param azimuth   angle of view direction with x axis
   * @param elevation angle with XY-plane
   */
  public final void setView(double azimuth, double elevation) {
    // x * 0 == 0 fails for NaN and infinity, which then select the default angle. Adding 4π before
    // the modulo maps any azimuth down to −4π into [0, 2π), so −37.5° becomes 322.5°. Elevation is
    // clamped to ±π/2.
    VIEW[0] = ((azimuth * 0 == 0 ? azimuth : DEFAULT_VIEW[0]) + 4 * Math.PI) % (2 * Math.PI);
    VIEW[1] = elevation * 0 == 0 ? StrictMath.max(-Math.PI / 2, StrictMath.min(Math.PI / 2, elevation))
            : DEFAULT_VIEW[1];

    // Flags for which sides of the box face the viewer; each one selects the back face of one pair
    // in AXES_FACES.
    VIEW_SIDE[X] = 0 < VIEW[0] & VIEW[0] < Math.PI;
    VIEW_SIDE[Y] = Math.PI / 2 < VIEW[0] & VIEW[0] < 3 * Math.PI / 2;
    VIEW_SIDE[Z] = VIEW[1] < 0;
    VIEW_AXES_FACES[X] = VIEW_SIDE[Z] ? AXES_FACES[X][0] : AXES_FACES[X][1];
    VIEW_AXES_FACES[Y] = VIEW_SIDE[X] ? AXES_FACES[Y][0] : AXES_FACES[Y][1];
    VIEW_AXES_FACES[Z] = VIEW_SIDE[Y] ? AXES_FACES[Z][0] : AXES_FACES[Z][1];
    float cosAz = (float) StrictMath.cos(VIEW[0]), sinAz = (float) StrictMath.sin(VIEW[0]);
    float sinEl = (float) StrictMath.sin(VIEW[1]), cosEl = (float) StrictMath.cos(VIEW[1]);
    // Rotates by azimuth about z, then tilts by elevation. As paintAxes reads the rows, they give
    // screen x, depth and screen height; R[0][2] stays 0 from initialisation.
    R[0][0] = cosAz;
    R[0][1] = sinAz;
    R[1][0] = -cosEl * sinAz;
    R[1][1] = cosEl * cosAz;
    R[1][2] = -sinEl;
    R[2][0] = -sinEl * sinAz;
    R[2][1] = sinEl * cosAz;
    R[2][2] = cosEl;
    repaint();
  }

  public void setVisible(String layerID, boolean visible) {
    // Only the first layer with the ID is changed, and unknown IDs are ignored. Bounds are not
    // refitted, unlike visibility edits through the table model.
    for (Layer thisLayer : LAYERS) {
      if (thisLayer.getID().equals(layerID)) {
        if (thisLayer.visible != visible) {
          thisLayer.visible = visible;
          repaint();
        }
        return;
      }
    }
  }

  /**
   * Set zoom factor, at least 1; repaint is called.
   *
   * @param factor zoom level
   */
  public void setZoomFactor(float factor) {
    zoomFactor = StrictMath.max(1f, factor);
    repaint();
  }

  public void showAxes(boolean show) {
    // Repaints only when the setting actually changes; the same holds for the other show methods.
    if (showAxes == show) {
      return;
    }
    showAxes = show;
    repaint();
  }

  public void showColourBar(boolean show) {
    if (showColourBar == show) {
      return;
    }
    showColourBar = show;
    repaint();
  }

  public void showMesh(boolean show) {
    if (showMesh == show) {
      return;
    }
    showMesh = show;
    repaint();
  }

  /**
   * Header renderer that returns the checkbox itself, so the header shows its current checked
   * state; clicks reach it only through doClick from the header listener.
   */
  private class CheckBoxHeader extends JCheckBox implements TableCellRenderer {
    private CheckBoxHeader(Action action) {
      super(action);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
      return this;
    }
  }

}

/*
 * Groups 3D objects with per-face base colours, a data range with units, an optional colour map,
 * an 8-bit alpha and a time-ordered list of frames holding per-face values. getFaces takes the
 * objects' projected faces and, for a chosen frame, recolours those with a value by normalising it
 * into the data range and looking it up in the colour map, attaching a value/unit description.
 * Layers and frames are read from and written to namespaced XML elements. The inner ColourBar
 * paints the map with tick labels for the current range, and its visibility follows both the
 * visible and showColourMap flags. TableModel exposes a list of layers as editable table rows.
 */
package com.zenvitix.gui;

import com.zenvitix.gui.Skin.ColorMap;
import com.zenvitix.math.Num;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A layer in a 3D model.
 */
public class Layer {
  /**
   * Element name.
   */
  static final String ELEMENT_NAME = "layer";

  /**
   * The colour bar is shown only while both are true; TableModel reads these fields directly.
   */
  boolean visible, showColourMap;

  /**
   * Always kept in 0..255 by the setters, which mask with 0xff.
   */
  private int alpha = 0xff;

  /**
   * {low, high}; values are normalised as (v - low) / (high - low). The array is changed in place,
   * including by TableModel, and getDataRange hands out a copy.
   */
  private final double[] DATA_RANGE;

  private String id, units;

  private ColorMap   colourMap;

  final List<Object3D> OBJECTS;

  /**
   * Indexed by position in getFaces and getFrameTime; the add methods keep it sorted by TIME.
   */
  private final List<Frame>    FRAMES;
  /**
   * Base colour per face, keyed by object ID plus face index.
   */
  private final Map<Integer,Color> FACE_COLOURS;

  /**
   * Created lazily by getColourBar and reused afterwards.
   */
  private ColourBar colourBar;

  /**
   * Constructor.
   *
   * @param id ID.
   * @param objects 3D objects.
   */
  public Layer(String id, Collection<Object3D> objects) {
    this.id     = id;
    visible     = true;
    showColourMap     = false;
    DATA_RANGE  = new double[] { 0, 1 };
    units       = "";
    colourMap   = null;
    colourBar   = null;
    OBJECTS     = new ArrayList<>(objects);
    FRAMES      = new ArrayList<>();
    FACE_COLOURS  = new HashMap<>();
    // Keys run object3D.ID, ID+1, ...; an object with ID 100 and three colours fills 100, 101 and
    // 102, and a later object with an overlapping range overwrites those keys.
    for (Object3D object3D : OBJECTS) {
      int n = 0;
      for (Color colour : object3D.COLOURS) {
        FACE_COLOURS.put(object3D.ID + n++, colour);
      }
    }
  }

  /**
   * Constructor.
   *
   * @param id ID.
   * @param objects 3D objects.
   */
  public Layer(String id, Object3D... objects) {
    this(id, Arrays.asList(objects));
  }

  Layer(Element element) {
    this(element.getAttributeNS(null, "id"), Object3D.getInstances(element));
    // Alpha is hexadecimal text, e.g. "80" gives 128, matching the "%02X" format written by
    // makeElement.
    setTransparency(Integer.parseUnsignedInt(element.getAttributeNS(null, "alpha"), 16));
    // Expects at least two whitespace-separated numbers; with fewer, indexing dataRangeStr[1]
    // throws.
    String[] dataRangeStr = element.getAttributeNS(null, "data-range").trim().split("\\s+");
    double[] limit = { Num.parseDouble(dataRangeStr[0]), Num.parseDouble(dataRangeStr[1]) };
    setDataRange(limit, element.getAttributeNS(null, "data-units"));
    // Any value other than exactly "yes", including an absent attribute, turns the flag off.
    setShowColourMap("yes".equals(element.getAttributeNS(null, "show-colour-map")));
    setVisible("yes".equals(element.getAttributeNS(null, "visible")));
    // The name must match a ColorMap constant exactly, or valueOf throws IllegalArgumentException.
    if (element.hasAttributeNS(null, "colour-map")) {
      setColourMap(ColorMap.valueOf(element.getAttributeNS(null, "colour-map")));
    }
    // Frames read from XML are appended in document order without sorting.
    FRAMES.addAll(Frame.getInstances(element));
  }

  Layer(Node node) {
    this((Element) node);
  }

  public void add(Frame frame) {
    FRAMES.add(frame);
    // A null comparator sorts by Frame.compareTo, i.e. by TIME; List.sort is stable, so frames
    // with equal times keep insertion order.
    FRAMES.sort(null);
  }

  public void add(Collection<Frame> frames) {
    FRAMES.addAll(frames);
    FRAMES.sort(null);
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && getClass() == obj.getClass() && hashCode() == obj.hashCode();
  }

  /**
   * Gets the colour bar.
   *
   * @return colour bar.
   */
  public ColourBar getColourBar() {
    if (colourBar == null) {
      colourBar = new ColourBar();
    }
    return colourBar;
  }

  /**
   * Gets the colour map.
   *
   * @return colour map.
   */
  public ColorMap getColourMap() { return colourMap; }

  private Map<Integer, Color> getColoursDEV(long time) {
    Map<Integer, Color> out = new HashMap<>();
    for (Frame frame : FRAMES) {
      if (frame.TIME == time) {
        for (int id : frame.VALUES.keySet()) {
          double value = frame.VALUES.get(id);
          out.put(id, Color.blue);
        }
        return out;
      }
    }
    return out;
  }

  /**
   * Gets the data range.
   *
   * @return the data range.
   */
  public double[] getDataRange() { return DATA_RANGE.clone(); }

  private Map<Integer, Color> getFaceColoursDEV(int frameIndex) {
    if (colourMap == null) {
      return new HashMap<>(FACE_COLOURS);
    }
    Map<Integer, Color> out = new HashMap<>();
    if (frameIndex < 0 || frameIndex >= FRAMES.size()) {
      return out;
    }
    Frame frame = FRAMES.get(frameIndex);
    for (int id : frame.VALUES.keySet()) {
      double normalisedValue = (frame.VALUES.get(id) - DATA_RANGE[0]) / (DATA_RANGE[1] - DATA_RANGE[0]);
      Color  colour          = Skin.getColor(colourMap, normalisedValue);
      out.put(id, colour);
    }
    return out;
  }

  /**
   * Gets the faces of all the 3D objects linked to this layer.
   *
   * @param   rotate    rotation matrix.
   * @param   scale     scale.
   * @param   translate translation.
   * @param   frameIndex index of current frame.
   *
   * @return  processed faces.
   *
   * @see  Object3D#getFaces(float[][], float[], float[])
   */
  Collection<Face> getFaces(float[][] rotate, float[] scale, float[] translate, int frameIndex) {
    // A hidden layer contributes no faces at all.
    if (!visible) {
      return Collections.EMPTY_SET;
    }
    Collection<Face> out = new HashSet<>();
    // An out-of-range index, such as -1 or any index when there are no frames, leaves faces with
    // their own paint and no description.
    Frame frame = 0 <= frameIndex && frameIndex < FRAMES.size() ? FRAMES.get(frameIndex) : null;
    // Converts the 0..255 alpha to 0..1, e.g. 128 gives about 0.502.
    float alpha01 = alpha / 255f;
    for (Object3D obj3D : OBJECTS) {
      for (Face face : obj3D.getFaces(rotate, scale, translate)) {
        String description = null;
        if (frame != null) {
          Paint colour = face.PAINT;
          if (frame.VALUES.containsKey(face.ID)) {
            double value = frame.VALUES.get(face.ID);
            if (colourMap != null) {
              // With a range of [0, 100], a value of 25 is looked up at 0.25; without a colour map
              // the face keeps its existing paint.
              colour = Skin.getColor(colourMap, new double[] { (value - DATA_RANGE[0]) / (DATA_RANGE[1] - DATA_RANGE[0]) }, alpha01)[0];
            }
            // The description is set for any face with a frame value, even when no colour map is
            // set.
            description = getDescription(value);
          }
          // flags: 1 = may draw, 2 = may fill
          face = new Face(face.ID, face.Z, face.SHAPE, colour, (face.MAY_DRAW ? Face.ALLOW_DRAWING : 0) + (face.MAY_FILL ? Face.ALLOW_FILLING : 0));
        }
        face.description = description;
        // Every face carries the layer ID as its tooltip.
        face.toolTip = id;
        out.add(face);
      }
    }
    return out;
  }

  long getFrameTime(int frameIndex) {
    // Throws IndexOutOfBoundsException for an index outside the frame list.
    return FRAMES.get(frameIndex).TIME;
  }

  /**
   * Gets the ID.
   *
   * @return the ID.
   */
  public String getID() { return id; }

  static List<Layer> getInstances(Element element) {
    List<Layer> out = new ArrayList<>();
    // Matches every descendant layer element in this namespace, in document order.
    NodeList nodes = element.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
    for (int i = 0; i < nodes.getLength(); i++) {
      out.add(new Layer(nodes.item(i)));
    }
    return out;
  }

  int getNumberOfFrames() { return FRAMES.size(); }

  private String getDescription(double value) {
    // Joins value and units, then removes the space before % or °, so a formatted value of 12.5
    // with units "%" reads "12.5%".
    return String.format("%s %s", Skin.format(value), units).replace(" %", "%").replace(" °", "°");
  }

  private String getToolTip(double value) {
    // trim drops the leading or trailing space left when the ID or the units are empty.
    return String.format("%s %s", id, getDescription(value)).trim();
  }

  /**
   * Gets the units used in DATA_RANGE.
   *
   * @return units.
   */
  public String getUnits() { return units; }

  @Override
  public int hashCode() {
    // Depends only on the ID, which setID can change; equals compares these hashes.
    return id.hashCode();
  }

  /**
   * Gets the visibility.
   *
   * @return visibility.
   */
  public boolean isVisible() { return visible; }

  Element makeElement(Document document) {
    Element out = document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
    out.setAttributeNS(null, "id", id);
    // Marks the attribute as an XML ID so Document.getElementById can find this element.
    out.setIdAttributeNS(null, "id", true);
    out.setAttributeNS(null, "alpha", String.format("%02X", alpha));
    // Locale.ROOT keeps '.' as the decimal separator; %f writes six decimals.
    out.setAttributeNS(null, "data-range", String.format(Locale.ROOT, "%f %f", DATA_RANGE[0], DATA_RANGE[1]));
    out.setAttributeNS(null, "data-units", units);
    out.setAttributeNS(null, "show-colour-map", showColourMap ? "yes" : "no");
    out.setAttributeNS(null, "visible", visible ? "yes" : "no");
    if (colourMap != null) {
      out.setAttributeNS(null, "colour-map", colourMap.name());
    }
    // Objects are written before frames; on reading, each kind is collected by its element name.
    for (Object3D object : OBJECTS) {
      out.appendChild(object.makeElement(document));
    }
    for (Frame frame : FRAMES) {
      out.appendChild(frame.makeElement(document));
    }
    return out;
  }

  /**
   * Sets the colour map.
   *
   * @param colourMap colour map.
   */
  public final void setColourMap(ColorMap colourMap) { this.colourMap = colourMap; }

  /**
   * Sets the data range.
   *
   * @param dataRange the data range.
   * @param units  the units.
   */
  public final void setDataRange(double[] dataRange, String units) {
    DATA_RANGE[0] = dataRange[0];
    DATA_RANGE[1] = dataRange[1];
    this.units    = units;
  }

  /**
   * Sets the ID.
   *
   * @param id the ID.
   */
  public final void setID(String id) { this.id = id; }

  /**
   * Sets the transparency value (8-bit).
   *
   * @param alpha 8-bit transparency from 0 = full transparent to 255 = full opaque.
   */
  public final void setTransparency(int alpha) {
    // Keeps only the low 8 bits, e.g. 300 becomes 44.
    this.alpha = alpha & 0xff;
  }

  /**
   * Sets the transparency.
   *
   * @param transparency transparency [0,1], from fully transparent to fully opaque.
   */
  public void setTransparency(float transparency) {
    // Rounds to the nearest step: 0.5 gives 127.5 + 0.5 = 128, and 1.0 gives 255.
    alpha = (int)(255f * transparency + 0.5) & 0xff;
  }

  /**
   * Sets the colour bar visibility.
   *
   * @param showColourMap visibility.
   */
  public final void setShowColourMap(boolean showColourMap) {
    // Fetching the bar first makes sure it exists before its visibility is updated.
    ColourBar cb = getColourBar();
    this.showColourMap = showColourMap;
    cb.setVisible(showColourMap && visible);
  }

  /**
   * Sets the visibility.
   *
   * @param visible visibility.
   */
  public final void setVisible(boolean visible) {
    ColourBar cb = getColourBar();
    this.visible = visible;
    cb.setVisible(visible && showColourMap);
  }

  /**
   * Reads the enclosing layer's range, units and colour map at paint time, so it always reflects
   * their current values.
   */
  public class ColourBar extends JComponent {
    ColourBar() {
      super.addComponentListener(new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            // Repaints on resize because the bar geometry is recomputed in paintComponent.
            repaint();
          }
        });
      super.setBackground(Skin.transparent);
      super.setBorder(null);
      super.setOpaque(false);
      super.setPreferredSize(new Dimension(80, 400));
      super.setToolTipText(id);
    }

    /**
     * Bar area on screen, updated on every paint and used by getToolTipText; it stays empty until
     * the first paint.
     */
    private final Rectangle RECT = new Rectangle();

    @Override
    public boolean equals(Object obj) {
      return obj != null && getClass() == obj.getClass() && hashCode() == obj.hashCode();
    }

    @Override
    public String getToolTipText(MouseEvent event) {
      Point point = event.getPoint();
      if (!RECT.contains(point)) {
        return super.getToolTipText(event);
      }
      // Linear map from the top (high limit) to the bottom (low limit): with RECT.y = 20, height
      // 360 and range [0, 100], y = 110 gives (1 - 90/360) * 100 = 75.
      double value = (1 - (double) (point.y - RECT.y) / RECT.height) * (DATA_RANGE[1] - DATA_RANGE[0]) + DATA_RANGE[0];
      return getToolTip(value);
    }

    @Override
    public int hashCode() {
      // Hash over the range and colour map, which equals compares.
      int out = 7;
      out = 31 * out + Double.hashCode(DATA_RANGE[0]);
      out = 31 * out + Double.hashCode(DATA_RANGE[1]);
      out = 31 * out + (colourMap == null ? 0 : colourMap.hashCode());
      return out;
    }

    /**
     * 2D flat view.
     *
     * @param graphics {@link Graphics} instance.
     */
    @Override
    public void paintComponent(Graphics graphics) {
      // update screen rectangle
      RECT.setBounds(getWidth() - 40, 20, 20, getHeight() - 40);
      // The bar is 20 px wide, its right edge 20 px from the component's right edge, with 20 px
      // margins above and below; nothing is drawn without a map or when the bar is under 64 px
      // tall.
      if (colourMap == null || RECT.height < 64) {
        return;
      }

      // set proper rendering hints
      Graphics2D g = (Graphics2D) graphics;
      // The hint is stored in the shared Skin map, so it remains set for everything that later
      // applies that map.
      Skin.RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHints(Skin.RENDERING_HINTS);

      // get colours
      int n = 256;
      // Samples from 1 down to 0, so the top of the bar shows the high end of the map.
      double[] x    = new double[n];
      double   dy     = RECT.height / (n - 1f);
      // Strip height is dy rounded up and at least 1 px; a 360 px bar gives dy of about 1.41 and
      // strips of 2 px.
      int[]    pos  = {RECT.x, RECT.y, RECT.width, StrictMath.max(1, (int) StrictMath.ceil(dy))};
      for (int i = 0; i < n; i++) { x[i] = 1f - i / (n - 1d); }
      float alpha01 = 1f;
      Color[] colours = Skin.getColor(colourMap, x, alpha01);

      // paint the colour map
      for (int i = 1; i < n; i++) {
        // Each strip blends sample i-1 into sample i over the strip height, drawn at offset dy*i
        // truncated to whole pixels.
        g.setPaint(new GradientPaint(0, 0, colours[i - 1], 0, pos[3], colours[i]));
        g.fillRect(RECT.x, RECT.y + (int) (dy * i), RECT.width, pos[3]);
      }

      // set font for units and scale
      g.setColor(getForeground());
      FontMetrics metrics  = g.getFontMetrics();

      // label
      if (units != null) {
        double width = metrics.getStringBounds(units, g).getWidth();
        // Units are centred over the bar, with the baseline halfway into the top margin.
        g.drawString(units, (float) (RECT.getCenterX() - width / 2), RECT.y / 2);
      }

      // perhaps no colour scale
      if (Double.isNaN(DATA_RANGE[0]) || Double.isNaN(DATA_RANGE[1])) { return; }

      // tick interval for label resolution
      double valueSpan      = DATA_RANGE[1] - DATA_RANGE[0];
      // Falls back to one interval spanning the whole range if no listed resolution is large
      // enough.
      double valueTickRes   = valueSpan;
      double fontSize = 3 * getFont().getSize2D();
      // Value span per label spacing of three font heights: a span of 100, 12 pt font and a 360 px
      // bar give 100 * 36 / 360 = 10, and the first Skin.VALUE_RESOLUTION entry above 10, in array
      // order, becomes the tick step.
      double heightRes = valueSpan * fontSize / RECT.height;
      for (double valueRes : Skin.VALUE_RESOLUTION) {
        if (valueRes > heightRes) {
          valueTickRes = valueRes;
          break;
        }
      }
      // Capped at 256 intervals; a span of 100 with a step of 20 gives 5 intervals and 6 ticks.
      int spanCount = Math.min((int)Math.round(valueSpan / valueTickRes), 256);
      dy = valueSpan / spanCount;

      // draw lines and labels
      g.setStroke(new BasicStroke(0.5f));
      for (int i = 0; i <= spanCount; i++) {
        String label = Skin.format(DATA_RANGE[1] - dy * i);
        int    width = (int) metrics.getStringBounds(label, g).getWidth();
        // Ticks run from the high limit at the top down to the low limit, evenly spaced over the
        // bar height.
        int    y     = RECT.y + 1 + (int) Math.ceil((double) RECT.height / spanCount * i);
        // Labels are right-aligned 6 px left of the bar, with the baseline 4 px below the tick.
        g.drawString(label, RECT.x - 6 - width, y + 4);
        g.drawLine(RECT.x - 3, y, RECT.x + 3, y);
      }
    }
  }

  /**
   * One time stamp with per-face values keyed by face ID, as matched against Face.ID in getFaces.
   */
  public static class Frame implements Comparable<Frame> {
    static final String ELEMENT_NAME = "frame";
    
    final long TIME;
    final Map<Integer, Double> VALUES;

    /**
     * Constructor for colour DEV.
     * @param time time.
     * @param values per face double values.
     */
    public Frame(long time, double[] values) {
      this.TIME = time;
      this.VALUES = new HashMap<>(values.length);
      for (int i = 0; i < values.length; i++) {
        // The array index becomes the face ID.
        VALUES.put(i, values[i]);
      }
    }

    /**
     * Constructor for colour DEV.
     * @param time time.
     * @param values per face double values.
     */
    public Frame(long time, Map<Integer, Double> values) {
      this.TIME = time;
      this.VALUES = new HashMap<>(values);
    }

    Frame(Element element) {
      this(Long.parseLong(element.getAttributeNS(null, "time"), 10), getValues(element));
    }

    Frame(Node node) {
      this((Element) node);
    }

    @Override
    public int compareTo(Frame other) { return Long.compare(TIME, other.TIME); }

    private static Map<Integer, Double> getValues(Element element) {
      // One "id value" pair per line, surrounding blank space trimmed: "3 0.5\n4 1.25" gives
      // {3=0.5, 4=1.25}; a line without a value makes split[1] throw.
      String[] key_valuePairs = element.getTextContent().trim().split("\\s*\n\\s*");
      Map<Integer, Double> out = new HashMap<>(key_valuePairs.length);
      for (String key_valuePair : key_valuePairs) {
        String[] split = key_valuePair.split("\\s+");
        out.put(Integer.parseInt(split[0], 10), Num.parseDouble(split[1]));
      }
      return out;
    }

    static List<Frame> getInstances(Element layer) {
      List<Frame> out = new ArrayList<>();
      // Collects frame elements at any depth below the given element.
      NodeList nodes = layer.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      for (int i = 0; i < nodes.getLength(); i++) {
        out.add(new Frame(nodes.item(i)));
      }
      return out;
    }

    Element makeElement(Document doc) {
      Element out = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
      out.setAttributeNS(null, "time", String.valueOf(TIME));
      StringBuilder SB = new StringBuilder();
      // Writes one "id value" line per entry in HashMap iteration order; %f keeps six decimals, so
      // values round to 1e-6.
      VALUES.keySet().forEach(id -> SB.append(String.format(Locale.ROOT, "%d %f\n", id, VALUES.get(id))));
      out.setTextContent(SB.toString());
      return out;
    }

  }

  /**
   * Rows are the given layers in order; edits act on those layer objects directly.
   */
  public static class TableModel extends AbstractTableModel {
    private final List<Layer> DATA;

    /**
     * Each constant's ordinal is its table column index, so reordering constants changes which
     * column maps to which property.
     */
    enum Column {
      NUMBER,
      VISIBILITY,
      NAME,
      SHOW_COLOUR_MAP,
      COLOUR_MAP,
      TRANSPARENCY,
      LOW_LIMIT,
      HIGH_LIMIT,
      UNITS;

      @Override
      public String toString() {
        // The two checkbox columns have empty headers; the rest become lower case with spaces,
        // e.g. LOW_LIMIT reads "low limit".
        switch (this) {
          case NUMBER:
            return "#";
          case VISIBILITY:
          case SHOW_COLOUR_MAP:
            return "";
          default:
            return name().toLowerCase().replace('_', ' ');
        }
      }
    }

    TableModel(Collection<Layer> layers) {
      DATA = new ArrayList<>(layers);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // An index outside the enum throws ArrayIndexOutOfBoundsException here, before the switch is
      // reached.
      switch (Column.values()[column]) {
        case NUMBER:
        case TRANSPARENCY:
          return Integer.class;
        case VISIBILITY:
        case SHOW_COLOUR_MAP:
          return Boolean.class;
        case NAME:
        case UNITS:
          return String.class;
        case COLOUR_MAP:
          return ColorMap.class;
        case LOW_LIMIT:
        case HIGH_LIMIT:
          return Double.class;
        default:
          throw new AssertionError("Unsupported column: " + column);
      }
    }

    @Override
    public int getColumnCount() { return Column.values().length; }

    @Override
    public String getColumnName(int column) {
      return Column.values()[column].toString();
    }
    
    @Override
    public int getRowCount() { return DATA.size(); }

    @Override
    public Object getValueAt(int row, int column) {
      Layer layer = DATA.get(row);
      switch (Column.values()[column]) {
        // The row number is 1-based and derived from the row, not stored.
        case NUMBER:          return row + 1;
        case VISIBILITY:      return layer.visible;
        case NAME:            return layer.id;
        case SHOW_COLOUR_MAP:       return layer.showColourMap;
        case COLOUR_MAP:      return layer.colourMap;
        case TRANSPARENCY:    return layer.alpha;
        case LOW_LIMIT:       return layer.DATA_RANGE[0];
        case HIGH_LIMIT:      return layer.DATA_RANGE[1];
        case UNITS:           return layer.units;
        default: throw new AssertionError("Unsupported column: " + column);
      }
    }

    @Override
    public boolean isCellEditable(int row, int column) { return column > 0; }

    void setShowColourMap(boolean showColourMap) {
      // Applies to every layer, then reports the whole table as changed.
      DATA.forEach((layer) -> layer.setShowColourMap(showColourMap));
      fireTableDataChanged();
    }

    /**
     * Sets the layer data.
     * @param value    value to set.
     * @param row      row.
     * @param column   column.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
      Layer layer = DATA.get(row);
      switch (Column.values()[column]) {
        case VISIBILITY:      layer.setVisible((boolean) value); break;
        case NAME:            layer.setID((String) value); break;
        case SHOW_COLOUR_MAP:       layer.setShowColourMap((boolean) value); break;
        case COLOUR_MAP:      layer.setColourMap((ColorMap) value); break;
        // The value is unboxed from Integer, and setTransparency(int) masks it to 0..255.
        case TRANSPARENCY:    layer.setTransparency((int) value); break;
        // Limits and units are written straight into the layer's fields; the colour bar and
        // getFaces read them on their next paint or call.
        case LOW_LIMIT:       layer.DATA_RANGE[0] = (double) value; break;
        case HIGH_LIMIT:      layer.DATA_RANGE[1] = (double) value; break;
        case UNITS:           layer.units = (String) value; break;
        default: throw new AssertionError("Unsupported column: " + column);
      }
      fireTableCellUpdated(row, column);
    }

    void setVisibility(boolean visibility) {
      // Applies to every layer, which also updates each colour bar, then reports the whole table
      // as changed.
      DATA.forEach((layer) -> layer.setVisible(visibility));
      fireTableDataChanged();
    }

  }
}

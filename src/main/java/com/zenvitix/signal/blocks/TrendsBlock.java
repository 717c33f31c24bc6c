/*
 * Collects the signals wired into a block's numbered input ports and hands them on with a
 * user-chosen tag and description, for display in the trend window. TAGS and NAMES are parallel
 * lists with one entry per port. updatePorts keeps the ports and lists in step and fills in
 * "Output n" default names that are unique across every such block in the diagram. step records
 * the latest sample arrays, getSignals turns them into signals, and process copies each connected
 * signal and renames it. The configuration is saved both as XML and as an object stream, in the
 * same field order.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Signal;
import com.zenvitix.signal.TrendGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TrendsBlock extends Block {

  static final int DY = 30;

  static final long serialVersionUID = 2212L;

  /**
   * Matches either the empty string or a default name such as "Output 12". Only trailing entries
   * that match may be dropped by removeSuperfluousPorts.
   */
  static final Pattern NAME_PATTERN = Pattern.compile("|Output \\d+");

  /**
   * Tag for each port by index. An empty string leaves the incoming signal's tag unchanged.
   */
  private final ArrayList<String> TAGS;

  /**
   * Description for each port by index. An empty string leaves the incoming signal's name
   * unchanged.
   */
  private final ArrayList<String> NAMES;

  /**
   * Output of the last process call, returned by getSignals as the live list rather than a copy.
   */
  private final ArrayList<Signal> SIGNALS;

  boolean newTrend;

  TrendGUI trend;

  /**
   * Stays null until step runs. After that it holds one sample array per input port.
   */
  private double[][] inputs = null;

  /**
   * Starts with one port and one default-named entry. The 60x60 bounds also set the height used to
   * space the ports.
   */
  public TrendsBlock() {
    super(new Rectangle(new Dimension(60, 60)));

    newTrend = false;
    trend = null;
    TAGS = new ArrayList<>();
    NAMES = new ArrayList<>();
    SIGNALS = new ArrayList<>();

    updatePorts(1);
  }

  TrendsBlock(Element element) {
    this();

    ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);

    newTrend = Boolean.parseBoolean(element.getAttributeNS(null, "new-trend"));

    setLocation(element);

    final NodeList entries = element.getElementsByTagNameNS(
      "http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
    final int nArgIn = entries.getLength();
    // The ports are sized first. The lists are then replaced, so the default names that
    // updatePorts adds here do not survive. Entries keep their document order.
    updatePorts(nArgIn);
    TAGS.clear();
    NAMES.clear();
    for (int i = 0; i < nArgIn; i++) {
      final Element entry = (Element) entries.item(i);
      TAGS.add(entry.getAttributeNS(null, "id"));
      NAMES.add(entry.getTextContent());
    }
  }

  @Override
  boolean hasExitPort() {
    return false;
  }

  @Override
  Block copy(int id) {
    // Copies the flag, the port count and the entries. Collected signals and recorded inputs stay
    // empty in the copy.
    TrendsBlock out = new TrendsBlock();

    out.ID = id;
    out.newTrend = newTrend;
    out.updatePorts(PORTS.size());
    out.TAGS.clear();
    out.NAMES.clear();
    out.TAGS.addAll(TAGS);
    out.NAMES.addAll(NAMES);

    return out;
  }

  @Override
  void firePortEvent(final Port port) {
  }

  @Override
  List<Port> getAvailablePorts() {
    LOGGER.logp(Level.FINE, TrendsBlock.class.getName(), "getAvailablePorts",
      "Getting " + this + " available ports.");

    // Syncs the ports with the entry count before the base class reports which ports are free.
    updatePorts(TAGS.size()); // ensure that current signal elements is included

    List<Port> out = super.getAvailablePorts();
    // When every port is taken, one more port and a default entry are added, and only that port is
    // returned. This way a free slot is always offered.
    if (out.isEmpty()) {
      updatePorts(TAGS.size() + 1);
      out.add(PORTS.get(PORTS.size() - 1));
    }

    return out;
  }

  @Override
  String getElementName() {
    return "trends-block";
  }

  List<Signal> getSignals() {
    if (inputs != null) {
      // The compound assignment truncates each scaled time value to a long.
      long[] t = new long[time.length];
      List<Data> input = new ArrayList<>();

      for (int i = 0; i < t.length; i++) {
        t[i] += time[i] * 1000;
      }

      for (int i = 0; i < inputs.length; i++) {
        // Inputs are given port ids "1", "2", and so on, so that process matches them to entry i
        // the same way it does for wired inputs.
        Signal signal = new Signal(t, inputs[i], Signal.Quantity.OTHER, Signal.Unit.none,
          String.format("%s block signal %d", TrendGUI.APP_NAME, i + 1));
        input.add(new Data(signal).setPortID(String.format("%d", i + 1)));
      }

      process(input);
    }

    return SIGNALS;
  }

  @Override
  public String getToolTipText() {
    // Error and warning states keep the base tooltip. Otherwise exactly one collected signal shows
    // its own HTML, and zero or several show the application name.
    switch (status) {
      case FAILURE:
      case WARNING:
        return super.getToolTipText();
      default:
        switch (SIGNALS.size()) {
          case 1:
            return SIGNALS.get(0).getToolTipHTML();
          default:
            return TrendGUI.APP_NAME;
        }
    }
  }

  @Override
  Element makeElement(Document document) {
    Element out = document.createElementNS(
      "http://www.zenvitix.com/ns/2009/HumEngLib", getElementName());
    out.setAttributeNS(null, "id", Integer.toString(ID));
    out.setIdAttributeNS(null, "id", true);

    out.setAttributeNS(null, "new-trend", Boolean.toString(newTrend));

    out.appendChild(makeBoundsElement(document));

    // Each entry is written with its tag as an ID attribute and its description as text. This
    // mirrors the element constructor.
    for (int i = 0; i < TAGS.size(); i++) {
      Element entry = document.createElementNS(
        "http://www.zenvitix.com/ns/2009/HumEngLib", "entry");
      entry.setAttributeNS(null, "id", TAGS.get(i));
      entry.setIdAttributeNS(null, "id", true);
      entry.setTextContent(NAMES.get(i));
      out.appendChild(entry);
    }

    return out;
  }

  @Override
  public void paintIcon(final Component component, final Graphics graphics,
    final int x, final int y) {
    super.paintIcon(component, graphics, x, y);

    final Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHints(Skin.RENDERING_HINTS);

    // Port numbers are drawn down the left edge only when there are two or more ports. They use
    // the same spacing as updatePorts.
    if (PORTS.size() > 1) {
      TextLayout textLayout = new TextLayout("0", font, g.getFontRenderContext());
      float dy = getIconHeight() / PORTS.size();
      // Starting half a slot down and adding 40% of the digit ascent places each number's baseline
      // near the middle of its slot.
      float y0 = y + dy / 2f + textLayout.getAscent() * 0.4f;
      for (int i = 0; i < PORTS.size(); i++) {
        g.drawString(Integer.toString(i + 1), x + 2, y0 + i * dy);
      }
    }

    // Later drawing uses coordinates relative to (x+15, y+15): an axis polyline, two curves, and
    // the label centred on x = 15.
    AffineTransform transform = g.getTransform();
    transform.translate(x + 15, y + 15);
    g.setTransform(transform);

    g.setColor(component.getForeground());
    g.setStroke(STROKES[1]);
    g.drawPolyline(new int[]{0, 0, 30}, new int[]{0, 25, 25}, 3);
    g.draw(new CubicCurve2D.Float(5f, 10f, 10f, 0f, 20f, 10f, 30f, 0f));
    g.draw(new CubicCurve2D.Float(5f, 15f, 15f, 5f, 20f, 30f, 30f, 10f));

    g.setFont(font);
    String label = TrendGUI.APP_NAME;
    FontMetrics fontMetrics = g.getFontMetrics();
    g.drawString(label, 15 - fontMetrics.stringWidth(label) / 2f, 40f);

    g.dispose();
  }

  @Override
  void populateEditPanel(final JPanel panel) {
    panel.setBorder(Skin.getBorder(TrendGUI.APP_NAME));
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    final JCheckBox newTrendCheck = new JCheckBox(
      "Send to new " + TrendGUI.APP_NAME + " window", newTrend);
    // Toggling the box stores the flag and notifies listeners through fireEdit.
    newTrendCheck.addActionListener((ActionEvent e) -> {
      newTrend = newTrendCheck.isSelected();
      fireEdit();
    });
    panel.add(newTrendCheck);

    final JPanel signalsPanel = new JPanel();
    signalsPanel.setOpaque(false);

    final Skin.Table table = Skin.makeTable(true);
    table.setBackground(Skin.getBackground());
    table.setCellSelectionEnabled(true);
    table.setModel(new AbstractTableModel() {
      static final int NUMBER = 0;

      static final int TAG = 1;

      static final int DESC = 2;

      final String[] COL_NAMES = new String[]{"#", "tag", "description"};

      @Override
      public Class<?> getColumnClass(final int column) {
        return column == NUMBER ? Integer.class : String.class;
      }

      @Override
      public int getColumnCount() {
        return COL_NAMES.length;
      }

      @Override
      public String getColumnName(final int column) {
        return COL_NAMES[column];
      }

      @Override
      public int getRowCount() {
        // One blank row past the last entry lets the user type a new tag or description.
        return TAGS.size() + 1;
      }

      @Override
      public Object getValueAt(final int row, final int column) {
        switch (column) {
          case NUMBER:
            return row + 1;
          case TAG:
            return row < TAGS.size() ? TAGS.get(row) : "";
          case DESC:
            return row < NAMES.size() ? NAMES.get(row) : "";
          default:
            throw new AssertionError("Unsupported column: " + column);
        }
      }

      @Override
      public boolean isCellEditable(int row, final int column) {
        return column > NUMBER;
      }

      @Override
      public void setValueAt(Object value, int row, final int column) {
        // Editing the blank row, or any row beyond it, pads both lists with empty strings until
        // that row exists. No ports are added here.
        while (row >= TAGS.size()) {
          TAGS.add("");
          NAMES.add("");
          fireTableDataChanged();
        }

        switch (column) {
          case TAG:
            TAGS.set(row, (String) value);
            break;
          case DESC:
            NAMES.set(row, (String) value);
            break;
          default:
            throw new AssertionError("Unsupported column: " + column);
        }
      }
    });

    table.getColumnModel().getColumn(0).setMaxWidth(32);
    table.getTableHeader().setReorderingAllowed(false);

    Skin.packTable(table);
    JScrollPane scrollPane = Skin.makeScrollPane(table);
    scrollPane.getVerticalScrollBar().setBlockIncrement(48);
    scrollPane.getVerticalScrollBar().setUnitIncrement(12);
    panel.add(scrollPane);
  }

  @Override
  Data process(List<Data> input) {
    // A null input leaves SIGNALS as it was. Any other input rebuilds it from scratch.
    if (input == null) {
      return null;
    }

    SIGNALS.clear();
    String msg = "";
    Map<String, Data> inputMap = getInputMap(input);

    for (int i = 0; i < TAGS.size(); i++) {
      final String key = String.format("%d", i + 1);
      // Ports with nothing wired are skipped, so SIGNALS can be shorter than TAGS.
      if (inputMap.containsKey(key)) {
        final Data data = inputMap.get(key);
        // The first port carrying a constant aborts the call with an IllegalArgumentException.
        // SIGNALS then holds only the signals collected before that port.
        if (!data.containsSignal()) {
          if (!msg.isEmpty()) {
            msg += "<br>";
          }
          msg += String.format("Input %d is not a signal but a constant (%s).",
            i + 1, Skin.format(data.SCALAR));
          throw new IllegalArgumentException(msg);
        }

        // The incoming signal is copied, so renaming and retagging do not touch the upstream
        // signal.
        Signal signal = new Signal(data.SIGNAL);
        if (!NAMES.get(i).isEmpty()) {
          signal.setName(NAMES.get(i));
        }
        if (!TAGS.get(i).isEmpty()) {
          signal.setTag(TAGS.get(i));
        }
        SIGNALS.add(signal);
      }
    }

    // The block has no output port, so nothing is passed downstream.
    return null;
  }

  @Override
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    super.readExternal(in);

    // The stream order must match writeExternal: flag byte, count byte, then a tag and description
    // pair for each entry.
    newTrend = in.readByte() > 0;

    byte n = in.readByte();
    updatePorts(n);
    TAGS.clear();
    NAMES.clear();
    for (int i = 0; i < n; i++) {
      TAGS.add(in.readUTF());
      NAMES.add(in.readUTF());
    }
  }

  @Override
  boolean removeSuperfluousPorts() {
    LOGGER.fine("Removing " + this + " superfluous ports.");

    int nPorts = 0;

    // Walks down from the last port and stops at the first port that is connected, tagged or
    // custom-named. Port 1 (index 0) is never removed. For example, with 4 ports where ports 3 and
    // 4 are free and default-named, indices 3 and 2 are removed and nPorts ends at 2.
    for (int i = PORTS.size() - 1;
      i > 0 && PORTS.get(i).isAvailable() && TAGS.get(i).isEmpty()
      && NAME_PATTERN.matcher(NAMES.get(i)).matches(); i--) {
      TAGS.remove(i);
      NAMES.remove(i);
      // The lowest removed index equals the new port count.
      nPorts = i;
    }

    boolean out = nPorts > 0;
    if (out) {
      updatePorts(nPorts);
    }

    return out;
  }

  @Override
  double[] step(int index, double[]... input) {
    // The clone copies only the outer array, so the rows are shared with the caller.
    inputs = input.clone();
    // The first input's sample at this index passes straight through as the output.
    output[index] = input[0][index];
    return output;
  }

  final void updatePorts(int numberOfPorts) {
    LOGGER.fine("Updating " + this + " number of ports: " + numberOfPorts);

    // The count is clamped to the range 1 to 99, so 0 gives one port. Because of this cap the
    // count also fits the single byte that writeExternal writes.
    numberOfPorts = Math.min(Math.max(1, numberOfPorts), 99);

    // determine ports to remove
    final Set<Port> removals = new HashSet<>();
    // Ports from the new count upward are disconnected from the diagram, if the block is in one,
    // and gathered into a set. They are removed only after the index loop finishes.
    for (int i = numberOfPorts; i < PORTS.size(); i++) {
      final Port port = PORTS.get(i);
      final Connection conn = port.getConnection();
      if (blockDiagram != null && conn != null) {
        blockDiagram.removeConnection(conn);
      }
      removals.add(port);
    }
    // remove the ports
    for (Port p : removals) {
      PORTS.remove(p);
    }

    // Spaces the ports evenly. With an icon height of 60 and 3 ports, dy is 20 and the ports sit
    // at y = 10, 30 and 50.
    final int dy = getIconHeight() / numberOfPorts;
    final int y0 = dy / 2;

    // add/update ports
    for (int i = 0; i < numberOfPorts; i++) {
      final Point location = new Point(0, y0 + dy * i);
      if (i < PORTS.size()) {
        PORTS.get(i).setLocation(location);
      } else {
        PORTS.add(new Port(Integer.toString(i + 1), location));
      }
    }

    // determine existing output names
    Set<String> names = new HashSet<>();
    if (blockDiagram != null) {
      // Gathers the names used by every trends block in the diagram, so that new defaults do not
      // clash with any of them.
      for (Block block : blockDiagram.BLOCKS.values()) {
        if (block instanceof TrendsBlock) {
          names.addAll(((TrendsBlock) block).NAMES);
        }
      }
    }

    // add/update default output names
    for (int i = TAGS.size(); i < numberOfPorts; i++) {
      // Only adds entries and never trims the lists. Each new entry gets the smallest "Output k"
      // not yet taken. For example, if "Output 1" and "Output 3" exist, the next is "Output 2",
      // then "Output 4".
      int n = 0;
      String name;
      do {
        n++;
        name = "Output " + n;
      } while (names.contains(name));
      TAGS.add("");
      NAMES.add(name);
      names.add(name);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    // The count below is written as one byte.
    out.writeByte(newTrend ? 1 : 0);

    int n = TAGS.size();
    out.writeByte(n);
    for (int i = 0; i < n; i++) {
      out.writeUTF(TAGS.get(i));
      out.writeUTF(NAMES.get(i));
    }
  }
}

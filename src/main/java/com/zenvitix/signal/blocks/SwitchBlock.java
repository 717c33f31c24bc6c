/*
 * Models a signal switch block that forwards one of its numbered inputs, chosen by the value on
 * its selector port "s". PORTS always holds the selector at index 0, followed by the input ports,
 * whose IDs count up from indexBase. updatePorts is the single place that sizes, renames and
 * positions that list, and the XML constructor, addConnection, getAvailablePorts, the edit spinner
 * and deserialisation all go through it. process handles whole Data values, and step handles one
 * sample at a time. selectedInput holds the last scalar selection so that paintIcon can draw the
 * active path.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SwitchBlock extends Block {

    /**
     * Vertical pixel spacing between input ports; paintIcon and updatePorts both use it, so labels
     * stay lined up with ports.
     */
    static final int DY = 20;
    static final long serialVersionUID = 2212L;
    static final String SELECT = "s";
    /**
     * Accepts signed integers because a negative indexBase gives input ports IDs such as "-1".
     */
    static final Pattern INT_PATTERN = Pattern.compile("-?\\d+");
    /**
     * Number given to the first input port, and the value a selector must have to pick it; the
     * edit spinner limits it to -64..64.
     */
    private int indexBase = 1;
    /**
     * Last selection from a scalar selector, used only for drawing; process resets it to null for
     * signal selectors and step resets it on every sample.
     */
    private Integer selectedInput = null;

    public SwitchBlock() {
        super(new Rectangle(new Dimension(40, 40)));
        updatePorts(3); // creates id "s" for selection port
        LOGGER.logp(
                Level.FINE,
                SwitchBlock.class.getName(),
                null,
                "Base constructor number of ports: " + PORTS.size());
    }

    /**
     * Reads the block from XML; index-base is applied before number-of-entries so that every port
     * created afterwards is already labelled with the restored base.
     */
    SwitchBlock(Element element) {
        this();
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        if (element.hasAttributeNS(null, "index-base")) {
            indexBase = Integer.parseInt(element.getAttributeNS(null, "index-base"), 10);
            updatePorts(3); // so that ports are labeled correctly!
        }
        // number-of-entries counts all ports including the selector, matching what makeElement
        // writes.
        if (element.hasAttributeNS(null, "number-of-entries")) {
            final int numberOfEntries
                    = Integer.parseInt(element.getAttributeNS(null, "number-of-entries"), 10);
            updatePorts(numberOfEntries);
        }
        setLocation(element);
        LOGGER.logp(
                Level.FINE,
                SwitchBlock.class.getName(),
                null,
                "XML constructor number of ports: " + PORTS.size());
    }

    @Override
    boolean addConnection(Connection conn) {
        LOGGER.logp(
                Level.FINE,
                SwitchBlock.class.getName(),
                "addConnection",
                "Adding " + this + " connection: " + conn);
        // Connecting to an input port ID that does not exist yet grows the port list first, so
        // super.addConnection finds the port; e.g. indexBase 1 and ID "4" gives 4 - 1 + 2 = 5
        // ports: s, 1, 2, 3, 4.
        if (INT_PATTERN.matcher(conn.getPortID()).matches()) {
            final int numberOfPorts
                    = Integer.parseInt(conn.getPortID()) - indexBase + 2;
            if (numberOfPorts > PORTS.size()) {
                updatePorts(numberOfPorts);
            }
        }
        return super.addConnection(conn);
    }

    @Override
    Block copy(int id) {
        // The constructor builds default ports, which are discarded and replaced by copies of this
        // block's ports, so the copy keeps the same count and IDs.
        final SwitchBlock out = new SwitchBlock();
        out.ID = id;
        out.indexBase = indexBase;
        out.selectedInput = selectedInput;
        out.PORTS.clear();
        for (Port port : PORTS) {
            out.PORTS.add(new Port(port));
        }
        return out;
    }

    @Override
    void firePortEvent(Port port) {
        // does nothing
    }

    @Override
    List<Port> getAvailablePorts() {
        LOGGER.logp(
                Level.FINEST,
                SwitchBlock.class.getName(),
                "getAvailablePorts",
                "Getting " + this + " available ports.");
        List<Port> out = super.getAvailablePorts();
        if (!out.isEmpty()) {
            return out;
        }
        // When every port is connected, one more input is added so that there is always a free
        // input to offer.
        updatePorts(PORTS.size() + 1);
        return super.getAvailablePorts();
    }

    @Override
    String getElementName() {
        return "switch-block";
    }

    int getIndexBase() {
        return indexBase;
    }

    @Override
    public String getToolTipText() {
        switch (status) {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
            default:
                return "Switch";
        }
    }

    @Override
    Element makeElement(Document document) {
        final Element out = document.createElementNS(
                "http://www.zenvitix.com/ns/2009/HumEngLib",
                getElementName());

        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);
        out.setAttributeNS(null, "index-base", Integer.toString(indexBase));
        out.setAttributeNS(null, "number-of-entries", Integer.toString(PORTS.size()));
        out.appendChild(makeBoundsElement(document));

        return out;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        LOGGER.finer("Painting Switch icon at: (" + x + ", " + y + ")");
        Rectangle bounds = getBounds();
        // Every port except the selector is an input; the icon height becomes inputs times DY and
        // is centred on the old height, e.g. 3 inputs give 60 px.
        final int inputPorts = PORTS.size() - 1;
        final int height0 = bounds.height;
        bounds.height = inputPorts * DY;
        y += (height0 - bounds.height) / 2;
        setSize(bounds.getSize());
        Graphics2D g = (Graphics2D) graphics.create();
        Path2D shape = new Path2D.Double();
        shape.moveTo(x, y);
        shape.lineTo(x + bounds.width, y + bounds.height / 4);
        shape.lineTo(x + bounds.width, y + (bounds.height * 3) / 4);
        shape.lineTo(x, y + bounds.height);
        shape.closePath();
        final int[] centre = new int[]{(int) bounds.getCenterX(), (int) bounds.getCenterY()};
        paintBackground(shape, component, g);
        TextLayout textLayout = new TextLayout("0", font, g.getFontRenderContext());
        // Label baselines start 10 px down, matching the first port location set in updatePorts,
        // and step by DY.
        float y0 = y + 10 + 0.4f * textLayout.getAscent();
        for (int i = 0; i < inputPorts; i++) {
            final String label = Integer.toString(i + indexBase);
            g.drawString(label, x + 2, y0 + i * DY);
        }
        // Draws the active path only when the stored selection falls on an existing input, so a
        // stale value left after ports were removed or the base was changed is ignored.
        if (selectedInput != null
                && selectedInput >= indexBase
                && selectedInput - indexBase < inputPorts) {
            final String portID = Integer.toString(selectedInput);
            for (Port port : PORTS) {
                if (portID.equals(port.getID())) {
                    Point location = port.getLocation();
                    Path2D conn = new Path2D.Double();
                    conn.moveTo(bounds.x + location.x, bounds.y + location.y);
                    conn.lineTo(centre[0], centre[1]);
                    conn.lineTo(bounds.getMaxX(), centre[1]);
                    g.draw(conn);
                    g.fillOval(centre[0] - 3, centre[1] - 3, 6, 6);
                    break;
                }
            }
        }
        g.dispose();
    }

    @Override
    void populateEditPanel(JPanel panel) {
        // Changing the base keeps the port count and renames the existing input ports, then
        // reports the edit.
        final SpinnerNumberModel model = new SpinnerNumberModel(indexBase, -64, 64, 1);
        model.addChangeListener((ChangeEvent event) -> {
            indexBase = model.getNumber().intValue();
            updatePorts(PORTS.size());
            fireEdit();
        });
        panel.setBorder(Skin.getBorder("Switch"));
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        final GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 10, 0, 10);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("index base"), c);
        c.gridx++;
        panel.add(new JSpinner(model), c);
    }

    @Override
    Data process(List<Data> input) {
        // At least three inputs are required: the selector and two inputs.
        if (input == null || input.size() < 3) {
            return null;
        }
        Map<String, Data> input_map = getInputMap(input);
        Data selector = input_map.remove(SELECT);
        if (selector == null) {
            return null;
        }
        // Highest valid selection; e.g. 5 ports with indexBase 1 gives 5 - 2 + 1 = 4.
        final int endPort = PORTS.size() - 2 + indexBase;
        Map<Integer, Data> map = new HashMap<>();
        // After the selector is removed, the remaining keys are numeric input IDs, which are
        // parsed once for lookups in the signal branch.
        for (String key : input_map.keySet()) {
            map.put(Integer.valueOf(key), input_map.get(key));
        }
        if (selector.containsScalar()) {
            // Rounds half up, so 2.5 selects 3 and -1.5 selects -1; the value is kept for
            // paintIcon.
            selectedInput = (int) StrictMath.floor(selector.SCALAR + 0.5);
            if (selectedInput >= indexBase && selectedInput <= endPort) {
                String key = Integer.toString(selectedInput);
                if (!input_map.containsKey(key)) {
                    throw new IllegalArgumentException(
                            "Selected input port " + key + " not connected.");
                }
                return new Data(input_map.get(key));
            }
            throw new IllegalArgumentException(String.format(
                    "Input selection (%d) out of range [%d ... %d]",
                    selectedInput,
                    indexBase,
                    endPort));
        }
        if (selector.containsSignal()) {
            selectedInput = null;
            // The output's sample-hold flag, quantity and unit come from the data signals only,
            // not from the selector; a quantity or unit that differs between them becomes OTHER or
            // none. Scalar inputs do not contribute.
            boolean sampleHold = true;
            Signal.Quantity quantity = null;
            Signal.Unit unit = null;
            Set<Signal> signals = new HashSet<>();
            // The selector's signal is added to the set as well, so its sample times are part of
            // the union time base.
            for (Data data : input) {
                if (data.containsSignal()) {
                    signals.add(data.SIGNAL);
                    if (!data.SIGNAL.equals(selector.SIGNAL)) {
                        sampleHold &= data.SIGNAL.isSampleHold();
                        if (quantity == null) {
                            quantity = data.SIGNAL.getQuantity();
                        } else if (!quantity.equals(data.SIGNAL.getQuantity())) {
                            quantity = Signal.Quantity.OTHER;
                        }
                        if (unit == null) {
                            unit = data.SIGNAL.getUnit();
                        } else if (!unit.equals(data.SIGNAL.getUnit())) {
                            unit = Signal.Unit.none;
                        }
                    }
                }
            }
            if (quantity == null) {
                quantity = Signal.Quantity.OTHER;
            }
            if (unit == null) {
                unit = Signal.Unit.none;
            }
            final long[] t = Signal.getUnionTime(signals);
            final int flagNaN = Integer.MIN_VALUE;
            final int[] select = new int[t.length];
            List<Integer> inject = new ArrayList<>();
            for (int i = 0; i < t.length; i++) {
                double value = selector.SIGNAL.getValue(t[i]);
                if (Double.isNaN(value)) {
                    select[i] = flagNaN;
                } else {
                    // A NaN selector sample is flagged and later gives a NaN output without a
                    // range check; any other value must name a connected input, or the whole call
                    // fails.
                    select[i] = (int) StrictMath.floor(value + 0.5);
                    if (select[i] < indexBase || select[i] > endPort) {
                        throw new IllegalArgumentException(String.format(
                                "Input selection (%d) out of range [%d ... %d]",
                                select[i],
                                indexBase,
                                endPort));
                    }
                    if (!map.containsKey(select[i])) {
                        throw new IllegalArgumentException(
                                "Selected input port " + select[i] + " not connected.");
                    }
                    // a switch moment gets an extra sample holding the previous input's value
                    if (i > 0 && select[i] != select[i - 1]) {
                        inject.add(i);
                    }
                }
            }
            // Each switch adds one sample, so the output holds t.length + number of switches
            // points.
            long[] t_inject = new long[t.length + inject.size()];
            Iterator<Integer> switchIterator = inject.iterator();
            int switchIdx = (switchIterator.hasNext()) ? switchIterator.next() : -1;
            double[] values = new double[t_inject.length];
            // i walks the union times and j walks the output; at a switch both the old and the new
            // input's values are written at the same time t[i], giving a vertical step. E.g. t =
            // [0, 1, 2] with selection [1, 1, 2] gives times [0, 1, 2, 2] and values [in1(0),
            // in1(1), in1(2), in2(2)].
            for (int i = 0, j = 0; i < t.length; i++) {
                t_inject[j] = t[i];
                if (select[i] == flagNaN) {
                    values[j++] = Double.NaN;
                } else {
                    // A switch out of a NaN stretch writes NaN as its first point, so the output
                    // rises from NaN instead of holding a value it never had.
                    if (i == switchIdx) {
                        if (select[i - 1] == flagNaN) {
                            values[j++] = Double.NaN;
                        } else {
                            Data data = map.get(select[i - 1]);
                            values[j++] = data.containsScalar() ? data.SCALAR
                                    : data.containsSignal() ? data.SIGNAL.getValue(t[i]) : Double.NaN;
                        }
                        t_inject[j] = t[i];
                        switchIdx = (switchIterator.hasNext()) ? switchIterator.next() : -1;
                    }
                    Data data = map.get(select[i]);
                    values[j++] = data.containsScalar() ? data.SCALAR
                            : data.containsSignal() ? data.SIGNAL.getValue(t[i]) : Double.NaN;
                }
            }
            // The output is named by getToolTipText, which is "Switch" unless the block is in
            // FAILURE or WARNING status.
            Signal out = new Signal(t_inject, values, quantity, unit, getToolTipText());
            out.setSampleHold(sampleHold);
            return new Data(out);
        }
        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Fields are read in the order writeExternal writes them: base, presence flag, optional
        // selection, then port count.
        indexBase = in.readInt();
        selectedInput = in.readBoolean() ? Integer.valueOf(in.readInt()) : null;
        // The port count is restored after indexBase, so the rebuilt ports carry the restored
        // labels.
        updatePorts(in.readByte());
    }

    @Override
    boolean removeSuperfluousPorts() {
        LOGGER.fine("Removing " + this + " superfluous ports.");
        int nPorts = 2;
        // Walks back from the last port while ports are free and the index is above 2; nPorts ends
        // at the first free index of that trailing run. E.g. s, 1, 2, 3, 4 with 3 and 4 free gives
        // nPorts = 3.
        for (int i = PORTS.size() - 1; i > 2 && PORTS.get(i).isAvailable(); i--) {
            nPorts = i;
        }
        // With only three ports, or when the last port is connected, nPorts stays 2 and nothing
        // changes.
        boolean out = nPorts > 2;
        if (out) {
            updatePorts(nPorts);
        }
        return out;
    }

    final void updatePorts(int numberOfPorts) {
        LOGGER.fine("Updating " + this + " number of ports: " + numberOfPorts);
        // Never fewer than the selector plus two inputs.
        numberOfPorts = Math.max(3, numberOfPorts);
        Set<Port> removals = new HashSet<>();
        // Surplus ports are collected first and removed afterwards, so removing them does not
        // shift the indices being scanned; their connections are taken out of the diagram when the
        // block belongs to one.
        for (int i = numberOfPorts; i < PORTS.size(); i++) {
            Port port = PORTS.get(i);
            Connection conn = port.getConnection();
            if (blockDiagram != null && conn != null) {
                blockDiagram.removeConnection(conn);
            }
            removals.add(port);
        }
        for (Port removal : removals) {
            PORTS.remove(removal);
        }
        final int y0 = 10;
        if (PORTS.isEmpty()) {
            PORTS.add(new Port(SELECT, null));
        }
        // The selector sits at mid-width, near the bottom of the icon; e.g. 3 ports put it at y =
        // 2 * 20 * 7 / 8 = 35.
        PORTS.get(0).setLocation(new Point(getIconWidth() / 2, (numberOfPorts - 1) * DY * 7 / 8));
        // Existing ports are renamed and moved in place, and missing ones appended; input i has ID
        // i - 1 + indexBase at y = 10 + DY * (i - 1).
        for (int i = 1; i < numberOfPorts; i++) {
            String id = Integer.toString(i - 1 + indexBase);
            Point location = new Point(0, y0 + DY * (i - 1));
            if (i < PORTS.size()) {
                PORTS.get(i).setID(id).setLocation(location);
            } else {
                PORTS.add(new Port(id, location));
            }
        }
    }

    @Override
    double[] step(int index, double[]... input) {
        selectedInput = null;
        for (double[] in : input) {
            if (in == null) {
                return null;
            }
        }
        // In this per-sample path the selector is the last input array and the data inputs come
        // before it; any missing array makes the whole step return null.
        double select = input[input.length - 1][index];
        if (Double.isNaN(select)) {
            output[index] = Double.NaN;
            return output;
        }
        // The selection is rounded half up and offset by the base, so with indexBase 1 a selector
        // value of 2.4 picks input[1].
        int idx = (int) StrictMath.floor(select + 0.5) - indexBase;
        if (idx >= 0 && idx < input.length - 1) {
            output[index] = input[idx][index];
            return output;
        }
        throw new IllegalArgumentException(String.format(
                "Input selection (%d) out of range [%d ... %d]",
                idx + indexBase,
                indexBase,
                input.length - 1));
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(indexBase);
        out.writeBoolean(selectedInput != null);
        if (selectedInput != null) {
            out.writeInt(selectedInput);
        }
        // The port count is written as a single byte, and readExternal reads it back the same way.
        out.writeByte(PORTS.size());
    }
}

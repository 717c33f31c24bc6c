/*
 * A logic gate block that holds a gate Type, draws its icon from that type's shape, and keeps a
 * variable list of numbered input ports. Every input is turned into a boolean by the test value >
 * 0.5 and combined by Type.equate into a 1 or 0 output. process handles whole scalars or signals
 * sampled on a shared time base, and step handles one model step at a time. Ports grow when a
 * connection names a higher port number or when all ports are taken, and they shrink through
 * removeSuperfluousPorts. The type is stored by name in XML and by ordinal in externalized form.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.signal.Signal;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The logic block.
 */
class LogicBlock extends Block {

    static final long serialVersionUID = 2212L;

    /**
     * Type of logic block.
     */
    Type type;

    /**
     * Instantiate a logic AND block.
     */
    public LogicBlock() {

        // Externalizable needs a public no-arg constructor; the AND default here is replaced when
        // readExternal runs.
        this(Type.AND);

    }

    /**
     * Instantiate a logic block of the input type.
     * @param   type    type of logic block
     */
    LogicBlock(Type type) {

        // The bounds start as a square of 3 * DEFAULT_FONT_SIZE per side, the same D that
        // createShape uses; no ports are created here.
        super(new Rectangle(new Dimension(3 * DEFAULT_FONT_SIZE,
                3 * DEFAULT_FONT_SIZE)));

        this.type = type;

    }

    /**
     * Instantiate the logic block from the input element according to the current schema.
     * @param   element logic block definition
     */
    LogicBlock(Element element) {

        // valueOf throws IllegalArgumentException unless the attribute exactly matches a constant
        // name, which is the form makeElement writes.
        this(Type.valueOf(element.getAttributeNS(null, "type")));

        ID = Integer.parseInt(element.getAttributeNS(null, "id"));

        setLocation(element);

    }

    @Override
        // Block
    boolean addConnection(Connection conn) {

        LOGGER.logp(Level.FINE, LogicBlock.class.getName(), "addConnection",
                "Adding " + this + " connection: " + conn);

        // Port IDs are 1-based decimal strings made by updatePorts, so the port with ID "4" needs
        // at least 4 ports. For example, with 2 ports and a connection to "4", ports "3" and "4"
        // are added before super.addConnection looks the port up. A non-numeric ID throws
        // NumberFormatException, and for NOT the clamp in updatePorts keeps a single port.
        int portNumber = Integer.parseInt(conn.getPortID());

        if (portNumber > PORTS.size()) {

            updatePorts(portNumber);

        }

        return super.addConnection(conn);

    }

    @Override
        // Block
    Block copy(int id) {

        LogicBlock out = new LogicBlock(type);

        out.ID = id;

        return out;

    }

    @Override
        // Block
    void firePortEvent(Port port) {
    } // do nothing

    @Override
        // Block
    List<Port> getAvailablePorts() {

        LOGGER.logp(Level.FINEST, LogicBlock.class.getName(), "getAvailablePorts",
                "Getting " + this + " available ports.");

        List<Port> out = super.getAvailablePorts();

        // When every port is occupied, one more port is appended so a free input can be offered.
        // updatePorts clamps at 1 port for NOT and 99 otherwise, so the second call can still
        // return an empty list.
        if (!out.isEmpty()) { return out; } // ports available, return

        // add new port

        updatePorts(PORTS.size() + 1);
        return super.getAvailablePorts(); // port should be available now

    }

    @Override
        // Block
    String getElementName() {

        return "logic-block";

    }

    @Override
    public String getToolTipText() {

        // Failure and warning states keep the parent's message. Otherwise a block outside any
        // diagram reads "Logic Gate" and a placed block reads, for example, "XOR gate"; process
        // also uses this text as the output signal's name.
        switch (status) {

            case FAILURE:
            case WARNING:
                return super.getToolTipText();

            default:

                return (blockDiagram == null ? "Logic Gate" : type.name() + " gate");

        }

    }

    @Override
        // Block
    Element makeElement(Document document) {

        Element out = document.createElementNS("http://www.signal-blocks.example/ns/2009/HumEngLib", getElementName());

        out.setAttributeNS(null, "id", Integer.toString(ID));
        // Marking id as an ID attribute lets Document.getElementById find this element; the type
        // is stored by name so the Element constructor can read it back with valueOf.
        out.setIdAttributeNS(null, "id", true);

        out.setAttributeNS(null, "type", type.name());

        out.appendChild(makeBoundsElement(document));

        return out;

    }

    @Override
        // Block
    public void paintIcon(Component component, Graphics graphics, int x, int y) {

        // Drawing works on a copy of the graphics so the later translate does not leak to the
        // caller; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();

        // create text

        FontRenderContext context = g.getFontRenderContext();

        TextLayout textLayout = new TextLayout(type.getLabel(),
                new Font("Dialog", Font.PLAIN, DEFAULT_FONT_SIZE * 2), context);

        // create transformation

        Path2D shape = new Path2D.Double(type.SHAPE,
                AffineTransform.getTranslateInstance(x, y));

        // The shared SHAPE is copied with a translation to (x, y), and its bounding box becomes
        // the block size. The OR tip reaches D + 2d, so that block is wider than it is tall.
        Rectangle bounds = shape.getBounds();

        setSize(bounds.getSize());

        paintBackground(shape, component, g);

        // The label starts getOffset pixels right of the shape's left edge. Its baseline sits half
        // an ascent below the vertical centre, less 2 pixels, which centres the text vertically.
        g.translate(bounds.x + type.getOffset(), bounds.getCenterY()
                + textLayout.getAscent() / 2f - 2d);
        textLayout.draw(g, 0f, 0f);

        g.dispose();

    }

    @Override
        // Block
    void populateEditPanel(JPanel panel) {

        // The combo lists every type in declaration order.
        final JComboBox<Type> typeCombo = new JComboBox<>(Type.values());

        final ActionListener listener = event -> {

            Type newType = typeCombo.getItemAt(typeCombo.getSelectedIndex());

            // Re-selecting the current type does nothing, so a focus loss after a real change or
            // the initial setSelectedItem below fires no duplicate edit.
            if (newType.equals(type)) { return; }

            type = newType;

            fireEdit(); // update listeners

        };

        typeCombo.addActionListener(listener);

        typeCombo.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent event) {
                // The listener ignores its event, so passing null is enough to apply the combo's
                // current choice.
                listener.actionPerformed(null);
            }

        });

        // The listener is already attached, so this selection runs it; the equality check makes it
        // return without firing an edit.
        typeCombo.setSelectedItem(type);

        panel.setBorder(Skin.getBorder("Logic Gate"));

        panel.setLayout(new GridBagLayout());

        panel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();

        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 10, 0, 10);

        c.gridx = 0;
        c.gridy = 0;

        panel.add(new JLabel("type"), c);

        c.gridx++;

        panel.add(typeCombo, c);

    }

    @Override
        // Block
    Data process(List<Data> input) {

        // check input

        int nArgReq = (Type.NOT.equals(type) ? 1 : 2);

        // NOT needs one input and the other gates need two; extra inputs are accepted, and NOT
        // uses only the first.
        if (input.size() < nArgReq) {
            throw new IllegalArgumentException(type + " gate requires " + nArgReq
                    + " inputs");
        }

        // get inputs

        Set<Signal> signals = new HashSet<>();

        // collect signals

        for (Data data : input) {

            // Only inputs that carry a signal are collected; the set merges equal signals before
            // the common time base is built.
            if (data.containsSignal()) { signals.add(data.SIGNAL); }

        }

        // The all-scalar path gives a scalar result. For example, AND with 0.7 and 0.2 maps to
        // true and false, so the output is 0.
        if (signals.isEmpty()) {

            // no signals, regard as scalars

            boolean[] logic = new boolean[input.size()];

            for (int i = 0; i < logic.length; i++) {

                if (!(input.get(i).containsScalar())) {
                    throw new IllegalStateException(
                            "Inconsistent state: no signal and no scalar.");
                }

                // The comparison is strict, so exactly 0.5 counts as false.
                logic[i] = (input.get(i).SCALAR > 0.5);

            }

            return new Data(type.equate(logic) ? 1d : 0d);

        } // else pick the signal

        // get signal times

        long[] t = Signal.getCommonTime(signals);

        // Each input gets one row with one column per common sample time.
        boolean[][] logicals = new boolean[input.size()][t.length];

        for (int i = 0; i < input.size(); i++) {

            Data data = input.get(i);

            // A Data holding both a scalar and a signal is treated as a constant here, although
            // its signal still helped form the time base.
            if (data.containsScalar()) {

                // add scalar equivalent (!?)

                boolean logical = (data.SCALAR > 0.5);

                for (int j = 0; j < t.length; j++) {

                    logicals[i][j] = logical;

                }

            } else if (data.containsSignal()) {

                // include signal

                for (int j = 0; j < t.length; j++) {

                    // Each signal is read at every common time, so inputs with different sampling
                    // line up column by column.
                    logicals[i][j] = data.SIGNAL.getValue(t[j]) > 0.5;

                }

            } else { // inconsistent state

                throw new IllegalStateException(
                        "Inconsistent state: no signal and no scalar.");

            }

        }

        // compute

        boolean[] out = type.equate(logicals);

        // equate writes into logicals[0] and returns it, so out has exactly t.length entries.
        double[] values = new double[out.length];

        for (int i = 0; i < t.length; i++) {

            values[i] = (out[i] ? 1d : 0d);

        }

        // set signal

        Signal signal = new Signal(t, values, Signal.Quantity.OTHER,
                Signal.Unit.none, getToolTipText());

        signal.setSampleHold(true);

        return new Data(signal);

    }

    @Override
        // Externalizable
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {

        super.readExternal(in);

        // The ordinal byte written by writeExternal is read back after the parent's fields, in the
        // same order. Reordering or inserting Type constants changes which type an existing stream
        // restores.
        type = Type.values()[in.readByte()];

    }

    /**
     * Step through the model.
     * @param   step    model step index
     * @param   input   model signal input values; one array per port
     * @return  subsystem values; <code>null</code> if step cannot be computed
     */
    @Override
        // Block
    double[] step(int step, double[]... input) {

        // check input

        if (Type.NOT.equals(type) ? input.length < 1 : input.length < 2) {
            // This follows the same input-count rule as process, but returns null instead of
            // throwing so the step can be retried.
            return null;
        }

        // update logic

        boolean[] logic = new boolean[input.length];

        for (int i = 0; i < input.length; i++) {

            double[] in = input[i];

            if (in == null) {
                // A null port array means that input has no values yet, so this step cannot be
                // computed.
                return null;
            }

            // Each input array must have at least step + 1 entries.
            logic[i] = (in[step] > 0.5);

        }

        // set output

        output[step] = (type.equate(logic) ? 1d : 0d);

        // Only index step is filled, and the same output array is returned each call, so results
        // from earlier steps remain in it.
        return output;

    }

    @Override
        // Block
    boolean removeSuperfluousPorts() {

        LOGGER.fine("Removing " + this + " superfluous ports.");

        // find the first of the trailing available ports (never the first port)

        int nPorts = 0;

        // The loop walks back from the last port while ports are free, stopping before index 0.
        // nPorts ends at the index of the earliest trailing free port, which is also the number of
        // ports to keep. For example, with 4 ports where indices 2 and 3 are free, nPorts becomes
        // 3 and then 2, and index 1 stops the loop, so updatePorts(2) runs.
        for (int i = PORTS.size() - 1; i > 0 && PORTS.get(i).isAvailable(); i--) {

            nPorts = i;

        }

        // The result is false when the last port is occupied or only one port exists.
        boolean out = nPorts > 0;

        if (out) {

            updatePorts(nPorts); // remove the trailing available ports

        }

        return out;

    }

    /**
     * Update the input port count. Ensures that the number of input ports is sensible and updates the {@code
     * PORTS} model.
     * @param   numberOfPorts   new number of logic input ports
     * @see #PORTS
     */
    final void updatePorts(int numberOfPorts) {

        LOGGER.fine("Updating " + this + " number of ports: " + numberOfPorts);

        // ensure inputs range from 1 to 99

        numberOfPorts = Math.min(Math.max(1, numberOfPorts), Type.NOT
                .equals(type) ? 1 : 99);

        // collect ports to delete and delete them

        Set<Port> removals = new HashSet<>();

        // After the clamp, updatePorts(0) gives 1 port and updatePorts(150) gives 99, while NOT
        // always gets 1. Connections on dropped ports are removed from a placed diagram first. The
        // ports are gathered into a set and removed afterwards, so no index shifts during the
        // loop.
        for (int i = numberOfPorts; i < PORTS.size(); i++) {

            Port port = PORTS.get(i);
            Connection conn = port.getConnection();

            if ((blockDiagram != null) && (conn != null)) {

                blockDiagram.removeConnection(conn);

            }

            removals.add(port);

        }

        for (Port removal : removals) {

            PORTS.remove(removal);

        }

        // add necessary ports and set locations

        int dy = getIconHeight() / numberOfPorts;
        // The ports are spread evenly down the left edge at x = 0. Taking a height of 30 with 3
        // ports, dy is 10 and the ports sit at y = 5, 15 and 25; integer division truncates.
        int y0 = dy / 2;

        for (int i = 0; i < numberOfPorts; i++) {

            Point location = new Point(0, y0 + dy * i);

            if (i < PORTS.size()) {

                PORTS.get(i).setLocation(location);

            } else {

                // New IDs are i + 1, so each ID matches its 1-based position, which the parsing in
                // addConnection relies on.
                PORTS.add(new Port(Integer.toString(i + 1), location));

            }

        }

    }

    @Override
        // Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {

        super.writeExternal(out);

        // The ordinal fits in a byte, and readExternal uses it to index values().
        out.writeByte(type.ordinal());

    }

    /**
     * Supported logic types. Includes logic unary and binary operators.
     */
    enum Type {

        /**
         * The constant order sets the ordinals used by externalization and the order of the edit
         * combo.
         */
        AND, OR, NOT, NAND, NOR, XOR, XNOR ;

        /*
         * Logic type shape definitions.
         */

        static void createShape(Path2D shape, Type type) {

            // D matches the block's default square side, and d, one fifth of D, sets the size of
            // each negation bubble and each curve bulge.
            double D = 3 * DEFAULT_FONT_SIZE;
            double d = D / 5d;

            switch (type) {

                case AND:

                    shape.moveTo(0d, D);
                    // AND has a flat back edge and a half circle in front, running from the bottom
                    // (-90 degrees) over 180 degrees to the top.
                    shape.append(new Arc2D.Double(0d, 0d, D, D, -90d, 180d, Arc2D.OPEN), true);
                    shape.lineTo(0d, 0d);
                    break;

                case OR:

                    shape.moveTo(0d, D);
                    shape.lineTo(D / 2d, D);
                    // The OR front is made of two quadratic curves meeting at the tip (D + 2d,
                    // D/2), and its back is a concave curve bulging 2d inward.
                    shape.quadTo(D, D, D + 2d * d, D / 2d);
                    shape.quadTo(D, 0d, D / 2d, 0d);
                    shape.lineTo(0d, 0d);
                    shape.quadTo(2d * d, D / 2d, 0d, D);
                    break;

                case NOT:

                    shape.moveTo(0d, D);
                    // The NOT outline is a triangle: a full circle of diameter d starting at its
                    // leftmost point (D, D/2) forms the bubble at the tip.
                    shape.append(new Arc2D.Double(D, (D - d) / 2d, d, d, 180d, 360d,
                            Arc2D.OPEN), true);
                    shape.lineTo(0d, 0d);
                    break;

                case NAND:

                    shape.moveTo(0d, D);
                    // The NAND outline splits AND's half circle into two quarter arcs and places
                    // the bubble between them at the front.
                    shape.append(new Arc2D.Double(0d, 0d, D, D, -90d, 90d, Arc2D.OPEN), true);
                    shape.append(new Arc2D.Double(D, (D - d) / 2d, d, d, 180d, 360d,
                            Arc2D.OPEN), true);
                    shape.append(new Arc2D.Double(0d, 0d, D, D, 0d, 90d, Arc2D.OPEN), true);
                    shape.lineTo(0d, 0d);
                    break;

                case NOR:

                    shape.moveTo(0d, D);
                    shape.lineTo(D / 2d, D);
                    shape.quadTo(D, D, D + 2d * d, D / 2d);
                    shape.append(new Arc2D.Double(D + 2d * d, (D - d) / 2d, d, d, 180d,
                            360d, Arc2D.OPEN), true);
                    shape.quadTo(D, 0d, D / 2d, 0d);
                    shape.lineTo(0d, 0d);
                    shape.quadTo(2d * d, D / 2d, 0d, D);
                    break;

                case XOR:

                    // The extra back curve is a separate open subpath, and the body is shifted
                    // right by d; closePath at the end closes only the body.
                    shape.moveTo(0, D);
                    shape.quadTo(2d * d, D / 2d, 0d, 0d);
                    shape.moveTo(d, D);
                    shape.lineTo(d + D / 2d, D);
                    shape.quadTo(d + D, D, D + 3d * d, D / 2d);
                    shape.quadTo(d + D, 0d, d + D / 2d, 0d);
                    shape.lineTo(d, 0d);
                    shape.quadTo(3d * d, D / 2d, d, D);
                    break;

                case XNOR:

                    shape.moveTo(0d, D);
                    shape.quadTo(2d * d, D / 2d, 0d, 0d);
                    shape.moveTo(d, D);
                    shape.lineTo(d + D / 2d, D);
                    shape.quadTo(d + D, D, D + 3d * d, D / 2d);
                    shape.append(new Arc2D.Double(D + 3d * d, (D - d) / 2d, d, d, 180d,
                            360d, Arc2D.OPEN), true);
                    shape.quadTo(d + D, 0d, d + D / 2d, 0d);
                    shape.lineTo(d, 0d);
                    shape.quadTo(3d * d, D / 2d, d, D);
                    break;

                default:
                    throw new AssertionError("Unsupported logic block type: " + type);

            }

            shape.closePath();

        }

        /**
         * Each constant owns one path that the static block fills once, after all constants exist.
         * Every block of that type shares it, and paintIcon only draws transformed copies.
         */
        final Path2D SHAPE = new Path2D.Double();

        static {

            for (Type type : values()) {

                createShape(type.SHAPE, type);

            }

        }

        /**
         * Equate a number of input (logic) values to the output logic value. Unary operators (e.g. NOT) use the first
         * logic parameter only.
         * @param   values  input values
         * @return  logic output
         */
        boolean equate(boolean... values) {

            // Each value is wrapped as a single-sample column so that the array form does the
            // work.
            boolean[][] logic = new boolean[values.length][1];

            for (int i = 0; i < values.length; i++) {

                logic[i][0] = values[i];

            }

            return equate(logic)[0];

        }

        /**
         * Equate a number of input (logic) values to the output logic value. Unary operators (e.g. NOT) use the first
         * logic parameter only.
         * @param   values  input values
         * @return  logic output
         */
        boolean[] equate(boolean[]... values) {

            // The result is written in place into the first input array, which is modified and
            // returned. NOT skips combining, so only values[0] counts.
            boolean[] out = values[0];

            // combine inputs

            switch (this) {

                case AND:
                case NAND:

                    for (int i = 1; i < values.length; i++) {

                        for (int j = 0; j < out.length; j++) {

                            out[j] &= values[i][j];

                        }

                    }

                    break;

                case OR:
                case NOR:

                    for (int i = 1; i < values.length; i++) {

                        for (int j = 0; j < out.length; j++) {

                            out[j] |= values[i][j];

                        }

                    }

                    break;

                case XOR:
                case XNOR:

                    int sum;

                    for (int j = 0; j < out.length; j++) {

                        sum = 0;

                        for (boolean[] value : values) {

                            sum += (value[j] ? 1 : 0);

                        }

                        // The result is true when an odd number of inputs are true. For example,
                        // three true inputs sum to 3, so XOR gives true and XNOR gives false.
                        out[j] = sum % 2 > 0;

                    }

                    break;

                default:
                    break;

            }

            // negate

            switch (this) {

                case NOT:
                case NAND:
                case NOR:
                case XNOR:

                    for (int j = 0; j < out.length; j++) {

                        out[j] = !out[j];

                    }

                    break;

                default:
                    break; // do nothing
            }

            return out;

        }

        /**
         * Equate a number of input (numerical) values to the output logic value. Unary operators (e.g. NOT) use the
         * first logic parameter only.
         * @param   values  input values
         * @return  logic output
         */
        boolean[] equate(double[]... values) {

            boolean[][] logic = new boolean[values.length][];

            for (int i = 0; i < values.length; i++) {

                logic[i] = new boolean[values[i].length];

                for (int j = 0; j < values[i].length; j++) {

                    // Fresh boolean arrays are built here, so the in-place write in the boolean
                    // form never touches the caller's doubles.
                    logic[i][j] = values[i][j] > 0.5; // threshold at 0.5

                }

            }

            return equate(logic);

        }

        /**
         * Get the block label.
         * @return  block label
         */
        String getLabel() {

            switch (this) {

                case AND:
                case NAND:
                    // Each negated variant shares its base gate's label; the bubble in its shape
                    // tells them apart.
                    return "&"; // ampersand

                case OR:
                case NOR:
                    return "\u2265" + "1"; // greater-than-or-equal + 1

                case NOT:
                    return "1";

                case XOR:
                case XNOR:
                    return "=1";

                default:
                    throw new AssertionError("Unsupported logic block type: " + this);

            }

        }

        /**
         * Get the label offset relative to the icon origin such that it fits within the block shape.
         * @return  label offset
         */
        double getOffset() {

            // Offsets are in pixels from the shape's left edge. XOR and XNOR use the largest
            // offset because their body is pushed right by the extra back curve.
            switch (this) {

                case NOT:
                    return 2d;

                case XOR:
                case XNOR:
                    return 14d;

                default:
                    return 8d;

            }

        }

    }

}

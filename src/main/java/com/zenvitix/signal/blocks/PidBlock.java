/*
 * Models a PID controller whose form and four gains are kept as strings, each holding a number or
 * a diagram parameter name. getParallelGains turns those strings into parallel-form gains each
 * time they are needed. process produces output for whole signals by passing setpoint, measured
 * value and an optional tracking signal to DSP.controlPID. step produces output one sample at a
 * time and relies on init having sized the integral array. The form and gain strings are saved to
 * XML attributes and to an object stream, and readExternal must read the stream in the order
 * writeExternal writes it. An inner listener copies the edit panel's field texts back into the
 * block as the user edits them.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.DSP;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PID controller block.
 */
class PidBlock extends Block {

    static final long serialVersionUID = 2212L;

    /**
     * Array with port labels.
     */
    static final String[] PORT_LABELS = {"SP", "MV", "TR"};

    /**
     * Internal form of controller.
     */
    private Form form;

    /**
     * Latest proportional, integral, derivative and tracking gain.
     */
    private String Kp, Ki, Kd, Kt;

    /**
     * Standard form values, kept for serialization.
     */
    private double K, Ti, Td, Tt, valueB, valueC;

    /**
     * Array with latest integral values.
     */
    private double[] integral;

    /**
     * Default constructor.
     */
    public PidBlock() {
        // Defaults to standard form with unit proportional gain, unit integral time and unit
        // derivative time.
        this(Form.STANDARD, "1", "1", "1", "");
    }

    /**
     * Parameter constructor.
     *
     * @param form              controller form
     * @param proportionalGain  numerical value or name of parameter
     * @param integralGain      numerical value or name of parameter
     * @param derivativeGain    numerical value or name of parameter
     * @param trackingGain      numerical value or name of parameter
     */
    PidBlock(Form form, String proportionalGain, String integralGain,
            String derivativeGain, String trackingGain) {
        // paintIcon's fixed offsets 60, 20 and 40 fit this 80 by 60 size.
        super(new Rectangle(new Dimension(80, 60)));
        set(form, proportionalGain, integralGain, derivativeGain, trackingGain);

        // create connection points ordered as specified in PORT_LABELS.
        PORTS.add(new Port(PORT_LABELS[0], new Point(0, 10))); // SP
        // Ports are 20 pixels apart and are added in PORT_LABELS order.
        PORTS.add(new Port(PORT_LABELS[1], new Point(0, 30))); // MV
        PORTS.add(new Port(PORT_LABELS[2], new Point(0, 50))); // TR
    }

    /**
     * XML Element constructor.
     *
     * @param element the XML element
     */
    PidBlock(Element element) {
        // Form.getInstance falls back to STANDARD, so an element without a recognised form
        // attribute still loads; the gain attributes are kept as raw strings and are not parsed
        // here.
        this(Form.getInstance(element), 
                element.getAttributeNS(null, "proportional-gain"),
                element.getAttributeNS(null, "integral-gain"), 
                element.getAttributeNS(null, "derivative-gain"),
                element.getAttributeNS(null, "tracking-gain"));
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        setLocation(element);
    }

    @Override
    Block copy(int newID) {
        // Only the form and gain strings are copied; the integral history is not.
        PidBlock out = new PidBlock(this.form, this.Kp, this.Ki, this.Kd, 
                this.Kt);
        out.ID = newID;
        return out;
    }

    @Override
    void firePortEvent(Port port) {
    }

    @Override
    String getElementName() {
        return "pid-block";
    }

    /**
     * Get icon label.
     *
     * @return label
     */
    private String getLabel() {

        String out = "";
        // A gain counts only if it is strictly below or above zero, which leaves out zero and NaN,
        // the value a parameter name yields; for Kp=2, Ki=0 and Kd=0.5 the label is "PD".
        double[] K = {Num.parseDouble(this.Kp), Num.parseDouble(this.Ki), 
                Num.parseDouble(this.Kd)};
        if (K[0] < 0 || K[0] > 0) out += "P";
        if (K[1] < 0 || K[1] > 0) out +="I";
        if (K[2] < 0 || K[2] > 0) out += "D";

        // If no gain is a nonzero number, for instance when all three are parameter names, the
        // label falls back to "PID".
        return out.isEmpty() ? "PID" : out;
    }

    /**
     * Get parallel gains.
     *
     * @return array with parallel proportional,integral,derivative,tracking
     *  gains.
     */
    private double[] getParallelGains() {

        // The tracking gain is resolved along with the others because both step and process use
        // K[3].
        String[] K = {this.Kp, this.Ki, this.Kd, this.Kt};
        double[] out = new double[K.length];
        for (int i = 0; i < K.length; ++i) {
            out[i] = Num.parseDouble(K[i]);
            // Text that does not parse as a number is looked up as a diagram parameter; if there
            // is no such parameter, the value stays NaN.
            if (Double.isNaN(out[i]) && this.blockDiagram.hasParameter(K[i])) {
                out[i] = this.blockDiagram.getParameter(K[i]).getValue();
            }
        }

        switch (this.form) {
            // In standard form the integral, derivative and tracking strings hold times. For Kp=2,
            // Ti=4, Td=3 and Tt=5 the result is {2, 0.5, 6, 0.2}. A zero Ti gives a non-finite
            // integral gain, which step then skips.
            case STANDARD:
                // Ki = Kp/Ti
                out[1] = out[0] / out[1];
                // Kd = Kp*Td
                out[2] *= out[0];
                // Kt = 1/Tt
                out[3] = 1 / out[3];
                break;
            // In parallel form the parsed values are already gains and are used as they are.
            case PARALLEL:
                break;
            default:
                throw new AssertionError("Unsupported form: " + this.form);
        }
        return out;
    }

    String[] getPortLabels() {
        return PORT_LABELS;
    }

    @Override
    public String getToolTipText() {

        switch (status) {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
        }

        // Outside a diagram the tooltip is generic; inside one it names the nonzero terms, for
        // example "PI Controller".
        return blockDiagram == null ? "PID Controller" : 
                getLabel() + " Controller";
    }

    @Override
    void init(double[] time) {
        super.init(time);
        // Allocates one integral value per time sample, matching the indices step uses; step
        // depends on this array, so init must run first.
        this.integral = new double[time.length];
    }

    @Override
    Element makeElement(Document document) {

        Element out =document.createElementNS("http://www.signal-blocks.example/ns/2009/BlockLib",
                getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);

        // The enum name is written so that Form.getInstance can match it by name when loading.
        out.setAttributeNS(null, "form", this.form.name());
        out.setAttributeNS(null, "proportional-gain", this.Kp);
        out.setAttributeNS(null, "integral-gain", this.Ki);
        out.setAttributeNS(null, "derivative-gain", this.Kd);
        out.setAttributeNS(null, "tracking-gain", this.Kt);

        out.appendChild(makeBoundsElement(document));
        return out;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {

        Graphics2D g2 = (Graphics2D) g.create();
        Rectangle bounds = getBounds();

        Path2D shape = new Path2D.Double();
        //        b -------
        //       /         \
        // e -> a------     c
        //       \         /
        //        d -------
        shape.moveTo(x, y);
        // The outline runs along the top to x+60, slants to the right edge between heights 20 and
        // 40, and comes back along the bottom; at the default 80 by 60 size this gives a box with
        // a 20-pixel point on the right.
        shape.lineTo(x + 60, y);
        shape.lineTo(x + bounds.width, y + 20);
        shape.lineTo(x + bounds.width, y + 40);
        shape.lineTo(x + 60, y + bounds.height);
        shape.lineTo(x, y + bounds.height);
        shape.closePath();
        double[] dy = {bounds.height / 5, bounds.height / 2, 
                bounds.height * 4 / 5};

        paintBackground(shape, component, g2);

        // draw label
        FontRenderContext context = g2.getFontRenderContext();
        // The main label uses twice the default font size and is laid out before drawing so that
        // its visible width can be used to right-align it.
        TextLayout textLayout = new TextLayout(getLabel(), 
                new Font(Font.DIALOG, Font.PLAIN, DEFAULT_FONT_SIZE * 2), 
                context);

        // draw text layout.
        g2.setRenderingHints(Skin.RENDERING_HINTS);
        // margin keeps the main label away from the right edge; d moves each port label right and
        // down from its row position.
        float margin = font.getSize2D() / 2;
        float d = font.getSize2D() / 2.5f;
        g2.setFont(font);
        // Port labels are placed at one fifth, one half and four fifths of the height, plus d; for
        // a 60-pixel block that is 12, 30 and 48.
        g2.drawString(PORT_LABELS[0], x + d, y + d + bounds.height / 5);
        g2.drawString(PORT_LABELS[1], x + d, y + d + bounds.height / 2);
        g2.drawString(PORT_LABELS[2], x + d, y + d + bounds.height * 4 / 5);
        // The main label is right-aligned one margin in from the block's right edge and lowered by
        // part of its ascent so that it sits near the vertical centre.
        textLayout.draw(g2, getMaxX() - textLayout.getVisibleAdvance() - margin,
                getCenterY() + textLayout.getAscent() / 2.5f);

        // release resources
        g2.dispose();
    }

    @Override
    void populateEditPanel(JPanel panel) {

        boolean parallelForm = Form.PARALLEL.equals(this.form);

        // These starting texts use the parallel-form wording; fireEdit rewrites them for the
        // selected form.
        JLabel iLabel = new JLabel("integral gain");
        JLabel dLabel = new JLabel("derivative gain");
        JLabel tLabel = new JLabel("tracking gain");
        JTextField pField = new JTextField(this.Kp, 8);
        JTextField iField = new JTextField(this.Ki, 8);
        JTextField dField = new JTextField(this.Kd, 8);
        JTextField tField = new JTextField( this.Kt, 8);
        JComboBox<Form> formCombo = new JComboBox<>(
                Form.values());

        EditListener editListener = new EditListener(formCombo, pField, iLabel, 
                iField, dLabel, dField, tLabel, tField);
        formCombo.addActionListener(editListener);
        // The form is selected after the listener is registered, so the combo box's action event
        // runs fireEdit, which sets the label texts to match the current form.
        formCombo.setSelectedItem(this.form);
        pField.addKeyListener(editListener);
        pField.addFocusListener(editListener);
        iField.addKeyListener(editListener);
        iField.addFocusListener(editListener);
        dField.addKeyListener(editListener);
        dField.addFocusListener(editListener);
        tField.addKeyListener(editListener);
        tField.addFocusListener(editListener);

        panel.setBorder(Skin.getBorder("PID Controller"));
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Each row puts a label in column 0 and its editor in column 1; gridx is reset and gridy
        // advanced for every row.
        c.insets = new Insets(0, 10, 0, 10);

        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("form"), c);
        c.gridx++;
        panel.add(formCombo, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("proportional gain"), c);
        c.gridx++;
        panel.add(pField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(iLabel, c);
        c.gridx++;
        panel.add(iField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(dLabel, c);
        c.gridx++;
        panel.add(dField, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(tLabel, c);
        c.gridx++;
        panel.add(tField, c);
    }

    @Override
    Data process(List<Data> list) {

        // The map is keyed by port label, so each input is found by the port it arrived on.
        Map<String, Data> map = getInputMap(list);
        // SP:  Setpoint
        Data SP = map.get(PORT_LABELS[0]);
        // MV:  Measured Value
        Data MV = map.get(PORT_LABELS[1]);
        // TR:  Tracking Signal
        Data TR = map.get(PORT_LABELS[2]);

        Signal tr = null;
        // The number of inputs sets the mode: one throws, two run without tracking, three need a
        // TR signal, and any other count produces no output.
        switch (list.size()) {
            case 1:
                throw new IllegalArgumentException(
                        "Connect at least two input ports");
            case 2:
                // No tracking, simple operation
                break;
            case 3:
                // Tracking signal in use
                if (TR == null) return null;
                tr = TR.SIGNAL;
                if (tr == null) {
                    throw new IllegalArgumentException("TR should be "
                            + "a signal, not a constant");
                }
                break;
            default:
                return null;
        }

        // Both setpoint and measured value must be present, and MV must be a signal because a
        // constant setpoint is built from MV's samples.
        if (SP == null || MV == null) return null;
        Signal sp = SP.SIGNAL;
        Signal mv = MV.SIGNAL;
        if (mv == null) {
            throw new IllegalArgumentException("MV should be "
                    + "a signal, not a constant");
        }
        if (sp == null) {
            // Process SP constant into a signal
            sp = mv.math(Signal.Operator.MULTIPLY, 0.0);
            sp = sp.math(Signal.Operator.ADD, SP.SCALAR);
        }

        // Gains are resolved on every call, so the current value of a named diagram parameter is
        // the one used.
        double[] K = getParallelGains();
        return new Data(DSP.controlPID(sp, mv, K[0], K[1], K[2], tr, K[3]));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        // Fields are read in the order writeExternal writes them; the form is recovered from its
        // ordinal, so reordering the Form constants would change how stored streams decode.
        this.Kp = in.readUTF();
        this.Ki = in.readUTF();
        this.Kd = in.readUTF();
        this.Kt = in.readUTF();
        this.K = in.readDouble();
        this.Ti = in.readDouble();
        this.Td = in.readDouble();
        this.Tt = in.readDouble();
        this.valueB = in.readDouble();
        this.valueC = in.readDouble();
        this.form = Form.values()[in.readByte()];
    }

    /**
     * Set PID attributes.
     *
     * @param form              controller form
     * @param proportionalGain  numerical value or name of parameter
     * @param integralGain      numerical value or name of parameter
     * @param derivativeGain    numerical value or name of parameter
     * @param trackingGain      numerical value or name of parameter
     */
    final void set(Form form, String proportionalGain, String integralGain, 
            String derivativeGain, String trackingGain) {

        // The strings are stored as given and are only interpreted when getParallelGains resolves
        // them.
        this.form = form;
        this.Kp = proportionalGain;
        this.Ki = integralGain;
        this.Kd = derivativeGain;
        this.Kt = trackingGain;
    }

    @Override
    double[] step(int n, double[]... y) {

        // define error
        for (double[] y2 : y) if (y2 == null) return null;
        // The error is the first input array minus the second at sample n; for example, 10 and 7
        // give 3.
        double err = (y[0][n] - y[1][n]);

        // apply gains
        double[] K = getParallelGains();
        // The proportional term is computed at every sample; the integral and derivative terms
        // need the previous sample, so sample 0 gets the proportional term only.
        output[n] = K[0] * err;

        if (n > 0) {
            // dt is taken from consecutive entries of the time array, so uneven sample spacing is
            // used as it stands.
            double dt = time[n] - time[n - 1];
            double prevErr = y[0][n - 1] - y[1][n - 1];

            // The integral is carried forward even when the integral term is skipped, so every
            // later sample still has a defined previous value.
            integral[n] = integral[n - 1];

            // A zero, infinite or NaN integral gain turns off the integral term; this also covers
            // a zero integral time in standard form.
            if ((K[1] != 0) && Double.isFinite(K[1])) {
                // update integral
                switch (y.length) {
                    // With a tracking input, the integral first moves toward the tracking value by
                    // Kt times the gap to the previous output times dt, and then falls through to
                    // add the ordinary integral term as well.
                    case 3:
                        // anti wind-up using tracking signal
                        integral[n] += K[3] * (y[2][n] - output[n - 1]) * dt;
                    case 2:
                        // Uses the trapezoidal rule: for Ki=2, err=1, prevErr=0.5 and dt=0.1, the
                        // integral grows by 2*1.5/2*0.1 = 0.15.
                        integral[n] += K[1] * (err + prevErr) / 2 * dt;
                        break;
                }
                // add to output
                output[n] += integral[n];
            }

            // Uses a backward difference: for Kd=1, err=1, prevErr=0.5 and dt=0.1, the term adds 5
            // to the output.
            if ((K[2] != 0) && Double.isFinite(K[2])) {
                // add derivative part to output
                output[n] += K[2] * (err - prevErr) / dt;
            }
        }

        return output;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // writeUTF does not accept a null string, so all four gain strings must be set before the
        // block is serialized.
        out.writeUTF(this.Kp);
        out.writeUTF(this.Ki);
        out.writeUTF(this.Kd);
        out.writeUTF(this.Kt);
        out.writeDouble(this.K);
        out.writeDouble(this.Ti);
        out.writeDouble(this.Td);
        out.writeDouble(this.Tt);
        out.writeDouble(this.valueB);
        out.writeDouble(this.valueC);
        // The form is stored as its enum ordinal, which matches the index lookup in readExternal.
        out.writeByte(this.form.ordinal());
    }

    /**
     * Controller forms.
     */
    enum Form {

        /**
         * Non-interacting PID controller.
         */
        STANDARD,
        /**
         * Parallel PID controller.
         */
        PARALLEL;

        /**
         * Get the form from an XML element, STANDARD if absent or unknown.
         *
         * @param element the XML element
         */
        static Form getInstance(Element element) {

            // If the form attribute is absent or unknown, the method falls through to STANDARD.
            if (element.hasAttributeNS(null, "form")) {
                String form = element.getAttributeNS(null, "form");
                switch (form) {
                    // The name IDEAL is accepted as another name for PARALLEL.
                    case "IDEAL":
                        form = PARALLEL.name();
                        break;
                }
                for (Form candidate : values()) {
                    if (candidate.name().equals(form)) {
                        return candidate;
                    }
                }
            }

            return STANDARD;
        }

        @Override
        public String toString() {
            // These lower-case names are what the form combo box displays.
            return name().toLowerCase();
        }
    }

    /**
     * Object containing listeners.
     */
    private class EditListener extends FocusAdapter 
            implements ActionListener, KeyListener {

        /**
         * These are the widgets of one edit panel built by populateEditPanel, which this listener
         * reads from and relabels.
         */
        final JComboBox<Form> FORM_COMBO;
        final JLabel I_LABEL;
        final JLabel D_LABEL;
        final JLabel T_LABEL;
        final JTextField P_FIELD;
        final JTextField I_FIELD;
        final JTextField D_FIELD;
        final JTextField T_FIELD;

        /**
         * Default constructor.
         *
         * @param formCombo comboBox form
         * @param pField    numerical value or name of parameter
         * @param iLabel    label
         * @param iField    numerical value or name of parameter
         * @param dLabel    label
         * @param dField    numerical value or name of parameter
         * @param tLabel    label
         * @param tField    numerical value or name of parameter
         */
        EditListener(JComboBox<Form> formCombo, JTextField pField, JLabel iLabel,
                JTextField iField, JLabel dLabel, JTextField dField, 
                JLabel tLabel, JTextField tField) {
            this.FORM_COMBO = formCombo;
            this.I_LABEL = iLabel;
            this.D_LABEL = dLabel;
            this.T_LABEL = tLabel;
            this.P_FIELD = pField;
            this.I_FIELD = iField;
            this.D_FIELD = dField;
            this.T_FIELD = tField;
        }

        /**
         * Update block attributes and labels.
         */
        private void fireEdit() {

            // The form is read first because the switch below uses the newly selected form to
            // choose the label texts.
            PidBlock.this.form = (Form) this.FORM_COMBO.getSelectedItem();
            PidBlock.this.Kp = this.P_FIELD.getText();

            // Both branches store the three field texts unchanged and differ only in label
            // wording; getParallelGains later decides whether the strings are read as times or as
            // gains.
            switch (PidBlock.this.form) {
            case STANDARD:
                this.I_LABEL.setText("integral time [s]");
                this.D_LABEL.setText("derivative time [s]");
                this.T_LABEL.setText("tracking time [s]");
                PidBlock.this.Ki = this.I_FIELD.getText();
                PidBlock.this.Kd = this.D_FIELD.getText();
                PidBlock.this.Kt = this.T_FIELD.getText();
                break;
            case PARALLEL:
                this.I_LABEL.setText("integral gain");
                this.D_LABEL.setText("derivative gain");
                this.T_LABEL.setText("tracking gain");
                PidBlock.this.Ki = this.I_FIELD.getText();
                PidBlock.this.Kd = this.D_FIELD.getText();
                PidBlock.this.Kt = this.T_FIELD.getText();
                break;
            default:
                throw new IllegalStateException("Unsupported form: " 
                        + PidBlock.this.form);
            }
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Combo selection, focus loss and key release all run the same full update.
            fireEdit();
        }

        @Override
        public void focusLost(FocusEvent event) {
            fireEdit();
        }

        @Override
        public void keyPressed(KeyEvent event) {
        }

        // The typed character is in the field by the time the key is released.
        @Override
        public void keyReleased(KeyEvent event) {
            fireEdit();
        }

        @Override
        public void keyTyped(KeyEvent event) {
        }
    }
}

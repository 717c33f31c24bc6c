/*
 * Implements a diagram block that correlates or convolves the signals on its two input ports
 * through DSP. Three settings decide the work: the function, the normalisation and a Shift that
 * sets the start time of the result. The edit panel's combo boxes write these settings straight
 * into the fields and fire an edit event. The settings are saved as enum names in XML and as enum
 * ordinals in externalised form. The icon is a circle holding the function's symbol, drawn at a
 * baseline offset that depends on the function.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num.Normalisation;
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
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The <code>CorrelationBlock</code> class represents correlation block 
 * diagram blocks.
 * 
 * @see Block
 * @see Skin
 */
class CorrelationBlock extends Block {

    /**
     * The <code>Function</code> enumeration represents the supported 
     * correlation functions.
     *
     * @see #getOffset()
     */
    enum Function {
        
        /**
         * Both the combo box order and the externalised ordinals follow this order of constants.
         */
        CORRELATION, CONVOLUTION;
    
        /**
         * Returns the offset used for each supported correlation function.
         *
         * @return the offset.
         */
        float getOffset() {
            // Vertical distance from the icon centre to the symbol's baseline, which depends on
            // the symbol drawn.
            switch (this) {
            case CORRELATION:
                return 7;
            case CONVOLUTION:
                return 10;
            default:
                throw new AssertionError("Unsupported function: " + this); 
            }
        }

        /**
         * Returns the symbol for each supported correlation function.
         *
         * @return the symbol.
         */
        String getSymbol() {
            // Text drawn in the middle of the icon for each function.
            switch (this) {
            case CORRELATION:
                return "\u2605";
            case CONVOLUTION:
                return "\u22C6";
            default:
                throw new AssertionError("Unsupported function: " + this); 
            }
        }
    
        @Override
        public String toString() {
            // Lower-case text shown in the edit panel's combo boxes.
            return name().toLowerCase().replace('_', ' ');
        }
    }
    
    /**
     * The <code>Shift</code> enumeration represents the shift options of 
     * all the supported correlation functions.
     *
     * @see #getStartTime(com.zenvitix.signal.Signal...) 
     */
    enum Shift {
        
        START, MIDDLE, END;
    
        /**
         * Returns the start time of the specified signal(s) for each shift 
         * option.
         *
         * @param signals the signal.
         * @return the start time.
         */
        long getStartTime(Signal... signals) {
            // Accepts one signal, for autocorrelation, or two, for a cross operation; any other
            // count raises an AssertionError.
            switch (signals.length) {
            case 1: 
            case 2:
                break;
            default:
                throw new AssertionError("Unsupported number of signals: " + 
                        signals.length);
            }
            // m comes from the first signal and n from the last, which are the same signal when
            // only one is given. k is the full output length, m + n - 1.
            int m = signals[0].NUMBER_OF_VALUES;
            int n = signals[signals.length - 1].NUMBER_OF_VALUES;
            int k = m + n - 1;
            long dt = signals[0].getTimeStep();
            long[] lims = signals[0].getTimeLimits();
            switch (this) {
            case START:
                return lims[0];
            case MIDDLE:
                // The integer division truncates toward zero. With m = n = 4, k = 7, so (4 - 7) /
                // 2 = -1 and the result starts one time step before the first signal.
                return lims[0] + (m - k) / 2 * dt;
            case END:
                // Sets the start so that the last of the k samples lands on the first signal's end
                // time; with k = 7 that is six steps before it.
                return lims[1] - (k - 1) * dt;
            default:
                throw new AssertionError("Unsupported shift: " + toString());
            }
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }
    
    static final long serialVersionUID = 2212L;
    /**
     * The three settings below can be replaced by the edit panel listener at any time after
     * construction.
     */
    private Function function;
    private Normalisation normalisation;
    private Shift shift;

    /**
     * Creates a zero-normalised, middle-shifted correlation 
     * <code>CorrelationBlock</code>.
     */
    public CorrelationBlock() {
        this(Function.CORRELATION, Normalisation.ZERO_NORMALISED, Shift.MIDDLE);
    }

    /**
     * Creates a <code>CorrelationBlock</code> with the specified correlation 
     * function, normalisation and time shift.
     *
     * @param function the correlation function.
     * @param normalisation the normalisation.
     * @param shift the time shift.
     */
    CorrelationBlock(Function function, Normalisation normalisation, 
            Shift shift) {
        super(new Rectangle(new Dimension(32 - 2, 32 - 2)));
        this.function = function;
        this.normalisation = normalisation;
        this.shift = shift;
        // Port 1 sits at the middle of the left edge and port 2 at the middle of the bottom edge
        // of the 30 by 30 box.
        PORTS.add(new Block.Port("1", new Point(0, 15)));
        PORTS.add(new Block.Port("2", new Point(15, 30)));
    }

    /**
     * Creates a <code>CorrelationBlock</code> from the specified 
     * <code>Element</code>.
     *
     * @param element the <code>Element</code>.
     */
    CorrelationBlock(Element element) {
        // Attributes are matched by enum constant name, so an absent or unknown name throws
        // IllegalArgumentException from valueOf.
        this(Function.valueOf(element.getAttributeNS(null, "function")), 
                Normalisation.valueOf(element.getAttributeNS(
                        null, "normalisation")), 
                Shift.valueOf(element.getAttributeNS(null, "shift")));
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        setLocation(element);
    }

    /**
     * Returns a copy of this <code>CorrelationBlock</code> with the specified 
     * ID.
     *
     * @param ID the ID of the copy.
     * @return <code>CorrelationBlock</code>
     */
    @Override
    Block copy(int ID) {
        CorrelationBlock out = new CorrelationBlock(function, normalisation, 
                shift);
        out.ID = ID;
        return out;
    }

    @Override
    void firePortEvent(Port port) {
        // no ports to be fired
    }

    @Override
    String getElementName() {
        return "correlation-block";
    }

    @Override
    public String getToolTipText() {
        switch (status) {
        case FAILURE:
        case WARNING:
            return super.getToolTipText();
	}
        if (blockDiagram == null) {
            return "Correlation";
        }

        // The normalisation's text is prefixed to the correlation kind, and the kind is picked
        // from the number of ports.
        String out = normalisation.toString();

        switch (function) {
        case CORRELATION:
            switch (PORTS.size()) {
            case 0:
                out += " correlation";
                break;
            case 1:
                out += " autocorrelation";
                break;
            default:
                out += " cross-correlation";
            }
            // Trims the joined text and capitalises its first character; convolution ignores the
            // normalisation.
            out = out.trim();
            out = out.substring(0, 1).toUpperCase() + out.substring(1);
            break;
        case CONVOLUTION:
            out = "Convolution";
            break;
        default:
            throw new AssertionError("Unsupported function: " + function);
        }

        return out;
    }

    @Override
    Element makeElement(Document document) {
        Element out = document.createElementNS(
                "http://www.engineering.example/ns/2009/HumEngLib", 
                getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);
        // Enum names are stored rather than ordinals, so the XML does not depend on constant
        // order.
        out.setAttributeNS(null, "function", function.name());
        out.setAttributeNS(null, "normalisation", normalisation.name());
        out.setAttributeNS(null, "shift", shift.name());
        out.appendChild(makeBoundsElement(document));
        return out;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {
        Shape shape = new Ellipse2D.Double(x, y, getIconWidth(), 
                getIconHeight());

        Graphics2D g2D = (Graphics2D) g.create();
        paintBackground(shape, component, g2D);

        FontRenderContext context = g2D.getFontRenderContext();
        TextLayout textLayout = new TextLayout(function.getSymbol(), 
                new Font("Serif", Font.BOLD, 20), context);
        getBounds();
        // The symbol is centred horizontally on the block and drawn with its baseline below the
        // centre by the function's offset.
        textLayout.draw(g2D, getCenterX() - textLayout.getVisibleAdvance() / 
                2, getCenterY() + function.getOffset());
        g2D.dispose();
    }

    @Override
    void populateEditPanel(JPanel panel) {
        JComboBox<Function> functionCombo = new JComboBox<>(Function.values());
        JComboBox<Normalisation> normalisationCombo = new JComboBox<>(
                Normalisation.values());
        JComboBox<Shift> shiftCombo = new JComboBox<>(Shift.values());
        functionCombo.setSelectedItem(function);
        normalisationCombo.setSelectedItem(normalisation);
        shiftCombo.setSelectedItem(shift);
        // One shared listener reads all three combo boxes on every change, so the fields always
        // match the panel as a whole.
        ActionListener listener = event -> {
            function = (Function) functionCombo.getSelectedItem();
            normalisation = (Normalisation) normalisationCombo.
                    getSelectedItem();
            shift = (Shift) shiftCombo.getSelectedItem();
            fireEdit();
        };
        functionCombo.addActionListener(listener);
        normalisationCombo.addActionListener(listener);
        shiftCombo.addActionListener(listener);
        panel.setBorder(Skin.getBorder("Correlation"));
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        
        // Each row holds a label in column 0 and its combo box in column 1.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 10, 0, 10);
        
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("function"), c);
        c.gridx++;
        panel.add(functionCombo, c);
        
        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("normalisation"), c);
        c.gridx++;
        panel.add(normalisationCombo, c);

        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("time shift"), c);
        c.gridx++;
        panel.add(shiftCombo, c);
    }

    @Override
    Data process(List<Data> input) {
        List<Signal> signals = new ArrayList<>();
        // Inputs without a signal are skipped. The rest keep their input order, which decides the
        // first and second operand and whose time limits set the start time.
        for (Data data : input) {
            if (data.containsSignal()) {
                signals.add(data.SIGNAL);
            }
        }
        switch (function) {
        case CORRELATION:
            switch (signals.size()) {
            // One signal gives autocorrelation and two give cross-correlation. Any other count
            // yields null, and so does convolution with anything other than two signals.
            case 1:
                Signal signal = signals.get(0);
                return new Data(DSP.crossCorrelate(normalisation,
                        shift.getStartTime(signal), signal));
            case 2:
                Signal signal1 = signals.get(0);
                Signal signal2 = signals.get(1);
                return new Data(DSP.crossCorrelate(normalisation,
                        shift.getStartTime(signal1, signal2), signal1, 
                        signal2));
            default:
                return null; // Unsupported number of signals
            }
        case CONVOLUTION:
            switch (signals.size()) {
            case 2:
                Signal signal1 = signals.get(0);
                Signal signal2 = signals.get(1);
                return new Data(DSP.convolve(normalisation, shift.getStartTime(
                        signal1, signal2), signal1, signal2));
            default:
                return null; // Unsupported number of signals
            }
        default:
            throw new AssertionError("Unsupported function: " + function);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, 
            ClassNotFoundException {
        super.readExternal(in);
        // Each setting is read as a single byte holding its ordinal, in the order writeExternal
        // writes them. Reordering the constants would change what stored data decodes to.
        function = Function.values()[in.readByte()];
        normalisation = Normalisation.values()[in.readByte()];
        shift = Shift.values()[in.readByte()];
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Ordinals are written as bytes after the superclass state.
        out.writeByte(function.ordinal());
        out.writeByte(normalisation.ordinal());
        out.writeByte(shift.ordinal());
    }
}

/*
 * A diagram block that applies one Signal.Operator to its inputs, either to whole Block.Data
 * values in process or to one array sample at a time in step. The operator field drives everything
 * else. updatePorts caps the input ports at the operator's operand count and places them around
 * the round icon. addConnection, getAvailablePorts, removeSuperfluousPorts and setOperator all go
 * through updatePorts to grow, shrink or re-lay out the ports. The operator is saved by name in
 * the XML element and by ordinal in the Externalizable stream, so renaming or reordering enum
 * constants changes what stored blocks load as.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.DSP;
import com.zenvitix.signal.Signal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Block that performs mathematical calculations on the input signal, such as
 * derivative, round, acos, ... and multiple input math operators
 * like add, subtract, max, ....
 */
class MathBlock extends Block {

    /**
     * Fixed serialization version; changing it makes previously serialized MathBlock streams fail
     * to load.
     */
    static final long serialVersionUID = 2212L;
    /** the math operator */
    private Signal.Operator operator;

    /** <code>Constructor</code> makes a new <code>MathBlock</code> with {@link Signal.Operator#ABS} */
    public MathBlock() {
        // Delegates so that every block, including the no-argument one, has an operator set and
        // its ports laid out.
        this(Signal.Operator.ABS);
    }

    /**
     * <code>Constructor</code> makes a new <code>MathBlock</code> with given {@link Signal.Operator}.
     *
     * @param operator the {@link Signal.Operator}
     */
    MathBlock(Signal.Operator operator) {
        // Starts as a 30 by 30 square; paintIcon may enlarge it to fit the symbol but never
        // shrinks it below 30.
        super(new Rectangle(new Dimension(30, 30)));

        // The operator must be set before updatePorts runs, because updatePorts reads the
        // operator's operand count to cap the port count.
        setOperator(operator);
        // Asks for two ports; an operator with fewer operands gets fewer, because updatePorts caps
        // the count.
        updatePorts(2);
    }

    /**
     * <code>Constructor</code> makes a new <code>MathBlock</code> based upon a <code>org.w3c.dom.Element</code>.
     *
     * @param element the <code>MathBlock</code> element
     */
    MathBlock(Element element) {
        // The attribute holds the enum name written by makeElement; Enum.valueOf throws
        // IllegalArgumentException for an unknown or missing name.
        this(Signal.Operator.valueOf(element.getAttributeNS(null, "operator")));
        // Replaces whatever ID the delegated constructor left; a missing or non-decimal id
        // attribute throws NumberFormatException.
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);

        setLocation(element);
    }

    /**
     * Adds a <code>Connection</code> to this <code>Block</code>.
     *
     * @param connection the new input to the signal
     * @return the result of the superclass' addConnection()
     */
    @Override
    boolean addConnection(Block.Connection connection) {
        // Logged at FINE, so this costs only the string building unless that level is enabled.
        LOGGER.logp(Level.FINE, MathBlock.class.getName(), "addConnection", "Adding " + this + " connection: " +
                connection);

        /** retrieve last index of port */
        int portNumber = Integer.parseInt(connection.getPortID());
        // Port IDs are the 1-based strings made in updatePorts, so an ID of "3" on a block with 2
        // ports grows it to 3 ports (still capped by the operand count) before the superclass
        // attaches the connection.
        if (portNumber > PORTS.size()) {
            updatePorts(portNumber);
        }

        return (super.addConnection(connection));
    }

    /**
     * @method copy
     * @brief returns copy of this object
     *
     * @return copy MathBlock
     */
    @Override
    Block copy(int id) {
        // Only the operator and the given id carry over; the constructor rebuilds default bounds
        // and ports, and connections are not copied.
        MathBlock out = new MathBlock(this.operator);
        out.ID = id;

        return (out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void firePortEvent(Block.Port port) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    List<Block.Port> getAvailablePorts() {
        // Logged at FINEST because this may be called often while connections are being drawn.
        LOGGER.logp(Level.FINEST, MathBlock.class.getName(), "getAvailablePorts", "Getting " + this +
                " available ports.");

        List<Block.Port> out = super.getAvailablePorts();
        // Free ports exist, so nothing needs to grow.
        if (!out.isEmpty()) {
            return (out);
        }

        // Adds one port, but updatePorts caps the count at the operand count, so for an operator
        // already at its limit the second call can still return an empty list.
        updatePorts(PORTS.size() + 1);
        return (super.getAvailablePorts());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getElementName() {
        return ("math-block");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToolTipText() {
        // Failure and warning states keep the superclass text; otherwise the text is the plain
        // "Math" while blockDiagram is null, and names the operator once the block belongs to a
        // diagram.
        switch (status) {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
            default:
                return (blockDiagram == null ? "Math" : "Math operator: " + operator);
        }
    }

    /**
     * Makes this <code>Block</code> a <code>org.w3c.dom.Element</code>.
     *
     * @param document the <code>Document</code>
     * @return the <code>Block</code> element
     */
    @Override
    Element makeElement(Document document) {
        // Namespaced element whose tag comes from getElementName; the attributes below are
        // unnamespaced.
        Element out = document.createElementNS("http://www.blocks.example/ns/2009/SignalLib", getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        // Marks id as an XML ID so the block can be found with Document.getElementById.
        out.setIdAttributeNS(null, "id", true);

        // Stores name(), which the Element constructor reads back with valueOf; renaming an enum
        // constant makes older documents fail to load.
        out.setAttributeNS(null, "operator", operator.name());

        // Bounds go in a child element built by the superclass.
        out.appendChild(makeBoundsElement(document));

        return (out);
    }

    /**
     * Paints the operator symbol for the <code>Block</code>.
     *
     * @param component the <code>Component</code>
     * @param graphics  the <code>Graphics</code>
     * @param x         the x-coordinate
     * @param y         the y-coordinate
     */
    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Works on a copy so font and rendering changes do not leak into the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();

        /** declare friendly subscript */
        String out = operator.SYMBOL;
        String x_ = "x";
        String x1 = x_ + (char) 0x2081;
        String x2 = x_ + (char) 0x2082;
        String xi = x_ + (char) 0x1d62;
        // Symbol text is drawn 1.5 times the default size unless a case below substitutes a serif
        // font.
        Font f = font.deriveFont(DEFAULT_FONT_SIZE * 1.5F);

        switch (operator) {
            // The symbol is placed on both sides of x, giving SYMBOL x SYMBOL.
            case ABS -> out += x_ + out;
            case ADD -> {
                /** sigma is java type font dependent */
                f = new Font("Serif", Font.BOLD, 20);
                /** sigma unicode 03a3 */
                out = "\u03A3";
            }
            // The symbol is written as a prefix before x.
            case CBRT, NEGATE, SQRT -> out += x_;
            // Laplace notation: s stands for differentiation, and s squared for the second
            // derivative below.
            case DERIVATIVE -> out = "s";
            // The symbol is followed by dt, as in an integral.
            case INTEGRATE -> out += "dt";
            case SECOND_DERIVATIVE -> out = "s\u00B2";
            case MULTIPLY -> {
                /** productory is java type font dependent */
                f = new Font("Serif", Font.BOLD, 20);
                /** productory unicode 03a0 */
                out = "\u03A0";
            }
            // The trimmed symbol sits between the subscripted operands.
            case DIVIDE, RAISE -> out = x1 + out.trim() + xi;
            // Unlike division and power, the symbol is not trimmed, so any whitespace in SYMBOL
            // stays between the operands.
            case SUBTRACT -> out = x1 + out + xi;
            case LT, LE, EQ, GE, GT -> {
                /** get operator symbol */
                out = out.trim();
            }
            // All other operators draw SYMBOL unchanged.
            default -> {
            }
        }

        // Half the base font size is left clear on each side of the text.
        final float margin = font.getSize2D() / 2F;
        TextLayout textLayout = new TextLayout(out, f, g.getFontRenderContext());

        /** size Block to fit operator symbol, at least default width */
        Rectangle bounds = this.getBounds();
        // Rounds half the padded width and doubles it so the size is even and the centre radius in
        // updatePorts is a whole number; e.g. advance 40 and margin 6 give (40+12)/2=26, rounded
        // and doubled to 52, while advance 17 gives 30 via the floor.
        bounds.width = bounds.height = StrictMath.max(30, StrictMath.round((textLayout.getVisibleAdvance() +
                2F * margin) / 2F) * 2);
        // The block stays square, so both width and height follow the text width.
        this.setSize(bounds.getSize());

        /** resize ports */
        updatePorts(PORTS.size());

        /** draw background */
        super.paintBackground(new Ellipse2D.Double(x, y, bounds.width, bounds.height), component, g);

        /** draw text */
        textLayout.draw(g, (float) (bounds.getCenterX() - textLayout.getVisibleAdvance() / 2F) ,
                getCenterY() + textLayout.getAscent() / 3F);

        /** dispose graphics */
        g.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void populateEditPanel(JPanel panel) {
        /** create and sort operator array */
        Signal.Operator[] operators = Signal.Operator.values();
        // Sorted alphabetically by toString, so list order differs from the enum's declaration
        // order.
        Arrays.sort(operators, (one, another) -> one.toString().compareTo(another.toString()));

        /** set this edit panel's characteristics */
        panel.setLayout(new BorderLayout());
        panel.setBorder(Skin.getBorder("Math Operator"));
        panel.setOpaque(false);

        /** create operator list and listen for selection changes */
        JList<Signal.Operator> operatorList = new JList<>(operators);
        // Choosing an operator can shrink the port count and so remove connections from the
        // diagram before the edit is fired.
        operatorList.addListSelectionListener((ListSelectionEvent event) -> {
            setOperator(operatorList.getSelectedValue());

            /** fire edit */
            fireEdit();
        });
        // Because the listener is already attached, the initial setSelectedValue below also runs
        // it once with the current operator.
        operatorList.setLayoutOrientation(JList.VERTICAL);
        // All cells take their size from this one prototype, which also gives the list the fixed
        // cell height used for scrolling below.
        operatorList.setPrototypeCellValue(Signal.Operator.ATAN2);
        operatorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Twenty rows set the height of the preferred viewport that is measured next.
        operatorList.setVisibleRowCount(20);
        operatorList.setSelectedValue(operator, true);

        Dimension size = operatorList.getPreferredScrollableViewportSize();
        // Widens the preferred viewport by 25 pixels; the height is kept.
        size.setSize(size.width + 25, size.height);

        /** scroll list of operators to about the location of the current operator */
        JScrollPane operatorScroll = new JScrollPane(operatorList);
        operatorScroll.setPreferredSize(size);
        JViewport viewport = operatorScroll.getViewport();
        // The offset uses the declaration ordinal while the list is sorted by name, so it lands
        // only near the current operator's row.
        int y = operator.ordinal() * operatorList.getFixedCellHeight();
        viewport.scrollRectToVisible(new Rectangle(0, y, 0, 0));

        /** add ScrollPane to edit panel */
        panel.add(operatorScroll, BorderLayout.CENTER);
    }

    /**
     * Returns math result data.
     *
     * @param input first input data at index 0, other inputs (if any) at other index
     * @return output (result) data
     */
    @Override
    Block.Data process(List<Block.Data> input) {
        /** all inputs set? */
        if (input == null || input.isEmpty()) {
            // A null result means there is nothing to compute yet.
            return (null);
        }
        // The first input picks the result type and is the left operand of every multi-input
        // operation.
        Block.Data data = input.get(0);

        // A single input is handled separately because multi-operand operators have nothing to
        // combine it with.
        switch (input.size()) {
            case 1: {
                // Logged at CONFIG rather than thrown, so a missing input simply yields no result.
                if (data == null) {
                    LOGGER.config("MathBlock.process(): input.get(0) == null");
                    return (null);
                }

                /** math of one own signal? */
                if (data.containsSignal()) {
                    /** neutral operand for multiple input operators */
                    double scalar;
                    switch (operator) {
                        // A lone signal is combined with the neutral operand, so e.g. ADD returns
                        // signal + 0 and MULTIPLY returns signal * 1.
                        case ADD, SUBTRACT -> scalar = 0;
                        case MULTIPLY, DIVIDE, RAISE, MOD, REM -> scalar = 1;
                        // These reduce all samples of the signal to a single value instead of
                        // producing a signal.
                        case MAX, MEAN, MEDIAN, MIN, VARIANCE, STANDARD_DEVIATION -> {
                            /** special single values */
                            return (new Block.Data(operator.math(data.SIGNAL.getValues())));
                        }
                        // Every remaining operator receives NaN as its scalar operand.
                        default -> scalar = Double.NaN;
                    }

                    return (new Block.Data(data.SIGNAL.math(operator, scalar)));
                }

                /** process other data, or throw illegal argument exception */
                double scalar;
                switch (operator) {
                    // A scalar input gets the same unary functions; StrictMath gives bit-identical
                    // results on every platform.
                    case ABS -> scalar = StrictMath.abs(data.SCALAR);
                    case CBRT -> scalar = StrictMath.cbrt(data.SCALAR);
                    case NEGATE -> scalar = -data.SCALAR;
                    case SQRT -> scalar = StrictMath.sqrt(data.SCALAR);
                    case ACOS -> scalar = StrictMath.acos(data.SCALAR);
                    case ASIN -> scalar = StrictMath.asin(data.SCALAR);
                    case ATAN -> scalar = StrictMath.atan(data.SCALAR);
                    case CEIL -> scalar = StrictMath.ceil(data.SCALAR);
                    case COS -> scalar = StrictMath.cos(data.SCALAR);
                    case COSH -> scalar = StrictMath.cosh(data.SCALAR);
                    case EXP -> scalar = StrictMath.exp(data.SCALAR);
                    case FLOOR -> scalar = StrictMath.floor(data.SCALAR);
                    case LN -> scalar = StrictMath.log(data.SCALAR);
                    case LOG -> scalar = StrictMath.log10(data.SCALAR);
                    // StrictMath.round returns a long, which is widened back to double.
                    case ROUND -> scalar = StrictMath.round(data.SCALAR);
                    case SIGN -> scalar = StrictMath.signum(data.SCALAR);
                    case SIN -> scalar = StrictMath.sin(data.SCALAR);
                    case SINH -> scalar = StrictMath.sinh(data.SCALAR);
                    case TAN -> scalar = StrictMath.tan(data.SCALAR);
                    case TANH -> scalar = StrictMath.tanh(data.SCALAR);
                    // Other operators pass a lone scalar through unchanged, except those needing
                    // exactly two operands, which demand another connection.
                    default -> {
                        switch (operator.getNumberOfOperands()) {
                            case 2:
                                throw new IllegalArgumentException("Connect one more input");
                            default:
                                scalar = data.SCALAR;
                        }
                    }
                }

                return (new Block.Data(scalar));
            }
            default: {
                // Unlike later operands, a null first input means no result at all.
                if (data == null) {
                    return (null);
                }

                /** inter-copy operator to take care of mean and median */
                Signal.Operator op;

                /** handle mean and median operators */
                switch (operator) {
                    // Mean is computed as a sum here and divided by the operand count after the
                    // loop.
                    case MEAN:
                        op = Signal.Operator.ADD;
                        break;
                    // Only signal inputs take part in the median; null and scalar operands are
                    // dropped.
                    case MEDIAN: {
                        /** calculate median */
                        List<Signal> signals = new ArrayList<>();
                        input.stream().filter((operand) -> (operand != null && operand.containsSignal())).forEachOrdered((operand) -> {
                            signals.add(operand.SIGNAL);
                        });
                        return (new Block.Data(DSP.median(signals)));
                    }
                    default:
                        op = operator;
                }

                // Counts operands for the mean; each null operand below lowers it, so inputs 2, 4,
                // null, 6 give a sum of 12 divided by 3.
                int n = input.size();
                // The first input is copied into the accumulator, which each later operand is
                // folded into from left to right.
                Block.Data out = new Block.Data(data);
                for (int i = 1; i < input.size(); i++) {
                    Block.Data operand = input.get(i);
                    if (operand == null) {
                        LOGGER.config("MathBlock.process(): input.get(" + i + ") == null");
                        n--;
                        continue;
                    }

                    // A signal accumulator stays a signal; an operand holding neither a signal nor
                    // a scalar leaves it unchanged.
                    if (out.containsSignal()) {
                        /** math two Signals, or a Signal with Data.SCALAR */
                        if (operand.containsSignal()) {
                            out = new Block.Data(out.SIGNAL.math(op, operand.SIGNAL));
                        } else if (operand.containsScalar()) {
                            /** math Signal with scalar value */
                            out = new Block.Data(out.SIGNAL.math(op, operand.SCALAR));
                        }
                        continue;
                    }

                    // A scalar accumulator is widened into a constant signal on the operand's time
                    // axis so operand order is kept, e.g. 5 minus a 3-sample signal becomes
                    // [5,5,5] minus that signal.
                    if (out.containsScalar()) {
                        /** make Constant Signal */
                        if (operand.containsSignal()) {
                            /** create array of values */
                            final double[] values = new double[operand.SIGNAL.NUMBER_OF_VALUES];
                            /** fill array of values with same value */
                            Arrays.fill(values, out.SCALAR);
                            /** make Constant Signal containing same scalar value as Data */
                            Signal signal = new Signal(operand.SIGNAL.getTime(), values,
                                    Signal.Quantity.OTHER, Signal.Unit.none, Skin.format(out.SCALAR));
                            out = new Block.Data(signal.math(op, operand.SIGNAL));

                            continue;
                        }

                        /** math two other values */
                        if (operand.containsScalar()) {
                            // Two scalars combine directly through the operator.
                            out = new Block.Data(op.math(out.SCALAR, operand.SCALAR));
                        }
                    }
                }

                /** divide sum by number of operands for mean */
                switch (operator) {
                    case MEAN:
                        if (out.containsSignal()) {
                            out =
                                new Block.Data(out.SIGNAL.math(Signal.Operator.DIVIDE, n));
                            break;
                        }
                        if (out.containsScalar()) {
                            out = new Block.Data(out.SCALAR / n);
                            break;
                        }
                    default:
                }

                return (out);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        /** call super's method */
        super.readExternal(in);

        /** read operator index */
        operator = Signal.Operator.values()[in.readInt()];
    }

    /**
     * Removes superfluous input ports.
     *
     * @return <code>boolean</code> indicating whether ports were removed
     */
    @Override
    boolean removeSuperfluousPorts() {
        // Logged at FINE like the other port changes.
        LOGGER.fine("Removing " + this + " superfluous ports.");

        int nPorts = 0;
        // Walks back over the trailing run of free ports, never below index 1; nPorts ends at the
        // first free index, e.g. 4 ports with indices 2 and 3 free gives 2, keeping ports 1 and 2.
        for (int i = PORTS.size() - 1; i > 0 && PORTS.get(i).isAvailable(); i--) {
            nPorts = i;
        }

        final boolean out;
        // When the last port is connected the loop never runs and nPorts stays 0, so ports are
        // only re-laid out and false is returned.
        if (out = nPorts > 0) {
            updatePorts(nPorts);
        } else {
            updatePorts(PORTS.size());
        }

        return (out);
    }

    /**
     * Sets the math operator.
     *
     * @param value the math operator
     */
    final void setOperator(Signal.Operator value) {
        // The new operator must be stored first, because updatePorts caps the count by its operand
        // count.
        operator = value;

        /** resize ports */
        updatePorts(PORTS.size());
    }

    /**
     * Calculates next math values.
     *
     * @param index the array index
     * @param input the input
     * @return the new values
     */
    @Override
    double[] step(final int index, final double[]... input) {
        /** all inputs available? */
        for (double[] in : input) {
            // A null array means an input has not produced values yet, so the step is skipped with
            // a null result.
            if (in == null) {
                return (null);
            }
        }

        switch (operator) {
            case ABS:
                // Each case writes only output[index] into the output array and returns that same
                // array, so one call fills one sample.
                output[index] = StrictMath.abs(input[0][index]);
                break;
            case ADD:
                // The sum starts at zero and adds every input, however many are connected.
                output[index] = 0F;
                for (double[] in : input) {
                    output[index] += in[index];
                }
                break;
            case CBRT:
                output[index] = StrictMath.cbrt(input[0][index]);
                break;
            case NEGATE:
                output[index] = -input[0][index];
                break;
            case SQRT:
                output[index] = StrictMath.sqrt(input[0][index]);
                break;
            case DERIVATIVE:
                output[index] =
                        index < 1 ? Double.NaN : (input[0][index] - input[0][index - 1]) / (time[index] - time[index - 1]);
                break;
            case INTEGRATE:
                output[index] =
                        index < 1 ? 0F : output[index - 1] + (input[0][index - 1] + input[0][index]) / 2F * (time[index] - time[index - 1]);
                break;
            case MULTIPLY:
                output[index] = 1F;
                for (double[] in : input) {
                    output[index] *= in[index];
                }
                break;
            case DIVIDE:
                // Binary operators return null until two inputs exist; inputs beyond the second
                // are ignored.
                if (input.length < 2) {
                    return (null);
                }
                output[index] = input[0][index] / input[1][index];
                break;
            case RAISE:
                if (input.length < 2) {
                    return (null);
                }
                output[index] = StrictMath.pow(input[0][index], input[1][index]);
                break;
            case SUBTRACT:
                output[index] = input[0][index];
                // Every later input is subtracted from the first.
                for (int i = 1; i < input.length; i++) {
                    output[index] -= input[i][index];
                }
                break;
            case LT:
                if (input.length < 2) {
                    return (null);
                }
                // Comparisons output 1 for true and 0 for false.
                output[index] = input[0][index] < input[1][index] ? 1F : 0F;
                break;
            case LE:
                if (input.length < 2) {
                    return (null);
                }
                output[index] = input[0][index] <= input[1][index] ? 1F : 0F;
                break;
            case EQ:
                if (input.length < 2) {
                    return (null);
                }
                // Compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ, unlike the
                // == operator.
                output[index] = Double.doubleToLongBits(input[0][index]) == Double.doubleToLongBits(input[1][index]) ? 1F : 0F;
                break;
            case GE:
                if (input.length < 2) {
                    return (null);
                }
                output[index] = input[0][index] >= input[1][index] ? 1F : 0F;
                break;
            case GT:
                if (input.length < 2) {
                    return (null);
                }
                output[index] = input[0][index] > input[1][index] ? 1F : 0F;
                break;
            case MAX:
                output[index] = input[0][index];
                for (int i = 1; i < input.length; i++) {
                    // StrictMath.max returns NaN if any input is NaN, and so does min below.
                    output[index] = StrictMath.max(output[index], input[i][index]);
                }
                break;
            case MEAN:
                output[index] = 0F;
                for (double[] in : input) {
                    output[index] += in[index];
                }
                // Divides by the number of input arrays; none can be null here because nulls
                // returned earlier.
                output[index] /= input.length;
                break;
            case MEDIAN:
                double[] values = new double[input.length];
                for (int i = 0; i < input.length; i++) {
                    values[i] = input[i][index];
                }
                // Gathers this sample from every input and takes the median across inputs.
                output[index] = Num.median(values);
                break;
            case MIN:
                output[index] = input[0][index];
                for (int i = 1; i < input.length; i++) {
                    output[index] = StrictMath.min(output[index], input[i][index]);
                }
                break;
            case MOD:
                if (input.length < 2) {
                    return (null);
                }
                // Java % keeps the dividend's sign and truncates the quotient: 5 % 3 is 2.
                output[index] = input[0][index] % input[1][index];
                break;
            case REM:
                if (input.length < 2) {
                    return (null);
                }
                // IEEEremainder rounds the quotient to nearest instead: 5 and 3 give 5 - 2*3 = -1.
                output[index] = StrictMath.IEEEremainder(input[0][index], input[1][index]);
                break;
            case ATAN2:
                if (input.length < 2) {
                    return (null);
                }
                // The first input is the y argument and the second the x argument of atan2.
                output[index] = StrictMath.atan2(input[0][index], input[1][index]);
                break;
            case ACOS:
                output[index] = StrictMath.acos(input[0][index]);
                break;
            case ASIN:
                output[index] = StrictMath.asin(input[0][index]);
                break;
            case ATAN:
                output[index] = StrictMath.atan(input[0][index]);
                break;
            case CEIL:
                output[index] = StrictMath.ceil(input[0][index]);
                break;
            case COS:
                output[index] = StrictMath.cos(input[0][index]);
                break;
            case COSH:
                output[index] = StrictMath.cosh(input[0][index]);
                break;
            case EXP:
                output[index] = StrictMath.exp(input[0][index]);
                break;
            case FLOOR:
                output[index] = StrictMath.floor(input[0][index]);
                break;
            case LN:
                output[index] = StrictMath.log(input[0][index]);
                break;
            case LOG:
                output[index] = StrictMath.log10(input[0][index]);
                break;
            case ROUND:
                output[index] = StrictMath.round(input[0][index]);
                break;
            case SIGN:
                output[index] = StrictMath.signum(input[0][index]);
                break;
            case SIN:
                output[index] = StrictMath.sin(input[0][index]);
                break;
            case SINH:
                output[index] = StrictMath.sinh(input[0][index]);
                break;
            case TAN:
                output[index] = StrictMath.tan(input[0][index]);
                break;
            case TANH:
                output[index] = StrictMath.tanh(input[0][index]);
                break;
            default:
                // Operators without a per-sample case, such as SECOND_DERIVATIVE, VARIANCE and
                // STANDARD_DEVIATION, end up here.
                throw new IllegalArgumentException("Unsupported math operator: " + operator);
        }

        return (output);
    }

    /**
     * Adjusts number of input ports to number of math operands.
     *
     * @param numberOfPorts desired number of ports
     */
    final void updatePorts(int numberOfPorts) {
        // Logged at FINE; this runs on every resize, operator change and repaint.
        LOGGER.fine("Updating " + this + " number of ports: " + numberOfPorts);

        /** limit to number of ports for math operator */
        numberOfPorts = Math.min(numberOfPorts, operator.getNumberOfOperands());
        Set<Block.Port> removals = new HashSet<>();
        // Ports from the new count onward are dropped, and their connections are removed from the
        // diagram first so no connection is left on a removed port.
        for (int i = numberOfPorts; i < PORTS.size(); i++) {
            Block.Port port = PORTS.get(i);
            Block.Connection conn = port.getConnection();
            if (blockDiagram != null && conn != null) {
                blockDiagram.removeConnection(conn);
            }
            removals.add(port);
        }

        /** remove redundant ports */
        for (Block.Port removal : removals) {
            // Removal happens after the scan so the indices read above do not shift mid-loop.
            PORTS.remove(removal);
        }

        /** create new port locations */
        if (numberOfPorts == 0) {
            // With zero ports there is nothing to place.
            return;
        }

        /** distribute ports along block edge */
        final int r = getIconWidth() / 2;
        int[][] xy = new int[numberOfPorts][2];

        switch (numberOfPorts) {
            // A single port sits at the middle of the left edge.
            case 1:
                xy[0][0] = -r;
                break;
            // Two ports sit at the left edge and the bottom centre, since AWT y grows downward.
            case 2:
                xy[0][0] = -r;
                xy[1][1] = r;
                break;
            default:
                // Three or more are spread evenly over the left half-circle from top to bottom;
                // e.g. 3 ports with r=15 land at (15,0), (0,15) and (15,30).
                double dAngle = StrictMath.PI / (numberOfPorts - 1);
                for (int i = 0; i < numberOfPorts; i++) {
                    xy[i][0] = (int) Math.round(-r * StrictMath.sin(dAngle * i));
                    xy[i][1] = (int) Math.round(-r * StrictMath.cos(dAngle * i));
                }
                break;
        }

        /** fill up PORTS array */
        for (int i = 0; i < numberOfPorts; i++) {
            // Offsets by r to turn centre-relative positions into block coordinates.
            Point location = new Point(r + xy[i][0], r + xy[i][1]);
            // Existing ports are only moved, so their connections survive; missing ports are
            // appended with 1-based IDs matching those parsed in addConnection.
            if (i < PORTS.size()) {
                PORTS.get(i).setLocation(location);
            } else {
                String id = String.format("%d", i + 1);
                PORTS.add(new Block.Port(id, location));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        /** call super's method */
        super.writeExternal(out);

        /** write number operator index */
        out.writeInt(operator.ordinal());
    }
}

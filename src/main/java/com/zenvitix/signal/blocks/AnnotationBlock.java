/*
 * Implements a block with one input port that scans a signal and attaches annotations where
 * samples pass a comparison against a threshold. process copies the input signal. For point and
 * text annotation types it adds one annotation per matching sample; for other types it adds one
 * annotation spanning each run of consecutive matches. The operator, the threshold and the
 * annotation template are shared state. They are changed by the listeners built in
 * populateEditPanel, drawn by paintIcon, and saved both as an XML element and through object
 * streams, whose read and write order must agree.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.Annotation;
import com.zenvitix.signal.Signal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates annotations for a given range.
 */
class AnnotationBlock extends Block {
    static final long serialVersionUID = 2212L;


    /**
     * Comparison that process applies with the sample on the left and the threshold on the right,
     * so GT with condition 4 matches a sample of 5 but not one of 4.
     */
    enum Operator {
        LT, LE, EQ, GE, GT;

        private boolean test(double value, double condition) {
            switch(this) {
                case LT: return value < condition;
                case LE: return value <= condition;
                case EQ: return value == condition;
                case GE: return value >= condition;
                case GT: return value > condition;
                default: throw new AssertionError("Unsupported operator: " + this);
            }
        }

        /**
         * Returns the symbol that the operator combo box lists and paintIcon draws; LE and GE use
         * the less-or-equal and greater-or-equal signs.
         */
        @Override
        public String toString() {
            switch(this) {
                case LT: return "<";
                case LE: return "\u2264";
                case EQ: return "=";
                case GE: return "\u2265";
                case GT: return ">";
                default: throw new AssertionError("Unsupported operator: " + this);
            }
        }
    }

    /**
     * Threshold that every sample is compared against.
     */
    private double condition;
    private Operator operator;
    /**
     * Template whose type, label, colour and description are copied into each annotation that
     * process creates; process never reads this template's own time array and takes all times from
     * the signal.
     */
    private Annotation annotation;

    /**
     * The default block compares with LT against 0 and uses a curtain annotation labelled A; the
     * true flag makes the top byte of the colour integer its alpha, so the colour is translucent.
     */
    public AnnotationBlock() {
        this(Operator.LT, 0, new Annotation(Annotation.Type.CURTAIN,
                new long[2], "A",
                new Color(0x440000ff, true), ""));
    }

    /**
     * The block is 60 by 60, with its single input port, named 1, on the left edge halfway down.
     * The annotation is rebuilt through Annotation's constructor rather than stored as the
     * caller's reference, so copy never leaves two blocks holding the same object.
     */
    AnnotationBlock(Operator operator, double condition, Annotation annotation) {
        super(new Rectangle(new Dimension(60, 60)));
        this.operator = operator;
        this.condition = condition;
        this.annotation = new Annotation(annotation);
        this.PORTS.add(new Port("1", new Point(0, 30)));
    }

    /**
     * Reads what makeElement writes: the operator by enum name (an unknown name makes valueOf
     * throw IllegalArgumentException), the condition as a double, the first annotation child in
     * the library namespace, and the id in base 10.
     */
    AnnotationBlock(Element element) {
        this(Operator.valueOf(element.getAttributeNS(null, "operator")),
                Double.parseDouble(element.getAttributeNS(null, "condition")),
                new Annotation(element.getElementsByTagNameNS("http://www.zenvitix.com/ns/2009/HumEngLib",
                        Annotation.getElementName()).item(0)));
        this.ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        this.setLocation(element);
    }

    @Override
    void firePortEvent(Port port) {}

    @Override
    String getElementName() {
        return "annotation-block";
    }

    /**
     * Failure and warning states fall through to the superclass tooltip; every other status shows
     * the fixed text.
     */
    @Override
    public String getToolTipText() {
        switch(status) {
            case FAILURE:
            case WARNING:
                return super.getToolTipText();
        }
        return "Annotations";
    }

    /**
     * The copy gets the same operator, threshold and annotation settings but takes the caller's id
     * instead of this block's.
     */
    @Override
    Block copy(int id) {
        AnnotationBlock out = new AnnotationBlock(operator, condition, annotation);
        out.ID = id;
        return out;
    }

    /**
     * Writes the attributes that the Element constructor reads back; marking id as an XML ID
     * attribute lets the document find the element by id. The operator is stored by name, so,
     * unlike the stream form, it does not depend on the order of the enum constants.
     */
    @Override
    Element makeElement(Document document) {
        Element out = document.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);
        out.setAttributeNS(null, "operator", operator.name());
        out.setAttributeNS(null, "condition", Double.toString(condition));
        out.appendChild(annotation.makeElement(document));
        out.appendChild(makeBoundsElement(document));
        return out;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        super.paintIcon(component, graphics, x, y);

        // Works on its own Graphics copy, so the colour and rendering hints set below are dropped
        // by dispose and never reach the caller's context.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(component.getForeground());
        int inputCount = 1;
        String label = operator.toString(), x1 = "x\u2081", x2 = "x\u2082";
        FontRenderContext context = g.getFontRenderContext();
        // The operator symbol is drawn at twice the default font size, centred by half its visible
        // advance and lowered by a third of its ascent so it sits near the block's centre.
        TextLayout textLayout = new TextLayout(label, font.deriveFont(DEFAULT_FONT_SIZE * 2f),
                context);
        float margin = font.getSize2D() / 2f;

        g.setRenderingHints(Skin.RENDERING_HINTS);
        Rectangle bounds = getBounds();
        textLayout.draw(g, getCenterX() - textLayout.getVisibleAdvance() / 2f,
                (float) getCenterY() + textLayout.getAscent() / 3f);

        FontMetrics metrics = g.getFontMetrics();
        // The threshold text is centred under the symbol, 55 pixels below the y passed in, near
        // the bottom of the 60-pixel block.
        label = Skin.format(condition);
        g.drawString(label, (float) getCenterX() - metrics.stringWidth(label) / 2f,
                y + 55);

        if(isSelected()) {
            switch(inputCount) {
                case 2:
                    textLayout = new TextLayout(x1, font, context);
                    textLayout.draw(g, (float) bounds.x - margin - textLayout.getVisibleAdvance(),
                            (float) getCenterY() - 6);
                    textLayout = new TextLayout(x2, font, context);
                    textLayout.draw(g, (float) getCenterX() - textLayout.getVisibleAdvance() - 6,
                            (float) getMaxY() + margin + textLayout.getAscent());
                    break;
            }
        }
        g.dispose();
    }

    /**
     * Each annotation listener replaces the whole Annotation with a new one that changes one
     * property and carries the other three over from the current object, so edits to different
     * fields keep each other's values.
     */
    @Override
    void populateEditPanel(JPanel panel) {
        JComboBox<Operator> operatorCombo = new JComboBox<>(Operator.values());
        operatorCombo.addActionListener(event -> operator =
                (Operator) ((JComboBox<Operator>) event.getSource()).getSelectedItem());
        operatorCombo.setSelectedItem(operator);

        JComboBox<Annotation.Type> typeCombo = new JComboBox<>(Annotation.Type.values());
        typeCombo.addActionListener(event -> {
            Annotation.Type type = (Annotation.Type)
                    ((JComboBox<Annotation.Type>) event.getSource()).getSelectedItem();
            annotation = new Annotation(type, new long[2], annotation.getLabel(),
                    annotation.getColour(), annotation.getDescription());
        });
        typeCombo.setSelectedItem(annotation.getType());

        // Parsed through Num.parseDouble on every key release, so the threshold tracks the text as
        // it is typed, and fireEdit is called afterwards.
        JTextField conditionField = new JTextField(Double.toString(condition), 8);
        conditionField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                condition = Num.parseDouble(((JTextComponent) event.getSource()).getText());
                fireEdit();
            }
        });

        JTextField labelField = new JTextField(annotation.getLabel(), 2);
        labelField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                String label = ((JTextComponent) event.getSource()).getText();
                annotation = new Annotation(annotation.getType(),
                        new long[2], label, annotation.getColour(), annotation.getDescription());
            }
        });

        // The colour is shown as hex with its alpha. If getHexColor throws
        // IllegalArgumentException on the typed text, the exception is caught and the previous
        // colour stays until the text parses.
        JTextField colourField = new JTextField(Skin.getHexAlphaColor(annotation.getColour()), 8);
        colourField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                try {
                    Color colour = Skin.getHexColor(((JTextComponent) event.getSource()).getText());
                    annotation = new Annotation(annotation.getType(),
                            new long[2], annotation.getLabel(), colour, annotation.getDescription());
                } catch(IllegalArgumentException noColor) {}
            }
        });

        JColorChooser colourChooser = new JColorChooser(annotation.getColour());
        colourChooser.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                Color colour = ((JColorChooser) event.getSource()).getColor();
                annotation = new Annotation(annotation.getType(),
                        new long[2], annotation.getLabel(), colour, annotation.getDescription());
            }
        });

        JTextField descField = new JTextField(annotation.getDescription(), 20);
        descField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                String desc = ((JTextComponent) event.getSource()).getText();
                annotation = new Annotation(annotation.getType(),
                        new long[2], annotation.getLabel(), annotation.getColour(), desc);
            }
        });

        // Rows advance through gridy. The last control in a row gets REMAINDER width to end that
        // row, and gridwidth goes back to 1 before the next label.
        panel.setLayout(new GridBagLayout());
        panel.setBorder(Skin.getBorder("Add Annotations"));
        panel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.insets = new Insets(0, 10, 0, 10);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("condition"), c);
        c.gridx++;
        panel.add(operatorCombo, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        panel.add(conditionField, c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("type"), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        panel.add(typeCombo, c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("label"), c);
        c.gridx++;
        panel.add(labelField, c);
        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("colour"), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        panel.add(colourField, c);
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy++;
        panel.add(new JLabel("description"), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx++;
        panel.add(descField, c);
    }

    /**
     * Only a single input that carries a signal is processed; null, empty, signal-less or
     * multi-input lists all yield null. A new Signal built from the input is renamed and
     * annotated, and that new signal is returned.
     */
    @Override
    Data process(List<Data> input) {
        if(input == null || input.isEmpty()) {
            return null;
        } else {
            Data data = input.get(0);
            if(!data.containsSignal()) return null;

            switch(input.size()) {
                case 1:
                    Signal signal = new Signal(data.SIGNAL);
                    signal.setName(data.SIGNAL.getName() + " (annotated)");
                    // t holds the open range's start and end times; a start below zero means no
                    // range is open.
                    long[] t = {-1, 0};
                    long[] time = signal.getTime();
                    double[] values = signal.getValues();
                    for(int i = 0; i < signal.getNumberOfValues(); i++) {
                        if(operator.test(values[i], condition)) {
                            // Point and text types get one annotation per matching sample, at that
                            // sample's time, and never open a range.
                            switch(annotation.getType()) {
                                case POINT:
                                case TEXT:
                                    Annotation ann = new Annotation(annotation.getType(),
                                            new long[]{time[i]}, annotation.getLabel(),
                                            annotation.getColour(), annotation.getDescription());
                                    signal.addAnnotation(ann);
                                    continue;
                                default:
                                    // The first match of a run sets the start and every match
                                    // moves the end. With GT 4 over values 1, 5, 6, 2 at times 10,
                                    // 20, 30, 40, the run opens at 20 and extends to 30.
                                    t[t[0] < 0 ? 0 : 1] = time[i];
                                    t[1] = time[i];
                                    // keep extending the range until it ends or the signal does
                                    if(i < signal.getNumberOfValues() - 1) continue;
                            }
                        }
                        // Reached on a non-matching sample, or on a match at the last index, so a
                        // run still open at the end of the signal is closed there. In the example,
                        // the sample at 40 closes the range 20 to 30, and resetting the start lets
                        // the next match open a new range.
                        if(t[0] >= 0) {
                            Annotation ann = new Annotation(annotation.getType(),
                                    t, annotation.getLabel(),
                                    annotation.getColour(), annotation.getDescription());
                            signal.addAnnotation(ann);
                            t[0] = -1;
                        }
                    }
                    return new Data(signal);
                default:
                    return null;
            }
        }
    }

    /**
     * Must read in exactly the order writeExternal writes: superclass state, threshold, operator
     * ordinal as one byte, then the annotation object.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        condition = in.readDouble();
        operator = Operator.values()[in.readByte()];
        annotation = (Annotation) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeDouble(condition);
        // Stored by ordinal, so reordering or inserting Operator constants changes how existing
        // streams decode.
        out.writeByte(operator.ordinal());
        out.writeObject(annotation);
    }
}

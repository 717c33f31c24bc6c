/*
 * Holds a transfer function as two editable text rows, numerator over denominator, that the user
 * edits in place with mouse and keys, and applies it to signals. paintIcon rebuilds each row's
 * TextLayout and records its bounds, and the mouse and key handlers hit-test against those, so
 * they rely on a paint having run first. init substitutes diagram parameter values into the text,
 * classifies it and fills parameters, which step then uses sample by sample; process instead
 * passes the whole signal and the substituted text to DSP.transform. The function text is saved
 * and restored through XML and Java serialization using getFunction and parse.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.DSP;
import com.zenvitix.signal.Signal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TransferFunctionBlock extends Block {

    /**
     * Function shapes that init recognises and step evaluates; type stays null when none matches.
     */
    enum Type {
        GAIN, EXP_DECAY, POLES_ZEROS
    }

    static final long serialVersionUID = 2212;

    /**
     * One editable row of the function: its text, the selection, and the layout and bounds left by
     * the last paint.
     */
    static class Line {
        String value;

        /**
         * Index 0 is the selection anchor and index 1 the caret; both at -1 mean the row is not
         * being edited, and keyPressed edits the first row whose anchor is non-negative.
         */
        int[] selectIndices;

        TextLayout textLayout;

        Rectangle bounds;

        Line(String value) {
            this.value = value;
            selectIndices = new int[] {-1, -1};
            textLayout = null;
            bounds = null;
        }
    }

    /**
     * Cleared just before DSP.transform in process and set again only after it returns, so an
     * exception leaves it false and paintIcon draws the text in the warning colour.
     */
    boolean validFunction;

    /**
     * Index 0 is the numerator and index 1 the denominator without its enclosing parentheses.
     */
    private final Line[] lines;

    /**
     * For GAIN only index 0 is set; for the pole/zero forms index 0 holds the gain and indices 1
     * and 2 the numerator and denominator time constants.
     */
    private final double[] parameters;

    private Type type;

    public TransferFunctionBlock() {
        this("1/(s + 1)");
    }

    /**
     * lines must be allocated before parse fills it; the block gets a single port named "1" at its
     * left edge.
     */
    TransferFunctionBlock(final String function) {
        super(new Rectangle(new Dimension(58, 64)));
        parameters = new double[5];
        type = null;
        font = font.deriveFont(DEFAULT_FONT_SIZE * 1.5f);
        validFunction = true;
        lines = new Line[2];
        parse(function);
        PORTS.add(new Block.Port("1", new Point(0, 30)));
    }

    /**
     * Reads back the function and id attributes written by makeElement.
     */
    TransferFunctionBlock(final Element xmlElement) {
        this(xmlElement.getAttributeNS(null, "function"));
        ID = Integer.parseInt(xmlElement.getAttributeNS(null, "id"), 10);
        setLocation(xmlElement);
    }

    @Override
    Block copy(final int id) {
        // The copy is rebuilt from the function text alone, so only the text and the given id
        // carry over, not selection or layout state.
        final TransferFunctionBlock copy = new TransferFunctionBlock(getFunction());
        copy.ID = id;
        return copy;
    }

    @Override
    void firePortEvent(Port port) {
    }

    @Override
    String getElementName() {
        return "transfer-function-block";
    }

    String getFunction() {
        // Always wraps the denominator in parentheses, which parse strips again; rows "1" and "s +
        // 1" give "1/(s + 1)".
        return lines[0].value + "/(" + lines[1].value + ")";
    }

    /**
     * Whitespace is removed, then each diagram parameter name, in the order the sorted list gives,
     * is used as a regex and every match is replaced with the value; a parameter T of 2.0 turns
     * "1/(Ts+1)" into "1/(2.0s+1)".
     */
    String getFunctionValues() {
        String text = getFunction().replaceAll("\\s+", "");
        List<BlockDiagram.Parameter> values = new ArrayList<>(blockDiagram.PARS);
        Collections.sort(values);
        for (BlockDiagram.Parameter parameter : values) {
            text = text.replaceAll(parameter.getName(), Double.toString(parameter.getValue()));
        }
        return text;
    }

    @Override
    public String getToolTipText() {
        switch (status) {
        case FAILURE:
        case WARNING:
            return super.getToolTipText();

        default:
            return "Transfer Function" + (blockDiagram == null ? "" : ": " + getFunction());
        }
    }

    /**
     * Tries the gain pattern first, then the exponential-decay pattern, then the pole/zero pattern
     * on the substituted text; the last match found decides type and parameters.
     */
    @Override
    void init(double[] time) {
        super.init(time);
        String numbers = getFunctionValues();
        Matcher matcher = DSP.GAIN_PATTERN.matcher(numbers);
        if (matcher.matches()) {
            // A pure gain needs only the factor, which step multiplies each input sample by.
            parameters[0] = Num.parseDouble(matcher.group(1));
            type = Type.GAIN;
            return;
        } else {
            matcher = DSP.EXP_DECAY_PATTERN.matcher(numbers);
            if (matcher.matches()) {
                type = Type.EXP_DECAY;
                // Prefixing "0s+" gives the numerator a zero s coefficient so the pole/zero
                // pattern can parse this form; type is then overwritten by POLES_ZEROS when that
                // pattern matches.
                numbers = "0s+" + numbers;
            }
            matcher = DSP.POLES_ZEROS_PATTERN.matcher(numbers);
            if (matcher.matches()) {
                type = Type.POLES_ZEROS;
                // Empty groups 1 and 3 default to 1. Groups "0", "3", "2", "1" give coeffA {0, 3}
                // and coeffB {2, 1}, so the gain is 3/1 = 3 and the time constants are 0/3 = 0 and
                // 2/1 = 2.
                double[] coeffA = new double[] {matcher.group(1).isEmpty() ? 1 : Num.parseDouble(matcher.group(1)),
                                                Num.parseDouble(matcher.group(2))};
                double[] coeffB = new double[] {matcher.group(3).isEmpty() ? 1 : Num.parseDouble(matcher.group(3)),
                                                Num.parseDouble(matcher.group(4))};
                double gain = coeffA[1] / coeffB[1];
                double[] taus = new double[] {coeffA[0] / coeffA[1], coeffB[0] / coeffB[1]};
                parameters[0] = gain;
                parameters[1] = taus[0];
                parameters[2] = taus[1];
                return;
            } else {
                type = null;
                return;
            }
        }
    }

    /**
     * Outside edit mode or with no diagram, keys go to the base class. Otherwise the selected row
     * is edited, its text is normalised into superscript exponents, arrow moves are resolved
     * against the row's last layout, and the block is repainted.
     */
    @Override
    public void keyPressed(KeyEvent ev) {
        LOGGER.finest(ev.toString());
        if (blockDiagram == null || !editMode) {
            super.keyPressed(ev);
            return;
        }
        // Consumed so the containing component does not act on the key as well.
        ev.consume();
        Line line = null;
        for (Line l : this.lines) {
            if (l.selectIndices[0] >= 0) {
                line = l;
                break;
            }
        }
        if (line == null) {
            return;
        }
        TextHitInfo hit = null;
        final int code = ev.getKeyCode();
        // Ordered copy of the selection, so Backspace and Delete work whichever way the selection
        // was dragged.
        final int[] selectIdc = new int[] {
                StrictMath.min(line.selectIndices[0], line.selectIndices[1]),
                StrictMath.max(line.selectIndices[0], line.selectIndices[1])};
        edit:
        switch (code) {
        case KeyEvent.VK_HOME:
            // The caret goes to the start; Shift or Ctrl+Shift keeps the anchor to extend the
            // selection, and any other modifier collapses it.
            line.selectIndices[1] = 0;
            switch (ev.getModifiersEx()) {

            case KeyEvent.SHIFT_DOWN_MASK:
            case KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK:
                break;

            default:
                line.selectIndices[0] = line.selectIndices[1];
            }
            break;

        case KeyEvent.VK_END:
            line.selectIndices[1] = line.value.length();
            switch (ev.getModifiersEx()) {

            case KeyEvent.SHIFT_DOWN_MASK:
            case KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK:
                break;

            default:
                line.selectIndices[0] = line.selectIndices[1];
            }
            break;


        case KeyEvent.VK_ENTER:
            // Enter runs the diagram and returns before normalisation and repaint.
            blockDiagram.process();
            return;


        case KeyEvent.VK_BACK_SPACE:
            // With no selection, the character before the caret is removed; at index 0 the range
            // stays empty. Caret 2 in "s+1" removes the "+", giving "s1", which normalisation
            // turns into "s¹".
            if (selectIdc[0] == selectIdc[1]) {
                selectIdc[0] = StrictMath.max(0, --selectIdc[0]);
            }
            final String str = line.value;
            line.value = str.substring(0, selectIdc[0]);
            line.value += str.substring(selectIdc[1]);
            line.selectIndices[0] = selectIdc[0];
            line.selectIndices[1] = line.selectIndices[0];
            break;


        case KeyEvent.VK_DELETE:
            // With no selection, the character after the caret is removed, clamped to the end of
            // the text.
            if (selectIdc[0] == selectIdc[1]) {
                selectIdc[1] = StrictMath.min(line.value.length(), ++selectIdc[1]);
            }
            final String text = line.value;
            line.value = text.substring(0, selectIdc[0]);
            line.value += text.substring(selectIdc[1]);
            line.selectIndices[0] = selectIdc[0];
            line.selectIndices[1] = line.selectIndices[0];
            break;


        // Shift alone keeps the anchor. Ctrl falls through to collapse both indices at 0, and
        // Ctrl+Shift moves only the caret there; both leave the switch before a layout hit is
        // looked up. Other modifier sets ignore the key.
        case KeyEvent.VK_LEFT:
            switch (ev.getModifiersEx()) {

            case KeyEvent.SHIFT_DOWN_MASK:
                break;

            case KeyEvent.CTRL_DOWN_MASK:
                line.selectIndices[0] = 0;
            case KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK:
                line.selectIndices[1] = 0;
                break edit;

            case 0:
                // This anchor is provisional: when a next hit exists, the block after
                // normalisation collapses the anchor onto the new caret.
                line.selectIndices[0] = StrictMath.max(0, line.selectIndices[1] - 1);
                break;

            default:
                break edit;
            }
            // The hit comes from the layout of the last paint; at the left end it is null and the
            // indices stay as set above.
            hit = line.textLayout.getNextLeftHit(line.selectIndices[1]);
            break;


        case KeyEvent.VK_RIGHT:
            switch (ev.getModifiersEx()) {

            case KeyEvent.SHIFT_DOWN_MASK:
                break;

            case KeyEvent.CTRL_DOWN_MASK:
                // Mirrors the left-arrow cases, using the text length instead of 0.
                line.selectIndices[0] = line.value.length();
            case KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK:
                line.selectIndices[1] = line.value.length();
                break edit;

            case 0:
                line.selectIndices[0] = StrictMath.min(line.value.length(),
                                                       line.selectIndices[1] + 1);
                break;

            default:
                break edit;
            }
            hit = line.textLayout.getNextRightHit(line.selectIndices[1]);
            break;


        default:
            final Character ch = ev.getKeyChar();
            // Only word characters, dots, plus and minus are inserted; other keys change nothing
            // here but still go through normalisation.
            if (ch.toString().matches("[\\w\\.\\+-]")) {

                if (line.selectIndices[0] == line.selectIndices[1]) {
                    line.value = line.value.substring(0, line.selectIndices[0]) + ch +
                                 line.value.substring(line.selectIndices[0]);
                } else {
                    final int minIdx = StrictMath.min(line.selectIndices[0], line.selectIndices[1]);
                    // A selection is replaced by the typed character, starting at its lower end.
                    line.value = line.value.substring(0, minIdx) + ch +
                                 line.value.substring(StrictMath.max(line.selectIndices[0],
                                                                     line.selectIndices[1]));
                    line.selectIndices[0] = minIdx;
                }

                // The caret lands after the inserted character with the selection collapsed;
                // typing "2" after "s" gives "s2" with the caret at 2, shown as "s²".
                line.selectIndices[1] = ++line.selectIndices[0];
            }
            break;
        }

        // Builds an alternation of the superscript digits for the regexes that raise multi-digit
        // exponents.
        String superScript = null;
        final String[] superScripts = new String[] {"\u00b2", "\u00b3", "\u00b9", "\u2070", "\u2074", "\u2075",
                                                    "\u2076", "\u2077", "\u2078", "\u2079"};
        for (final String sup : superScripts) {
            if (superScript == null) {
                superScript = sup;
            } else {
                superScript += "|" + sup;
            }
        }
        // Strips everything except word characters, dot, plus, minus, superscript digits and
        // superscript minus, so spaces are removed too.
        line.value = line.value.replaceAll("[^\\w\\.\\+\\-\u00b2\u00b3\u00b9\u2070\u2074-\u2079\u207b]", "");
        // A minus after e is raised to a superscript minus, marking it as part of the exponent.
        line.value = line.value.replaceAll("e\\-", "e\u207b");
        // A digit right after s, e or a closing parenthesis becomes a superscript exponent digit,
        // as in "s2" to "s²".
        line.value = line.value.replaceAll("(s|e|\\))0", "$1\u2070");
        line.value = line.value.replaceAll("(s|e|\\))1", "$1\u00b9");
        line.value = line.value.replaceAll("(s|e|\\))2", "$1\u00b2");
        line.value = line.value.replaceAll("(s|e|\\))3", "$1\u00b3");
        line.value = line.value.replaceAll("(s|e|\\))4", "$1\u2074");
        line.value = line.value.replaceAll("(s|e|\\))5", "$1\u2075");
        line.value = line.value.replaceAll("(s|e|\\))6", "$1\u2076");
        line.value = line.value.replaceAll("(s|e|\\))7", "$1\u2077");
        line.value = line.value.replaceAll("(s|e|\\))8", "$1\u2078");
        line.value = line.value.replaceAll("(s|e|\\))9", "$1\u2079");
        // A digit following an already raised digit is raised too, one pass per digit from 0 to 9,
        // so "s12" becomes "s¹2" and then "s¹²".
        line.value = line.value.replaceAll("(" + superScript + ")0", "$1\u2070");
        line.value = line.value.replaceAll("(" + superScript + ")1", "$1\u00b9");
        line.value = line.value.replaceAll("(" + superScript + ")2", "$1\u00b2");
        line.value = line.value.replaceAll("(" + superScript + ")3", "$1\u00b3");
        line.value = line.value.replaceAll("(" + superScript + ")4", "$1\u2074");
        line.value = line.value.replaceAll("(" + superScript + ")5", "$1\u2075");
        line.value = line.value.replaceAll("(" + superScript + ")6", "$1\u2076");
        line.value = line.value.replaceAll("(" + superScript + ")7", "$1\u2077");
        line.value = line.value.replaceAll("(" + superScript + ")8", "$1\u2078");
        line.value = line.value.replaceAll("(" + superScript + ")9", "$1\u2079");
        line.value = line.value.replaceAll("\\s+", " ");
        // An emptied row becomes "1", so getFunction never produces an empty numerator or
        // denominator.
        if (line.value.isEmpty()) {
            line.value = "1";
        }
        // After an arrow move the caret takes the hit's index; without Shift the anchor follows
        // it, collapsing the selection.
        if (hit != null) {
            line.selectIndices[1] = hit.getInsertionIndex();

            switch (ev.getModifiersEx()) {

            case KeyEvent.SHIFT_DOWN_MASK:
            case KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK:
                break;

            default:
                line.selectIndices[0] = line.selectIndices[1];
            }
        }
        if (time != null) {
        }
        fireEdit();
        ev.getComponent().repaint();
    }

    @Override
    Element makeElement(final Document xmlDoc) {
        // The id is also registered as an XML ID attribute; the function text and a bounds child
        // complete what the Element constructor reads back.
        final Element out = xmlDoc.createElementNS("http://www.vendor.example/ns/2009/EngLib",
                                                   getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        out.setIdAttributeNS(null, "id", true);
        out.setAttributeNS(null, "function", getFunction());
        out.appendChild(makeBoundsElement(xmlDoc));
        return out;
    }

    /**
     * While dragging in edit mode, the caret of the row under the pointer follows it and its
     * anchor stays put, extending the selection.
     */
    @Override
    public void mouseDragged(MouseEvent ev) {
        LOGGER.finest("editMode: " + editMode + ", " + ev);
        super.mouseDragged(ev);
        if (!editMode) {
            return;
        }
        final Point pt = ev.getPoint();
        if (!contains(pt)) {
            return;
        }
        for (Line line : lines) {
            if (line.bounds.contains(pt)) {
                // Pointer coordinates are made relative to the row's recorded pixel bounds before
                // the layout hit test.
                final TextHitInfo hit = line.textLayout.hitTestChar(pt.x - line.bounds.x,
                                                                    pt.y - line.bounds.y);
                line.selectIndices[1] = hit.getInsertionIndex();
                ev.getComponent().repaint();
                return;
            }
        }
    }

    /**
     * In edit mode a press places a collapsed caret in the row under the pointer and marks every
     * other row as not being edited, which decides the row keyPressed edits.
     */
    @Override
    public void mousePressed(MouseEvent ev) {
        LOGGER.finest(ev.toString());
        if (!editMode) {
            super.mousePressed(ev);
            return;
        }
        final Point point = ev.getPoint();

        for (final Line line : lines) {
            if (line.bounds.contains(point)) {
                final TextHitInfo hit = line.textLayout.hitTestChar(point.x - line.bounds.x,
                                                                    point.y - line.bounds.y);
                line.selectIndices[0] = hit.getInsertionIndex();
                line.selectIndices[1] = line.selectIndices[0];

            } else {
                line.selectIndices[0] = -1;
                line.selectIndices[1] = -1;
            }
        }

        // Focus is requested so the following key presses reach this block.
        ev.getComponent().requestFocusInWindow();
        ev.getComponent().repaint();
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        float margin = font.getSize2D() / 2f;
        float maxWidth = 0;
        float height = margin * 2;
        Graphics2D g2d = (Graphics2D) g.create();
        final FontRenderContext frc = g2d.getFontRenderContext();
        for (Line line : this.lines) {
            line.textLayout = new TextLayout(line.value, font, frc);
            maxWidth = StrictMath.max(maxWidth, line.textLayout.getVisibleAdvance());
            height += line.textLayout.getAscent() + line.textLayout.getDescent() +
                      line.textLayout.getLeading();
        }
        final Rectangle bounds = getBounds();
        bounds.width = (int) (maxWidth + margin * 2);
        // The height is rounded to an even pixel count: a measured height of 37.4 gives
        // round(18.7) = 19, times 2 = 38.
        bounds.height = StrictMath.round(height / 2f) * 2;
        setSize(bounds.getSize());
        super.paintIcon(c, g, x, y);
        // Baseline of the first row: the top margin plus its ascent.
        float ascent = y + margin + lines[0].textLayout.getAscent();
        final float[] centre = new float[] {(float) getCenterX(), (float) getCenterY()};

        g2d.setRenderingHints(Skin.RENDERING_HINTS);

        final Color col = validFunction ? c.getForeground() : new Color(0xaa4400);
        g2d.setColor(col);
        g2d.drawLine(x + (int) margin, (int) centre[1], (int) (bounds.getMaxX() - margin),
                     (int) centre[1]);
        for (final Line line : this.lines) {
            final AffineTransform tr = g2d.getTransform();
            line.textLayout = new TextLayout(line.value, font, frc);
            // Moves the origin to the row's baseline, horizontally centred on the block centre.
            g2d.translate(centre[0] - line.textLayout.getVisibleAdvance() / 2, ascent);
            if (editMode) {
                if (line.selectIndices[0] >= 0 && line.selectIndices[1] >= 0 &&
                    line.selectIndices[0] != line.selectIndices[1]) {
                    g2d.setColor(SELECTION_COLOUR[0]);
                    g2d.fill(line.textLayout.getLogicalHighlightShape(line.selectIndices[0],
                                                                      line.selectIndices[1]));
                }
                if (line.selectIndices[1] >= 0) {
                    g2d.setColor(Color.BLACK);
                    for (final Shape caret : line.textLayout.getCaretShapes(line.selectIndices[1])) {
                        if (caret != null) {
                            g2d.draw(caret);
                        }
                    }
                }
            }
            g2d.setColor(col);
            line.textLayout.draw(g2d, 0, 0);
            // Recorded in component coordinates, which the mouse handlers test against.
            line.bounds = line.textLayout.getPixelBounds(frc, centre[0] - (line.textLayout.getVisibleAdvance() / 2),
                                                         ascent);
            g2d.setTransform(tr);
            // Steps the baseline down by one full row height for the denominator.
            ascent += line.textLayout.getDescent() + line.textLayout.getLeading() + line.textLayout.getAscent();
        }
        g2d.dispose();
    }

    private void parse(String function) {
        // Splitting at the first slash only, "1/(s+1)" gives "1" and "(s+1)", whose outer
        // parentheses are then stripped; text without a slash gets the denominator "1".
        final String[] parts = function.split("/", 2);
        lines[0] = new Line(parts[0]);
        if (parts.length > 1) {
            final Matcher matcher = Pattern.compile("^\\((.+)\\)$").matcher(parts[1]);
            lines[1] = new Line(matcher.matches() ? matcher.group(1) : parts[1]);
        } else {
            lines[1] = new Line("1");
        }
    }

    @Override
    Block.Data process(List<Block.Data> input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        final Block.Data data = input.get(0);
        if (!data.containsSignal()) {
            throw new IllegalArgumentException("This block requires a signal");
        }
        if (!data.SIGNAL.hasConstantTimeStep()) {
            throw new IllegalArgumentException("Signal should have constant time-steps, please resample first");
        }
        if (data.SIGNAL.hasInfinite()) {
            throw new IllegalArgumentException("Signal contains infinite values");
        }
        if (data.SIGNAL.hasNaN()) {
            throw new IllegalArgumentException("Signal contains not-a-number values (division by zero?)");
        }
        validFunction = false;
        double[] values = DSP.transform(data.SIGNAL.getValues(), data.SIGNAL.getTimeStep() / 1000.0, getFunctionValues());
        validFunction = true;
        return new Data(new Signal(data.SIGNAL.getTime(), values, data.SIGNAL.getQuantity(), data.SIGNAL.getUnit(),
                                   data.SIGNAL.getName() + " (transformed)"));
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Reads the function text in the position where writeExternal wrote it, after the
        // base-class state.
        parse(in.readUTF());
    }

    @Override
    double[] step(int index, double[]... input) {
        if (input[0] == null) {
            return null;
        }
        switch (type) {
        case GAIN:
            output[index] = parameters[0] * input[0][index];
            break;

        case EXP_DECAY:
        case POLES_ZEROS:
            if (index == 0) {
                // The first sample has no predecessor, so only the gain is applied.
                output[index] = parameters[0] * input[0][index];

            } else {
                double dt = time[index] - time[index - 1];
                output[index] = ((parameters[1] + dt) * parameters[0] * input[0][index] -
                                 parameters[1] * parameters[0] * input[0][index - 1] +
                                 parameters[2] * output[index - 1])/(parameters[2] + dt);
            }
            // The gain is applied to the input terms, so output[index - 1] in the next step is
            // already scaled and is not scaled again.
            break;

        default:
            throw new AssertionError("Unsupported transfer function type: " + type);
        }
        return output;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Written after the base-class state; readExternal must read in the same order.
        out.writeUTF(getFunction());
    }
}

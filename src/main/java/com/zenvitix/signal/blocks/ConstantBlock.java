/*
 * Implements a diagram block that outputs one constant, typed directly into the block as a number
 * or as a parameter name with an optional leading minus. paintIcon rebuilds the shared TextLayout
 * and textBounds on every paint and sizes the block to fit the text. The key and mouse handlers
 * use that layout for hit testing, so they depend on an earlier paint. SELECT_IDC holds the
 * selection anchor in slot 0 and the caret in slot 1, with -1 meaning no caret. getValue resolves
 * the text each time it is asked, for process, step and the tool tip alike.
 */
package com.zenvitix.signal.blocks;

import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static java.lang.StrictMath.max;
import static java.lang.StrictMath.min;
import static java.lang.StrictMath.round;

/**
 * The <code>ConstantBlock</code> class represents constant block diagram 
 * blocks.
 * 
 * @see Block
 * @see Skin
 */
class ConstantBlock extends Block {

    static final long serialVersionUID = 2212L;
    protected String value;
    protected TextLayout textLayout;
    /** The start and stop index of the selection. */
    protected final int[] SELECT_IDC = { -1, -1 };
    /**
     * Pixel bounds of the text from the last paint, in the painted coordinates; the mouse handlers
     * subtract its origin to get layout-relative points.
     */
    Rectangle textBounds = null;

    /**
     * Creates a <code>ConstantBlock</code> with the value zero.
     */
    public ConstantBlock() {
        this("0");
    }

    /**
     * Creates a <code>ConstantBlock</code> with the specified constant value.
     *
     * @param value the constant value or parameter name.
     */
    ConstantBlock(String value) {
        // Starting size of 28 by 32; paintIcon resizes the block to the text on every paint.
        super(new Rectangle(new Dimension(32 - 4, 32)));
        font = font.deriveFont(DEFAULT_FONT_SIZE * 1.5f);
        this.value = value;
    }

    /**
     * Creates a <code>ConstantBlock</code> from the specified 
     * <code>Element</code>.
     *
     * @param element the <code>Element</code>.
     */
    ConstantBlock(Element element) {
        // The value attribute is used as stored, and the id is parsed as decimal, so a missing or
        // non-numeric id throws NumberFormatException.
        this(element.getAttributeNS(null, "value"));
        ID = Integer.parseInt(element.getAttributeNS(null, "id"), 10);
        setLocation(element);
    }

    /**
     * Returns a copy of this <code>ConstantBlock</code> with the specified ID.
     *
     * @param ID the ID of the copy.
     * @return <code>ConstantBlock</code>
     */
    @Override
    Block copy(int ID) {
        // Only the value text and the new ID are carried over; selection, layout and location
        // start fresh.
        ConstantBlock out = new ConstantBlock(value);
        out.ID = ID;
        return out;
    }

    @Override
    void firePortEvent(Block.Port port) {
        // no ports to be fired
    }

    @Override
    String getElementName() {
        return "constant-block";
    }

    @Override
    public String getToolTipText() {
        switch (status) {
        case FAILURE:
        case WARNING:
            return super.getToolTipText();
	}
        // Outside a diagram only the plain label is shown; inside one, getValue is called and can
        // throw for an unknown parameter name.
        return blockDiagram == null ? "Constant" : "Constant: " + getValue();
    }
    
    /**
     * Returns the value of this <code>ConstantBlock</code>.
     *
     * @return the value of this <code>ConstantBlock</code>.
     */
    double getValue() {
        // Empty text and the single space that paintIcon substitutes for empty text both count as
        // no value, as does the literal NaN.
        if (value.isEmpty() || " ".equals(value) || "NaN".equals(value)) {
            return Double.NaN;
        }
        double out = Num.parseDouble(value);
        // A NaN from Num.parseDouble is taken to mean a parameter name, so the text minus any
        // leading '-' is looked up in the diagram. For example, "-gain" with parameter gain equal
        // to 2.5 returns -2.5. This path needs a non-null blockDiagram.
        if (Double.isNaN(out)) {
            boolean negation = value.startsWith("-");
            String check = negation ? value.substring(1) : value;
            if (blockDiagram.hasParameter(check)) {
                out = (negation ? -1 : 1) * blockDiagram.getParameter(check).
                        getValue();
            } else {
                throw new IllegalArgumentException(
                        "Unknown parameter: " + value);
            }
        }
        return out;
    }

    @Override
    boolean hasEntryPorts() {
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Outside edit mode, or when not in a diagram, keys go to the normal block handling;
        // otherwise the event is consumed so it is not handled again.
        if (blockDiagram == null || !editMode) {
            super.keyPressed(e);
            return;
        }
        e.consume();
        TextHitInfo hitInfo = null;
        int keyCode = e.getKeyCode();
        // The working range puts the lower index first, whichever way the selection was dragged.
        int[] selection = { min(SELECT_IDC[0], SELECT_IDC[1]), max(
            SELECT_IDC[0], SELECT_IDC[1]) };
        String value = this.value;
        keys: switch (keyCode) {
        case 8: // Backspace
            if (selection[0] == selection[1]) {
                // With no selection, Backspace widens the range one character to the left, clamped
                // at 0. With "12.5" and the caret at 2 the range becomes 1..2, giving "1.5" with
                // the caret at 1.
                selection[0] = max(0, --selection[0]);
            }
            value = value.substring(0, selection[0]) + value.substring(
                selection[1]);
            SELECT_IDC[0] = selection[0];
            SELECT_IDC[1] = selection[0];
            break;
        case KeyEvent.VK_ENTER: 
            // Enter runs the diagram and returns at once, skipping the trim, edit event and
            // repaint below.
            blockDiagram.process();
            return;
        case KeyEvent.VK_END:
            switch (value) {
            // A single-space value is only the painting placeholder, so End leaves the indices
            // alone.
            case " ":
                break;
            default:
                SELECT_IDC[1] = value.length();
                // Shift or Ctrl+Shift keep the anchor so the selection grows; any other modifiers
                // collapse it onto the caret.
                switch (e.getModifiersEx()) {
                case KeyEvent.SHIFT_DOWN_MASK:
                case InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK:
                    break;
                default:
                    SELECT_IDC[0] = SELECT_IDC[1];
                }
            }
            break;
        case KeyEvent.VK_HOME:
            SELECT_IDC[1] = 0;
            switch (e.getModifiersEx()) {
            case KeyEvent.SHIFT_DOWN_MASK:
            case InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK:
                break;
            default:
                SELECT_IDC[0] = SELECT_IDC[1];
            }
            break;
        case KeyEvent.VK_LEFT: // left arrow
            switch (e.getModifiersEx()) {
            // With no modifiers, the caret later moves to the next left hit and the anchor
            // collapses onto it. If there is no left hit, only the anchor moves, one left of the
            // caret and clamped at 0.
            case 0:
                SELECT_IDC[0] = max(0, SELECT_IDC[1] - 1);
                break;
            case KeyEvent.SHIFT_DOWN_MASK: 
                break;
            case InputEvent.CTRL_DOWN_MASK: 
                // Ctrl falls through so both indices go to 0. Ctrl+Shift moves only the caret,
                // keeping the anchor, and neither case uses hit info.
                SELECT_IDC[0] = 0;
            case InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK: 
                SELECT_IDC[1] = 0;
                break keys;
            default: 
                break keys;
            }
            hitInfo = textLayout.getNextLeftHit(SELECT_IDC[1]);
            break;
        case KeyEvent.VK_RIGHT: 
            switch (value) {
            case " ":
                break;
            default:
                switch (e.getModifiersEx()) {
                case 0:
                    // Mirrors the left arrow case, with value.length() as the clamp and the target
                    // for Ctrl.
                    SELECT_IDC[0] = min(value.length(), SELECT_IDC[1] + 1);
                    break;
                case KeyEvent.SHIFT_DOWN_MASK: 
                    break;
                case InputEvent.CTRL_DOWN_MASK: 
                    SELECT_IDC[0] = value.length();
                case InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK: 
                    SELECT_IDC[1] = value.length();
                    break keys;
                default: 
                    break keys;
                }
                hitInfo = textLayout.getNextRightHit(SELECT_IDC[1]);
            }
            break;
        case 45: // minus
        case 109: // numeric pad minus
            // A minus is accepted only when the selection starts at 0. It replaces the selected
            // text and leaves the caret after the sign. Any other key char with these codes falls
            // through to the full stop case.
            if (e.getKeyChar() == '-') {
            if (selection[0] != 0) {
                return;
            }
            value = "-" + value.substring(selection[1]);
            SELECT_IDC[0] = 1;
            SELECT_IDC[1] = 1;
            break;
            }
        case 46: // full stop
        case 110: // numeric pad full stop
            // A second decimal point is refused. Other chars fall through to the Ctrl+A check and
            // then to plain insertion.
            if (e.getKeyChar() == '.' && value.contains(".")) {
                return;
            }
        case KeyEvent.VK_A:
            switch (e.getModifiersEx()) {
            case InputEvent.CTRL_DOWN_MASK: 
                SELECT_IDC[0] = 0;
                SELECT_IDC[1] = value.length();
                break keys;
            default:
                break;
            }
        default:
            Character c = e.getKeyChar();
            // Only word characters and '.' are inserted, so both digits and parameter names can be
            // typed. Nothing may go in front of a leading minus.
            if (c.toString().matches("[\\w\\.]")) {
                if (SELECT_IDC[0] == 0 && value.startsWith("-")) {
                    return;
                }
                if (SELECT_IDC[0] == SELECT_IDC[1]) {
                    value = value.substring(0, SELECT_IDC[0]) + e.
                            getKeyChar() + value.substring(SELECT_IDC[0]);
                } else {
                    int start = min(SELECT_IDC[0], SELECT_IDC[1]);
                    value = value.substring(0, start) + e.getKeyChar() + 
                            value.substring(max(SELECT_IDC[0], SELECT_IDC[1]));
                    SELECT_IDC[0] = start;
                }
                // After insertion the caret and anchor both sit just past the new character.
                SELECT_IDC[1] = ++SELECT_IDC[0];
            }
            break;
        case 127: // delete
            if (selection[0] == selection[1]) {
                // With no selection, Delete widens the range one character to the right, clamped
                // at the text length.
                selection[1] = min(value.length(), ++selection[1]);
            }
            value = value.substring(0, selection[0]) + value.substring(
                selection[1]);
            SELECT_IDC[0] = selection[0];
            SELECT_IDC[1] = selection[0];
            break;
        }
        // A hit from the arrow keys places the caret. The modifiers then decide whether the anchor
        // follows or stays put to extend the selection.
        if (hitInfo != null) {
            SELECT_IDC[1] = hitInfo.getInsertionIndex();
            switch (e.getModifiersEx()) {
            case KeyEvent.SHIFT_DOWN_MASK:
            case InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK:
                break;
            default:
                SELECT_IDC[0] = SELECT_IDC[1];
            }
        }
        // Trimming also removes the single-space placeholder. The edit event fires only on a real
        // change, and both indices are then clamped to the new length.
        value = value.trim();
        if (!this.value.equals(value)) {
            fireEdit();
        }
        this.value = value;
        int length = value.length();
        SELECT_IDC[0] = min(length, SELECT_IDC[0]);
        SELECT_IDC[1] = min(length, SELECT_IDC[1]);
        e.getComponent().repaint();
    }
    
    @Override
    Element makeElement(Document document) {
        // Writes the same value and id attributes that the Element constructor reads back.
        Element out = document.createElementNS(
                "http://www.engineering.example/ns/2009/HumEngLib", 
                getElementName());
        out.setAttributeNS(null, "id", Integer.toString(ID));
        // Marks id as an XML ID attribute so the element can be found by getElementById.
        out.setIdAttributeNS(null, "id", true);
        out.setAttributeNS(null, "value", value);
        out.appendChild(makeBoundsElement(document));
        return out;
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        if (!editMode) {
            return;
        }
        Point p = e.getPoint();
        // Dragging moves only the caret, so the anchor set on press stays fixed; points outside
        // the text are ignored.
        if (textBounds.contains(p)) {
            TextHitInfo hitInfo = textLayout.hitTestChar(p.x - textBounds.x, 
                    p.y - textBounds.y);
            SELECT_IDC[1] = hitInfo.getInsertionIndex();
            e.getComponent().repaint();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        Point p = e.getPoint();
        // A click on a selected block places both caret and anchor at the clicked character, or at
        // 0 over the placeholder. Otherwise the indices are set to -1, which hides the caret.
        if (isSelected()) {
            TextHitInfo hitInfo = textLayout.hitTestChar(p.x - textBounds.x, 
                    p.y - textBounds.y);
            SELECT_IDC[0] = hitInfo.getInsertionIndex();
            switch (value) {
            case " ":
                SELECT_IDC[0] = 0;
                break;
            default:                
            }
            SELECT_IDC[1] = SELECT_IDC[0];
        } else  {
            SELECT_IDC[0] = -1;
            SELECT_IDC[1] = -1;
        }
        // Focus is requested so that the following key events reach keyPressed.
        e.getComponent().requestFocusInWindow();
        e.getComponent().repaint();
    }
    
    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {
        if (value.isEmpty()) {
            // This replaces the stored value, which getValue reads as NaN and keyPressed trims
            // away.
            value = " "; // TextLayout requires a non-empty string
        }
        float offset = font.getSize2D() / 2;
        Graphics2D g2D = (Graphics2D) g.create();

        FontRenderContext context = g2D.getFontRenderContext();
        textLayout = new TextLayout(value, font, context);

        float height = (float) textLayout.getBounds().getHeight();
        
        // Padding of half the font size goes on each side, and the height is rounded to an even
        // number. With offset 9 and a text height of 13, (13 + 18) / 2 = 15.5 rounds to 16, giving
        // a height of 32.
        Dimension dimension = new Dimension((int) (textLayout.
                getVisibleAdvance() + 2 * offset), round((height + 2 * offset) /
                2) * 2);
        setSize(dimension);
        // The baseline is set so that the text's visible height is centred vertically in the box.
        float[] origin = { x + offset, y + (dimension.height + height) / 2 };
        
        paintBackground(new Rectangle(x, y, dimension.width, dimension.height), 
                component, g2D);

        g2D.translate(origin[0], origin[1]);
        g2D.setRenderingHints(Skin.RENDERING_HINTS);
        
        if (editMode) {
            if (SELECT_IDC[0] >= 0 && SELECT_IDC[1] >= 0 && SELECT_IDC[0] != 
                    SELECT_IDC[1]) {
                g2D.setColor(SELECTION_COLOUR[0]);
                g2D.fill(textLayout.getLogicalHighlightShape(SELECT_IDC[0], 
                    SELECT_IDC[1]));
            }
            if (SELECT_IDC[1] >= 0) {
                g2D.setColor(Color.BLACK);
                // Caret shapes are drawn only for an index inside the layout. The second shape is
                // null when the caret is not split, hence the skip.
                if (SELECT_IDC[1] <= textLayout.getCharacterCount()) {
                    for (Shape caretShape : textLayout.getCaretShapes(SELECT_IDC[1])) {
                        if (caretShape == null) continue;
                        g2D.draw(caretShape);
                    }
                }
            }
        }
        
        g2D.setColor(component.getForeground());
        textLayout.draw(g2D, 0, 0);
        // Saves where the text was drawn so that later mouse events can be mapped onto character
        // positions.
        textBounds = textLayout.getPixelBounds(context, origin[0], origin[1]);

        g2D.dispose();
    }

    @Override
    Data process(List<Data> input) {
        return new Data(getValue());
    }

   @Override
    public void readExternal(ObjectInput in) throws IOException, 
            ClassNotFoundException {
        super.readExternal(in);
        // Reads in the same order writeExternal writes: the superclass state first, then the
        // value.
        value = in.readUTF();
    }

    @Override
    double[] step(int k, double[]... input) {
        // Writes the current value into slot k of the block's output array and returns that array.
        output[k] = getValue();
        return output;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(value);
    }
}

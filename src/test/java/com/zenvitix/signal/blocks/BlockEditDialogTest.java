/*
 * Tests block edit panels and mouse handling in the block diagram editor. setUp calls
 * Licensed.grant, then builds a diagram and a visible 900x700 editor on the event dispatch thread,
 * and tearDown disposes the editor. Test bodies touch Swing only through edt. Edits are judged by
 * comparing each block's serialized XML before and after. A drag test then checks the wiring of
 * two blocks and the value the diagram computes.
 */
package com.zenvitix.signal.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.signal.DSP;
import com.zenvitix.signal.Licensed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Each block's edit dialog opens on a double click and takes an edit; two blocks connect by a
 * mouse drag from an output to an input.
 */
class BlockEditDialogTest {

    /**
     * Created in setUp and disposed in tearDown, so each test gets a fresh editor.
     */
    BlockDiagramGUI editor;

    BlockDiagram diagram;

    @BeforeEach
    void setUp() throws Exception {
        Licensed.grant();
        // invokeAndWait blocks until the lambda has run, so both fields are assigned before any
        // test starts.
        SwingUtilities.invokeAndWait(() -> {
            diagram = new BlockDiagram();
            editor = new BlockDiagramGUI(diagram, null);
            editor.setSize(900, 700);
            editor.setVisible(true);
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> editor.dispose());
    }

    /**
     * Runs the callable through BlockDiagramEditorTest.edt and returns its result.
     */
    static <T> T edt(Callable<T> call) throws Exception {
        return BlockDiagramEditorTest.edt(call);
    }

    /**
     * Serializes the block's element as the sole root of a new DOM document. Every tag beginning
     * with <bounds is then removed, so moving a block alone never makes two snapshots differ.
     */
    static String xml(Block block) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(block.makeElement(doc));
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString().replaceAll("<bounds[^>]*>", "");
    }

    /**
     * Depth-first search that tests each child before descending into it and returns the first
     * enabled, visible instance of the type. It returns null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isEnabled() && c.isVisible()) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T t = find((Container) c, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Calls the diagram's listeners directly instead of posting to the event queue. Presses and
     * releases go to mouse listeners and drags to motion listeners; any other id does nothing. The
     * clicks value becomes the event's click count.
     */
    void mouse(int id, int x, int y, int clicks) {
        MouseEvent event = new MouseEvent(diagram, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1);
        for (MouseListener listener : diagram.getMouseListeners()) {
            if (id == MouseEvent.MOUSE_PRESSED) {
                listener.mousePressed(event);
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                listener.mouseReleased(event);
            }
        }
        if (id == MouseEvent.MOUSE_DRAGGED) {
            for (MouseMotionListener listener : diagram.getMouseMotionListeners()) {
                listener.mouseDragged(event);
            }
        }
    }

    /** Types the character into the field as the keyboard does: pressed, typed, released. */
    static void type(JTextField field, char c) {
        // KEY_TYPED events must carry VK_UNDEFINED, so only the pressed and released events get
        // the real key code.
        int code = KeyEvent.getExtendedKeyCodeForChar(c);
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, code, c));
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, code, c));
    }

    @Test
    void typedNamesAndGainsAndBothTimeLimitsAreKept() throws Exception {
        // The proportional gain starts as "2", and the assertion expects "25" once '5' is typed
        // into the first text field found.
        PidBlock pid = new PidBlock(PidBlock.Form.PARALLEL, "2", "0", "0", "");
        Subsystem subsystem = new Subsystem();
        // The start time is 1000 and the end time is 3000. Populating this block's panel must
        // leave both values in the XML.
        ResampleBlock resample = new ResampleBlock(500, new long[]{1000, 3000}, DSP.Interpolate.LINEAR, DSP.Extrapolate.NOT);
        edt(() -> {
            // key events reach only a field that is shown
            JDialog dialog = new JDialog(editor);
            JPanel panel = new JPanel();
            pid.populateEditPanel(panel);
            dialog.add(panel);
            dialog.pack();
            dialog.setVisible(true);
            type(find(panel, JTextField.class), '5');
            // The same shown dialog is reused for the subsystem panel, so its name field can also
            // receive key events.
            dialog.remove(panel);
            panel = new JPanel();
            subsystem.populateEditPanel(panel);
            dialog.add(panel);
            dialog.pack();
            JTextField name = find(panel, JTextField.class);
            // setText puts the text in place first, so typing 'p' must append it to give "Pump".
            name.setText("Pum");
            type(name, 'p');
            dialog.dispose();
            // This panel is never added to a window; the test only checks that populating it
            // leaves both time limits as they were.
            resample.populateEditPanel(new JPanel());
            return null;
        });
        assertTrue(xml(pid).contains("proportional-gain=\"25\""), xml(pid));
        assertTrue(xml(subsystem).contains("\"Pump\""), xml(subsystem));
        assertTrue(xml(resample).contains("start-time=\"1000\"") && xml(resample).contains("end-time=\"3000\""), xml(resample));
    }

    @Test
    void editDialogsAndDragConnection() throws Exception {
        // double click each registered block: its dialog (where it has one) takes the first edit
        List<String> changed = new ArrayList<>();
        for (Block sample : Block.BLOCKS) {
            edt(() -> {
                diagram.selectAll(true);
                // The values are copied into a list first, so removeBlock does not change the map
                // while it is being iterated.
                new ArrayList<>(diagram.BLOCKS.values()).forEach(diagram::removeBlock);
                Block block = sample.copy(-1);
                block.setLocation(new Point(100, 100));
                // addBlock returns the key, and the block stored under that key is what gets
                // clicked and compared.
                Block placed = diagram.BLOCKS.get(diagram.addBlock(block));
                // The diagram is painted synchronously before the block's bounds are read for the
                // click point.
                diagram.paintImmediately(diagram.getVisibleRect());
                String before = xml(placed);
                int x = (int) placed.getBounds().getCenterX(), y = (int) placed.getBounds().getCenterY();
                // A single click followed by a second press and release with click count 2 forms
                // the double click.
                mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
                mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
                mouse(MouseEvent.MOUSE_PRESSED, x, y, 2);
                mouse(MouseEvent.MOUSE_RELEASED, x, y, 2);
                // Each showing dialog gets exactly one change, tried in this order: spinner, then
                // combo box, then check box. The combo index wraps around; with three items, index
                // 2 goes to (2+1)%3 = 0.
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        Container pane = ((JDialog) window).getContentPane();
                        JSpinner spinner = find(pane, JSpinner.class);
                        JComboBox<?> combo = find(pane, JComboBox.class);
                        JCheckBox check = find(pane, JCheckBox.class);
                        if (spinner != null) {
                            spinner.setValue(spinner.getNextValue());
                        } else if (combo != null) {
                            combo.setSelectedIndex((combo.getSelectedIndex() + 1) % combo.getItemCount());
                        } else if (check != null) {
                            check.doClick();
                        }
                        window.dispose();
                    }
                }
                // Any difference in the XML counts as an accepted edit and records the block's
                // class name.
                if (!before.equals(xml(placed))) {
                    changed.add(placed.getClass().getSimpleName());
                }
                return null;
            });
        }
        // containsAll only requires these five names; other blocks may also appear in the list.
        assertTrue(changed.containsAll(List.of("LogicBlock", "TimerBlock", "FilterBlock", "MemoryBlock", "PidBlock")), changed::toString);

        // drag from the constant's output onto the gain: one connection, and the gain computes 3 * 2
        edt(() -> {
            new ArrayList<>(diagram.BLOCKS.values()).forEach(diagram::removeBlock);
            return null;
        });
        // The keys returned by addBlock are kept so the blocks can be looked up and the gain run
        // later.
        int c = edt(() -> diagram.addBlock(new ConstantBlock("3")));
        int g = edt(() -> diagram.addBlock(new GainBlock("2")));
        edt(() -> {
            diagram.BLOCKS.get(c).setLocation(new Point(100, 100));
            diagram.BLOCKS.get(g).setLocation(new Point(400, 100));
            diagram.paintImmediately(diagram.getVisibleRect());
            // The press lands on the centre of the constant's output shape. Two drags, one through
            // x=250 and one to the gain's centre, precede the release there.
            Rectangle out = diagram.BLOCKS.get(c).outputShape.getBounds();
            Rectangle in = diagram.BLOCKS.get(g).getBounds();
            mouse(MouseEvent.MOUSE_PRESSED, (int) out.getCenterX(), (int) out.getCenterY(), 1);
            mouse(MouseEvent.MOUSE_DRAGGED, 250, (int) in.getCenterY(), 1);
            mouse(MouseEvent.MOUSE_DRAGGED, (int) in.getCenterX(), (int) in.getCenterY(), 1);
            mouse(MouseEvent.MOUSE_RELEASED, (int) in.getCenterX(), (int) in.getCenterY(), 1);
            return null;
        });
        // Exactly one connection must result from the single drag.
        assertEquals(1, diagram.CONNS.size());
        assertEquals(6, BlockDiagramEditorTest.run(diagram, g).SCALAR);
    }
}

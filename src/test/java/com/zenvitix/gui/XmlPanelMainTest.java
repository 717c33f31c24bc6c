/*
 * Runs XmlPanel.main on a result file copied from the test resources into FileIO.TEST_DIR, and
 * checks how the panel renders it: titled boxes for nested elements, editable text fields with
 * highlight colours, combo boxes that are red for some values, and a table of formatted numbers.
 * It then checks that edits are written back as DOM attribute values and reported to a node
 * listener. It also checks that setDocument on the shown panel lays out a new document with
 * separate tables. Component lookups reuse Animate3DTest.find, so results come in depth-first
 * order.
 */
package com.zenvitix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.FileIO;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;

/** The XML panel shows a result file as nested boxes with editable fields and highlights. */
class XmlPanelMainTest {

    /**
     * Name of the test resource, which is copied into TEST_DIR under the same name for main to
     * show.
     */
    private static final String NAME = "6-9000hl_2x1_iso_600c_1stbidpackage_a06r0.out.xml";

    @Test
    void showsResultFileAsEditableNestedBoxes() throws Exception {
        FileIO.TEST_DIR.mkdirs();
        // REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier run.
        try (InputStream in = XmlPanelMainTest.class.getResourceAsStream(NAME)) {
            Files.copy(in, FileIO.TEST_DIR.toPath().resolve(NAME), StandardCopyOption.REPLACE_EXISTING);
        }
        XmlPanel.main(new String[0]);
        // The frame is identified by its title, the fully qualified XmlPanel class name; get()
        // fails if no such frame is showing.
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && XmlPanel.class.getName().equals(f.getTitle())).findFirst().get();
        try {
            XmlPanel panel = Animate3DTest.find(frame.getContentPane(), XmlPanel.class, p -> true).get(0);
            List<String> titles = new ArrayList<>();
            Animate3DTest.find(panel, JPanel.class, p -> p.getBorder() instanceof TitledBorder)
                    .forEach(p -> titles.add(((TitledBorder) p.getBorder()).getTitle()));
            // Exactly two titled boxes, in tree order "inlet" then "result".
            assertEquals(List.of("inlet", "result"), titles);

            JTextField pressure = Animate3DTest.find(panel, JTextField.class, t -> "1.013".equals(t.getText())).get(0);
            assertTrue(pressure.isEditable());
            // The fields for 1.013 and 40 carry the highlight colour (255, 204, 153); the field
            // for "V-1" does not.
            assertEquals(new Color(255, 204, 153), pressure.getBackground());
            assertEquals(1, Animate3DTest.find(panel, JLabel.class, l -> "bar".equals(l.getText())).size());
            assertEquals(new Color(255, 204, 153), Animate3DTest.find(panel, JTextField.class, t -> "40".equals(t.getText())).get(0).getBackground());
            assertTrue(!Animate3DTest.find(panel, JTextField.class, t -> "V-1".equals(t.getText())).get(0).getBackground().equals(new Color(255, 204, 153)));

            // Combo boxes with four items are taken in tree order. The second one and the one
            // showing "yes" are red; the first one is not.
            List<JComboBox> services = Animate3DTest.find(panel, JComboBox.class, c -> c.getItemCount() == 4);
            assertEquals("HPSH", services.get(0).getSelectedItem());
            assertEquals("IP Drum", services.get(1).getSelectedItem());
            assertNotEquals(Color.RED, services.get(0).getBackground());
            assertEquals(Color.RED, services.get(1).getBackground());
            assertEquals(Color.RED, Animate3DTest.find(panel, JComboBox.class, c -> "yes".equals(c.getSelectedItem())).get(0).getBackground());
            // The expected cell text goes through Skin.format, so it follows the same number
            // formatting as the table.
            assertEquals(Skin.format(500.0), String.valueOf(Animate3DTest.find(panel, JTable.class, t -> true).get(0).getValueAt(0, 0)));

            // an edit is written back into the document and reported
            List<String> changed = new ArrayList<>();
            // Each reported node is cast to Attr, so these edits must land in attributes. The
            // listener records the new values in the order they arrive.
            panel.addNodeListener(event -> changed.add(((Attr) event.getNode()).getValue()));
            JTextField name = Animate3DTest.find(panel, JTextField.class, t -> "Demo".equals(t.getText())).get(0);
            SwingUtilities.invokeAndWait(() -> {
                name.setText("Demo 2");
                // Calling focusLost by hand commits the text field, as leaving the field would,
                // without needing real keyboard focus.
                for (java.awt.event.FocusListener listener : name.getFocusListeners()) {
                    listener.focusLost(new FocusEvent(name, FocusEvent.FOCUS_LOST));
                }
                services.get(1).setSelectedItem("LP Drum");
            });
            assertEquals(List.of("Demo 2", "LP Drum"), changed);

            // a new document on the shown panel is laid out; each of two tables keeps its own rows,
            // and cells that only look numeric stay as written
            String two = "<r><result><table><tr><th>a</th></tr><tr><td>-</td></tr></table>"
                    + "<table><tr><th>b</th></tr><tr><td>1.2.3</td></tr><tr><td>.</td></tr></table></result></r>";
            org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(two)));
            SwingUtilities.invokeAndWait(() -> panel.setDocument(document));
            // An empty task queued after setDocument waits for any layout work that setDocument
            // itself queued on the event thread.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(panel.rootPanel.getWidth() > 0);
            List<JTable> tables = Animate3DTest.find(panel, JTable.class, t -> true);
            assertEquals(List.of("-", "1.2.3", "."), List.of(tables.get(0).getValueAt(0, 0),
                    tables.get(1).getValueAt(0, 0), tables.get(1).getValueAt(1, 0)));
            // Row counts of 1 and 2 show that each table kept its own rows rather than sharing one
            // model.
            assertEquals(List.of(1, 2), List.of(tables.get(0).getRowCount(), tables.get(1).getRowCount()));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}

/*
 * Opens Edit Signal for a 2500-sample signal from the Trends table's popup. Edits to meta data and
 * values are checked against the shared Signal object and the Trends table. The test then checks
 * paging, regular-expression search, the annotation colour cell, and Discard. The first
 * event-thread block sets the quantity and unit that the final check expects to survive the
 * discard.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ToolsUi.clickPopupItem;
import static com.zenvitix.signal.ToolsUi.find;
import static com.zenvitix.signal.ToolsUi.rightClick;
import static com.zenvitix.signal.ToolsUi.waitForFrame;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.gui.ColorTableCellRenderer;
import com.zenvitix.gui.Skin;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/**
 * Edit Signal, opened from the Trends table popup, edits the meta data, the paged sample
 * table, finds values by regular expression, discards samples and shows annotation colours.
 */
class EditSignalTest {

    /**
     * The field's listener reacts to key release, so after setText a synthetic KEY_RELEASED is
     * dispatched to apply the text as typing would.
     */
    private static void type(final JTextField field, final String text) {
        field.setText(text);
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void editsMetaDataValuesSearchesDiscardsAndShowsColours() throws Exception {
        Licensed.grant();
        // Each value equals its index, so row i shows i, which the search and discard checks rely
        // on.
        final double[] values = new double[2500];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        final Signal signal = new Signal(new long[] {0, 1000}, values, null, null, "Flow", "F1");
        signal.ANNOTATIONS.add(new Annotation(Annotation.Type.POINT, 5000, "trip", new Color(0x80ff0000, true), "pump trip"));
        final TrendGUI trends = edt(() -> new TrendGUI(Collections.singletonList(signal)));
        try {
            edt(() -> { trends.setBounds(0, 0, 600, 450); trends.setVisible(true); return null; });
            // Row 0, column 1 of the Trends table; the click lands 2 pixels inside that cell.
            final Rectangle cell = edt(() -> trends.TABLE.getCellRect(0, 1, true));
            rightClick(trends.TABLE, new Point(cell.x + 2, cell.y + 2));
            clickPopupItem("Edit Signal...");
            final EditGUI gui = waitForFrame(EditGUI.class);
            // The values table is told apart from the annotation table by its three columns.
            final JTable valuesTable = find(gui.getContentPane(), JTable.class, t -> t.getColumnCount() == 3);
            final JTable annTable = find(gui.getContentPane(), JTable.class, t -> t != valuesTable);
            // Not the first unit, which refilling the unit list would select.
            final Signal.Unit unit = new ArrayList<>(Signal.Quantity.TEMPERATURE.getUnits()).get(1);

            edt(() -> {
                // Tag, description, quantity with unit, and sample-hold change the signal in
                // place, and the Trends table follows.
                final JTextField[] fields = {
                    find(gui.getContentPane(), JTextField.class, f -> "F1".equals(f.getText())),
                    find(gui.getContentPane(), JTextField.class, f -> "Flow".equals(f.getText()))};
                type(fields[0], "F2");
                type(fields[1], "Feed flow");
                assertEquals("F2", signal.getTag());
                assertEquals("Feed flow", signal.getName());
                // Column 3 of the Trends table model shows the tag, so the rename is visible there
                // at once.
                assertEquals("F2", trends.TABLE.getModel().getValueAt(0, 3));
                final JComboBox<?> quantities = find(gui.getContentPane(), JComboBox.class, c -> c.getItemAt(0) instanceof Signal.Quantity);
                final JComboBox<?> units = find(gui.getContentPane(), JComboBox.class, c -> c != quantities);
                quantities.setSelectedItem(Signal.Quantity.TEMPERATURE);
                units.setSelectedItem(unit);
                assertEquals(Signal.Quantity.TEMPERATURE, signal.getQuantity());
                assertEquals(unit, signal.getUnit());
                // The sample-hold box is the only check box in the window.
                find(gui.getContentPane(), JCheckBox.class, b -> true).doClick();
                assertTrue(signal.isSampleHold());

                // The first page holds 1000 rows; scrolling to the end loads the next.
                assertEquals(1000, valuesTable.getRowCount());
                final JScrollPane scroll = (JScrollPane) javax.swing.SwingUtilities.getAncestorOfClass(JScrollPane.class, valuesTable);
                // Dragging the scroll bar to its maximum loads the second page of 1000 rows.
                scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getMaximum());
                assertEquals(2000, valuesTable.getRowCount());

                // Values and times are edited through the table's own editors.
                valuesTable.editCellAt(3, 2);
                ((JTextField) valuesTable.getEditorComponent()).setText("42.5");
                valuesTable.getCellEditor().stopCellEditing();
                assertEquals(42.5, signal.VALUES[3]);
                // The time column takes ISO instant text; 4.5 s after the epoch is 4500 ms, which
                // is checked once the event has finished.
                valuesTable.editCellAt(4, 1);
                ((JTextField) valuesTable.getEditorComponent()).setText("1970-01-01T00:00:04.500Z");
                valuesTable.getCellEditor().stopCellEditing();
                return null;
            });
            // The message includes row 5's time to help read a failure.
            assertEquals(4500, signal.TIME[4], "time column edited as " + edt(() -> valuesTable.getValueAt(5, 1)));

            edt(() -> {
                // Searching down for 42.5 from row 1500 wraps to its row and keeps the loaded rows;
                // searching for 2345 then selects its row beyond the loaded page.
                final JTextField search = find(gui.getContentPane(), JTextField.class, f -> f.getColumns() == 8);
                final AbstractButton down = find(gui.getContentPane(), AbstractButton.class, b -> b.getAction() != null
                        && "Go Down".equals(b.getAction().getValue(javax.swing.Action.NAME)));
                // No row below 1500 matches 42\.5, since every value there is a whole number, so
                // the downward search wraps to row 3.
                valuesTable.setRowSelectionInterval(1500, 1500);
                search.setText("42\\.5");
                down.doClick();
                assertEquals(3, valuesTable.getSelectedRow());
                assertEquals(2000, valuesTable.getRowCount());
                // The first row after row 3 whose value text contains 2345 is row 2345, beyond the
                // 2000 loaded rows, so the table loads further to select it.
                search.setText("2345");
                down.doClick();
                assertEquals(2345, valuesTable.getSelectedRow());

                // The colour column shows the annotation colour.
                assertEquals(1, annTable.getRowCount());
                // The colour column is found by its identifier, not by a fixed position.
                final int colour = annTable.getColumnModel().getColumnIndex("colour");
                final Component shown = annTable.prepareRenderer(annTable.getCellRenderer(0, colour), 0, colour);
                assertTrue(shown instanceof ColorTableCellRenderer);
                assertEquals(new Color(0x80ff0000, true), shown.getBackground());
                assertEquals(Skin.getHexAlphaColor(new Color(0x80ff0000, true)), ((javax.swing.JLabel) shown).getText());

                // Discard drops the selected samples; the Trends window gets the shorter signal.
                valuesTable.setRowSelectionInterval(0, 9);
                return null;
            });
            final Rectangle row = edt(() -> valuesTable.getCellRect(2, 2, true));
            // The right-click falls on row 2, inside the selected rows 0 to 9, so Discard acts on
            // all ten of them.
            rightClick(valuesTable, new Point(row.x + 2, row.y + 2));
            clickPopupItem("Discard");
            // 2500 − 10 = 2490 in the editor and in the Trends window's copy.
            assertEquals(2490, (int) edt(() -> gui.getSignal().NUMBER_OF_VALUES));
            assertEquals(2490, (int) edt(() -> trends.AXES.SIGNALS.get(0).NUMBER_OF_VALUES));
            // Row 0 held the value 0.0; after the discard the first row shows a later value.
            assertFalse(edt(() -> valuesTable.getValueAt(0, 2)).equals(0.0));
            // The unit chosen earlier must survive the discard rather than reset to the quantity's
            // first unit.
            assertEquals(unit, edt(() -> gui.getSignal().getUnit()));
        } finally {
            ToolsUi.disposeAll();
        }
    }
}

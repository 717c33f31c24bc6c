/*
 * Serves a POI sheet to a JTable in pages. The constructor loads the first page. When the model is
 * added as an adjustment listener on the table's vertical scroll bar, adjustmentValueChanged
 * appends the next page each time the bar reaches its end. rowCount and the row header list model
 * always grow together, and each growth is followed by a rows-inserted event. The column count and
 * column names are fixed from the rows of the first page.
 */
package com.zenvitix.excel;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Paged model: rows load pageSize at a time as the view scrolls to the bottom, up to the sheet's
 * last row.
 */
class XlsTableModel
        extends AbstractTableModel
        implements AdjustmentListener {

    private final Sheet SHEET;
    private int rowCount;
    private int colCount;
    /**
     * pageSize is both the size of the first load and each later step; with 2500 sheet rows the
     * count goes 1000, 2000, 2500.
     */
    private final int pageSize = 1_000;
    private final String[] COL_NAMES;
    final JList<String> ROW_HEADER_VIEW;
    private final DefaultListModel<String> ROW_HEADER_MODEL;

    XlsTableModel(Sheet sheet) {
        this.SHEET = sheet;
        this.rowCount = Math.min(pageSize, sheetRowCount());
        int colCount = 0;
        // Columns are counted over the first page only, and colCount is never changed afterwards,
        // so cells beyond it in later rows are not shown.
        for (int j = 0; j < rowCount; j++) {
            Row row = sheet.getRow(j);
            if (row != null) {
                colCount = Math.max(colCount, row.getLastCellNum());
            }
        }
        this.colCount = colCount;
        COL_NAMES = CellRef.getColumnNames(colCount);
        ROW_HEADER_MODEL = new DefaultListModel<>();
        for (int i = 0; i < rowCount; i++) {
            ROW_HEADER_MODEL.add(i, String.valueOf(i + 1));
        }
        ROW_HEADER_VIEW = new JList<>(ROW_HEADER_MODEL);
        // A fully transparent colour together with setOpaque(false) lets the scroll pane's
        // background show through behind the row numbers.
        ROW_HEADER_VIEW.setBackground(new java.awt.Color(0, 0, 0, 0));
        ROW_HEADER_VIEW.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        ROW_HEADER_VIEW.setEnabled(false);
        ROW_HEADER_VIEW.setFixedCellHeight((int) SHEET.getDefaultRowHeightInPoints());
        ROW_HEADER_VIEW.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        ROW_HEADER_VIEW.setOpaque(false);
        ROW_HEADER_VIEW.setSelectionBackground(ROW_HEADER_VIEW.getBackground());
        ROW_HEADER_VIEW.setSelectionForeground(ROW_HEADER_VIEW.getForeground());
        DefaultListCellRenderer renderer = (DefaultListCellRenderer) ROW_HEADER_VIEW.getCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent event) {
        // The cast requires the model to be registered only for a JScrollBar's adjustment events.
        JScrollBar scrollBar = (JScrollBar) event.getSource();
        int value = scrollBar.getValue();
        int visAmount = scrollBar.getVisibleAmount();
        int maximum = scrollBar.getMaximum();
        // Loading starts only within one unit of the bottom: with maximum 20000 and visible amount
        // 500 the limit is 19499, so values of 19499 and above go on to load.
        if ((value < (maximum - visAmount) - 1)) {
            return;
        }
        // Once every row up to the last is loaded, further scrolling adds nothing.
        if (rowCount >= sheetRowCount()) {
            return;
        }
        int rowCount0 = rowCount;
        rowCount = Math.min(rowCount + pageSize, sheetRowCount());
        // The header list is extended before the event is fired, so the table and its row numbers
        // stay the same length when the table reacts.
        ROW_HEADER_MODEL.ensureCapacity(rowCount);
        for (int i = rowCount0; i < rowCount; i++) {
            ROW_HEADER_MODEL.add(i, String.valueOf(i + 1));
        }
        // Firing the insert for only the new range lets the table add rows without rebuilding the
        // rows already shown.
        fireTableRowsInserted(rowCount0, rowCount - 1);
    }

    private int sheetRowCount() {
        // An empty sheet's last row number is -1, so it has no rows.
        return SHEET.getLastRowNum() + 1;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public Class getColumnClass(int column) {
        return Cell.class;
    }

    @Override
    public int getColumnCount() {
        return colCount;
    }

    @Override
    public String getColumnName(int column) {
        return COL_NAMES[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        Row sheetRow = SHEET.getRow(row);
        if (sheetRow == null) {
            return "";
        }
        // RETURN_NULL_AND_BLANK gives null for an absent cell, which becomes an empty string,
        // while blank cells still come back as Cell objects for the renderer.
        Cell out = sheetRow.getCell(column, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);
        if (out == null) {
            return "";
        }
        return out;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}

/*
 * Shows each sheet of an Apache POI workbook as a read-only JTable on its own tab, with the tabs
 * along the bottom. open clears any existing tabs. For each sheet it then builds an inner
 * XlsTableModel and a table whose columns all render POI Cell values through one lambda renderer.
 * Each table gets column widths from the sheet and sits in a scroll pane whose row header is the
 * model's numbered JList. The renderer copies each cell's fill colour and font into the Swing
 * component it returns. main loads one workbook file on the event dispatch thread and shows the
 * pane in a frame.
 */
package com.zenvitix.excel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class WorkbookPane extends JTabbedPane {

    public WorkbookPane() {
        // BOTTOM places the sheet tabs below the tables, and SCROLL_TAB_LAYOUT keeps many sheets
        // on one scrolling tab row instead of wrapping them onto several rows.
        super(BOTTOM, SCROLL_TAB_LAYOUT);
    }

    /**
     * Tabs are added in sheet index order, so tab i shows sheet i and carries that sheet's name.
     */
    public void open(Workbook workbook, JProgressBar... progressBars) {
        final int SHEET_COUNT = workbook.getNumberOfSheets();
        final String[] SHEET_NAMES = new String[SHEET_COUNT];
        // Clearing first means a second call to open replaces the previous workbook's tabs rather
        // than adding to them.
        removeAll();
        for (int i = 0; i < SHEET_COUNT; i++) {
            SHEET_NAMES[i] = workbook.getSheetName(i);
            final Sheet SHEET = workbook.getSheetAt(i);
            // This resolves to the inner XlsTableModel declared below, which shadows the top-level
            // class of the same name in this package, so MODEL.ROW_HEADER_VIEW is the inner
            // model's list.
            final XlsTableModel MODEL = new XlsTableModel(SHEET);
            final JTable TABLE = new JTable(MODEL);
            TABLE.setAutoCreateRowSorter(false);
            // AUTO_RESIZE_OFF keeps the preferred widths set below instead of squeezing every
            // column into the viewport, so a wide sheet scrolls horizontally.
            TABLE.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            TABLE.setBackground(Color.WHITE);
            TABLE.setCellSelectionEnabled(true);
            TABLE.setGridColor(Color.LIGHT_GRAY);
            TABLE.setRowSorter(null);
            // The selection colours equal the normal ones, so a selected cell looks unchanged, and
            // the thick focus border drawn by the renderer marks the active cell instead.
            TABLE.setSelectionBackground(Color.WHITE);
            TABLE.setSelectionForeground(Color.BLACK);
            TABLE.setShowGrid(true);
            JTableHeader header = TABLE.getTableHeader();
            header.setReorderingAllowed(false);
            // The cast requires the look and feel's header renderer to be a
            // DefaultTableCellRenderer; any other renderer type throws ClassCastException here.
            DefaultTableCellRenderer headRenderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
            headRenderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
            // A fresh DefaultTableCellRenderer is made on every call, so the border, colour and
            // font set for one cell cannot carry over to the next cell drawn.
            TableCellRenderer cellRenderer = (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) -> {
                DefaultTableCellRenderer r = new DefaultTableCellRenderer();
                JComponent out = new JLabel();
                try {
                    // If the default renderer throws ArrayIndexOutOfBoundsException, the exception
                    // is dropped and the blank JLabel made above is styled and returned instead.
                    out = (JComponent) r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
                }
                // Both borders take 11 pixels per side (3 of line plus 8 empty when focused), so
                // the text stays in place as focus moves between cells.
                if (hasFocus) {
                    out.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 3), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
                } else {
                    out.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
                }
                // Only POI Cell values are styled; the empty strings the model returns for missing
                // rows or cells keep the default look.
                if (value != null && (value instanceof Cell)) {
                    Cell cell = (Cell) value;
                    CellStyle cellStyle = cell.getCellStyle();
                    org.apache.poi.ss.usermodel.Color fillColor = cellStyle.getFillForegroundColorColor();
                    byte[] rgb = null;
                    // XSSF colours give RGB bytes directly, while for HSSF the palette triplet of
                    // shorts is narrowed to bytes; for any other colour type rgb stays null and
                    // the background is left alone.
                    if (fillColor instanceof XSSFColor) {
                        XSSFColor xc = (XSSFColor) fillColor;
                        rgb = xc.getRGB();
                    } else if (fillColor instanceof org.apache.poi.hssf.util.HSSFColor) {
                        org.apache.poi.hssf.util.HSSFColor hc = (org.apache.poi.hssf.util.HSSFColor) fillColor;
                        short[] triplet = hc.getTriplet();
                        rgb = new byte[triplet.length];
                        for (int k = 0; k < triplet.length; k++) {
                            rgb[k] = (byte) triplet[k];
                        }
                        // An all-zero triplet is replaced by white, and an all-0xff triplet (each
                        // byte -1 after the cast) by black.
                        if (rgb[0] == 0 && rgb[1] == 0 && rgb[2] == 0) {
                            rgb = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff};
                        } else if (rgb[0] == -1 && rgb[1] == -1 && rgb[2] == -1) {
                            rgb = new byte[]{0, 0, 0};
                        }
                    }
                    if (rgb != null) {
                        int[] rgbInts = new int[rgb.length];
                        for (int k = 0; k < rgb.length; k++) {
                            rgbInts[k] = rgb[k];
                            // Java bytes are signed, so channel values above 127 come back
                            // negative and adding 256 restores the 0 to 255 range; for example
                            // (byte) 0xC8 is -56 and becomes 200.
                            rgbInts[k] += rgbInts[k] < 0 ? 256 : 0;
                        }
                        out.setBackground(new Color(rgbInts[0], rgbInts[1], rgbInts[2]));
                    }
                    // The font is looked up in the cell's own workbook by the style's font index,
                    // so the cell shows its workbook font name and point size.
                    Font ssFont = cell.getSheet().getWorkbook().getFontAt(cellStyle.getFontIndexAsInt());
                    // BOLD is 1 and ITALIC is 2, so adding them gives 3, the same value as BOLD |
                    // ITALIC, for bold italic text.
                    int style = (ssFont.getBold() ? java.awt.Font.BOLD : 0) + (ssFont.getItalic() ? java.awt.Font.ITALIC : 0);
                    java.awt.Font font = new java.awt.Font(ssFont.getFontName(), style, ssFont.getFontHeightInPoints());
                    // Any underline kind above zero, single or double, is shown as a single
                    // underline, since only UNDERLINE_ON is applied.
                    if (ssFont.getUnderline() > 0) {
                        Map<TextAttribute, Object> map = new HashMap<>();
                        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                        font = font.deriveFont(map);
                    }
                    out.setFont(font);
                }
                return out;
            };
            // The renderer is registered for Cell.class, and the model reports Cell.class for
            // every column, so this renderer draws all cells.
            TABLE.setDefaultRenderer(Cell.class, cellRenderer);
            TableColumnModel colModel = TABLE.getColumnModel();
            // Table column j takes the width of sheet column j - 1, starting at j = 1, so table
            // column 0 keeps its default width. POI widths are in 1/256 of a character, so
            // dividing by 32 assumes 8 pixels per character: a width of 2560 (ten characters)
            // becomes 80 pixels.
            for (int j = 1; j < colModel.getColumnCount(); j++) {
                try {
                    int width = SHEET.getColumnWidth(j - 1) / 32;
                    colModel.getColumn(j).setPreferredWidth(width);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
            JScrollPane scrollPane = new JScrollPane(TABLE);
            scrollPane.setBorder(null);
            scrollPane.setOpaque(false);
            // The row header list scrolls vertically with the table and shows the 1-based row
            // number beside each row.
            scrollPane.setRowHeaderView(MODEL.ROW_HEADER_VIEW);
            scrollPane.setViewportBorder(null);
            add(SHEET_NAMES[i], scrollPane);
            setOpaque(false);
        }
    }

    public static void main(String[] args) {
        final File file = new File("K:\\Data\\Samples\\sample workbook.xls");
        // Workbook loading and all Swing setup run on the event dispatch thread, where Swing
        // components are meant to be created.
        SwingUtilities.invokeLater(() -> {
            Workbook workbook;
            try {
                workbook = WorkbookFactory.create(file);
            } catch (IOException ex) {
                // On a read failure the stack trace is printed, and the lambda returns before any
                // window is created.
                ex.printStackTrace(System.err);
                return;
            }
            WorkbookPane workbookPane = new WorkbookPane();
            workbookPane.open(workbook);
            JFrame frame = new JFrame("WorkbookPane test - " + file.getName());
            // DISPOSE_ON_CLOSE releases the frame's resources when it is closed instead of exiting
            // the JVM directly.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(workbookPane, BorderLayout.CENTER);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Table model over a whole sheet, sized once at construction from every row; cell values are
     * fetched from the sheet on each getValueAt call.
     */
    class XlsTableModel extends AbstractTableModel {

        private final Sheet SHEET;
        private final int ROW_COUNT;
        private final int COL_COUNT;
        private final String[] COL_NAMES;
        private final String[] ROW_NAMES;
        final JList<String> ROW_HEADER_VIEW;

        XlsTableModel(Sheet sheet) {
            this.SHEET = sheet;
            // Rows run from 0 to the sheet's last row number, so rows absent in between still get
            // a numbered, empty line.
            this.ROW_COUNT = sheet.getLastRowNum() + 1;
            int colCount = 0;
            // The column count is the largest last cell number among rows 0 to ROW_COUNT - 1.
            // Rows missing from the sheet are skipped.
            for (int j = 0; j < ROW_COUNT; j++) {
                Row row = sheet.getRow(j);
                if (row != null) {
                    // getLastCellNum is one past the last cell index, so it is already a count;
                    // for a row with no cells it is -1, which the max with 0 ignores.
                    colCount = Math.max(colCount, row.getLastCellNum());
                }
            }
            this.COL_COUNT = colCount;
            // COL_NAMES must have at least COL_COUNT entries, because getColumnName indexes it
            // directly.
            COL_NAMES = CellRef.getColumnNames(COL_COUNT);
            // A throwaway JTable supplies the look and feel's default row height and font, so the
            // row header lines up with the table's rows.
            JTable protoTable = new JTable();
            ROW_NAMES = new String[ROW_COUNT];
            for (int i = 0; i < ROW_COUNT; i++) {
                // Row labels are 1-based, so sheet row 0 is shown as 1.
                ROW_NAMES[i] = String.format("%d", i + 1);
            }
            ROW_HEADER_VIEW = new JList<>(ROW_NAMES);
            // Disabling the list and matching its selection colours to the normal ones keeps the
            // header from selecting or highlighting rows on clicks.
            ROW_HEADER_VIEW.setEnabled(false);
            ROW_HEADER_VIEW.setFixedCellHeight(protoTable.getRowHeight());
            ROW_HEADER_VIEW.setFont(protoTable.getFont());
            ROW_HEADER_VIEW.setForeground(Color.BLACK);
            ROW_HEADER_VIEW.setSelectionBackground(ROW_HEADER_VIEW.getBackground());
            ROW_HEADER_VIEW.setSelectionForeground(ROW_HEADER_VIEW.getForeground());
            DefaultListCellRenderer renderer = (DefaultListCellRenderer) ROW_HEADER_VIEW.getCellRenderer();
            renderer.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public int getRowCount() {
            return ROW_COUNT;
        }

        @Override
        public Class getColumnClass(int column) {
            return Cell.class;
        }

        @Override
        public int getColumnCount() {
            return COL_COUNT;
        }

        @Override
        public String getColumnName(int column) {
            return COL_NAMES[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A missing row, or a column at or past the row's last cell number, yields an empty
            // string. Within that range getCell can still return null for an absent cell, which
            // the default renderer draws as empty text.
            Row row = SHEET.getRow(rowIndex);
            if (row == null) {
                return "";
            }
            return columnIndex < row.getLastCellNum() ? row.getCell(columnIndex) : "";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every column, including column 0, is read-only.
            switch (columnIndex) {
                case 0:
                    return false;
                default:
                    return false;
            }
        }
    }
}

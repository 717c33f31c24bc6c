/*
 * Shows an Excel workbook as tabs along the bottom, one per sheet, each holding a JTable over an
 * XlsTableModel inside a scroll pane. open clears any earlier tabs, then for each sheet builds the
 * table and sizes its columns from the sheet. It installs a renderer that copies each cell's fill
 * colour and font from its POI style. The model also listens to the vertical scroll bar and
 * supplies the row header. main opens one workbook in a frame on the event thread.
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * A multiple-page pane to show the contents of an Excel workbook.
 */
public class WorkbookPage extends JTabbedPane {

    public WorkbookPage() {
        super(BOTTOM, SCROLL_TAB_LAYOUT);
    }

    /**
     * Calling this again with another workbook shows only that workbook's sheets. Tab titles are
     * the sheet names in sheet order.
     */
    public void open(Workbook workbook, JProgressBar... progressBars) {
        removeAll();
        int numberOfSheets = workbook.getNumberOfSheets();
        String[] sheetNames = new String[numberOfSheets];
        for (int i = 0; i < numberOfSheets; i++) {
            sheetNames[i] = workbook.getSheetName(i);
            Sheet sheet = workbook.getSheetAt(i);
            XlsTableModel tableModel = new XlsTableModel(sheet);
            JTable table = new JTable(tableModel);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            table.setAutoCreateRowSorter(false);
            table.setBackground(Color.WHITE);
            table.setCellSelectionEnabled(true);
            table.setGridColor(Color.LIGHT_GRAY);
            // The default row height in points is cut to whole pixels, so 15.75 gives 15.
            table.setRowHeight((int) sheet.getDefaultRowHeightInPoints());
            table.setRowSorter(null);
            // The selection colours match the normal ones, so a selected cell looks unchanged and
            // only the focus border marks the current cell.
            table.setSelectionBackground(Color.WHITE);
            table.setSelectionForeground(Color.BLACK);
            table.setShowGrid(true);
            JTableHeader header = table.getTableHeader();
            header.setReorderingAllowed(false);
            DefaultTableCellRenderer headRenderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
            headRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            // Builds a fresh DefaultTableCellRenderer on each call, so the font, colour and border
            // set here on one cell never carry over to the next. If that renderer throws
            // ArrayIndexOutOfBoundsException, the blank JLabel is used instead.
            TableCellRenderer cellRenderer = (table1, value, isSelected, hasFocus, row, column) -> {
                DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
                JComponent out = new JLabel();
                try {
                    out = (JComponent) renderer.getTableCellRendererComponent(table1, value, isSelected, hasFocus, row, column);
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
                // Both borders come to 11 pixels on each side, 3 of line plus 8 of space when
                // focused, so the text stays in place as the focus moves.
                if (hasFocus) {
                    out.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color.BLACK, 3),
                            BorderFactory.createEmptyBorder(8, 8, 8, 8)
                    ));
                } else {
                    out.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
                }
                // Styling applies only when the model hands over a POI Cell; any other value keeps
                // the plain rendering.
                if (value != null && value instanceof Cell) {
                    Cell cell = (Cell) value;
                    CellStyle cellStyle = cell.getCellStyle();
                    org.apache.poi.ss.usermodel.Color fillColor = cellStyle.getFillForegroundColorColor();
                    byte[] rgb = null;
                    if (fillColor instanceof XSSFColor) {
                        XSSFColor xssfColor = (XSSFColor) fillColor;
                        rgb = xssfColor.getRGB();
                    }
                    else if (fillColor instanceof HSSFColor) {
                        HSSFColor hssfColor = (HSSFColor) fillColor;
                        short[] triplet = hssfColor.getTriplet();
                        rgb = new byte[triplet.length];
                        for (int k = 0; k < triplet.length; k++) {
                            // Triplet entries run from 0 to 255, and the byte cast turns 255 into
                            // -1, which is why white is tested as -1 below.
                            rgb[k] = (byte) triplet[k];
                        }
                        // black and white are swapped for HSSF fills
                        if (rgb[0] == 0 && rgb[1] == 0 && rgb[2] == 0) {
                            rgb = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff};
                        }
                        else if (rgb[0] == -1 && rgb[1] == -1 && rgb[2] == -1) {
                            rgb = new byte[]{0, 0, 0};
                        }
                    }
                    if (rgb != null) {
                       int[] rgbInts = new int[rgb.length];
                        for (int k = 0; k < rgb.length; k++) {
                            rgbInts[k] = rgb[k];
                            // Java bytes are signed, so 256 is added to negatives to get the 0 to
                            // 255 range that Color needs: -1 becomes 255 and -128 becomes 128.
                            rgbInts[k] += (rgbInts[k] < 0 ? 256 : 0);
                        }
                        // A fill that is neither an XSSF nor an HSSF colour leaves rgb null, and
                        // the background is left as it was.
                        out.setBackground(new Color(rgbInts[0], rgbInts[1], rgbInts[2]));
                    }
                    Font ssFont = cell.getSheet().getWorkbook().getFontAt(cellStyle.getFontIndexAsInt());
                    // Bold and italic are separate bits, so a bold italic font gets BOLD + ITALIC,
                    // which is 3.
                    int style = (ssFont.getBold() ? java.awt.Font.BOLD : 0) + (ssFont.getItalic() ? java.awt.Font.ITALIC : 0);
                    java.awt.Font font = new java.awt.Font(ssFont.getFontName(), style, ssFont.getFontHeightInPoints());
                    // Any POI underline kind above none is shown as a single AWT underline.
                    if (ssFont.getUnderline() > 0) {
                        Map<TextAttribute, Object> map = new HashMap<>();
                        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                        font = font.deriveFont(map);
                    }
                    out.setFont(font);
                    return out;
                }
                return out;
            };
            table.setDefaultRenderer(Cell.class, cellRenderer);
            TableColumnModel colModel = table.getColumnModel();
            // Table column 0 is skipped, and column j takes its width from sheet column j - 1.
            // Sheet widths come in 1/256 of a character, so dividing by 32 turns 2560, ten
            // characters, into 80 pixels. A failure on one column is printed, and the loop goes
            // on.
            for (int j = 1; j < colModel.getColumnCount(); j++) {
                try {
                    int width = sheet.getColumnWidth(j - 1) / 32;
                    colModel.getColumn(j).setPreferredWidth(width);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
            JScrollPane scrollPane = new JScrollPane(table);
            // The model receives the scroll bar's adjustment events and supplies the row header
            // view shown beside the table.
            scrollPane.getVerticalScrollBar().addAdjustmentListener(tableModel);
            scrollPane.setOpaque(false);
            scrollPane.setRowHeaderView(tableModel.ROW_HEADER_VIEW);
            scrollPane.setViewportBorder(null);
            add(sheetNames[i], scrollPane);
            setOpaque(false);
        }
    }

    public static void main(String[] args) {
        File file = new File(
                "C:\\Users\\testuser\\Test\\sample_workbook.xls");
        try {
            // Nimbus is used when it is installed; otherwise the current look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException exception) {
            System.err.print(exception);
        }
        // The workbook is loaded and the frame built on the event dispatch thread. If loading
        // fails, the stack trace is printed and no window is shown.
        SwingUtilities.invokeLater(() -> {
            final Workbook workbook;
            try {
                workbook = WorkbookFactory.create(file);
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                return;
            }
            final WorkbookPage workbookPane = new WorkbookPage();
            workbookPane.open(workbook);
            JFrame frame = new JFrame("WorkbookPane test - " + file.getName());
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(workbookPane, BorderLayout.CENTER);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    enum DataType {
        BOOLEAN, DATE, ERROR, INLINE_STRING, NUMBER, SHARED_STRING_INDEX, FORMULA;

        /**
         * A null code maps to NUMBER, the same as "n", and any code not listed, such as "x",
         * raises AssertionError.
         */
        static DataType getInstance(String value) {
            if (value == null) {
                return NUMBER;
            }
            switch (value) {
                case "b":
                    return BOOLEAN;
                case "d":
                    return DATE;
                case "e":
                    return ERROR;
                case "inlineStr":
                    return INLINE_STRING;
                case "n":
                    return NUMBER;
                case "s":
                    return SHARED_STRING_INDEX;
                case "str":
                    return FORMULA;
                default:
                    throw new AssertionError("Unsupported data type: " + value);
            }
        }
    }
}

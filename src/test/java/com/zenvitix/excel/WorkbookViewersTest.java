/*
 * Writes a small two-sheet workbook in each file format, opens it in the workbook viewers and
 * checks tab titles, table size and cell values. write always builds the same layout, so a row
 * count of 4 and a column count of 5 hold in both tests: the last row is index 3 and the farthest
 * cell is in column 4. The .xls file is read into a Workbook that WorkbookPage and WorkbookPane
 * both open. XlsxWorkbookPage instead takes the File and fills its tables later, so that test
 * polls before it reads anything.
 */
package com.zenvitix.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbook viewers show each sheet of a workbook in its own tab. */
class WorkbookViewersTest {

    @TempDir
    Path dir;

    /**
     * Fills the given new workbook, saves it to the file and then closes it; saving has to come
     * before close.
     */
    private static File write(Workbook workbook, File file) throws Exception {
        Sheet first = workbook.createSheet("Data");
        first.createRow(0).createCell(0).setCellValue("tag");
        first.getRow(0).createCell(1).setCellValue(2.5);
        // After an empty row, a plain number beyond the first row's cells.
        first.createRow(3).createCell(4).setCellValue(12345);
        workbook.createSheet("Empty");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        workbook.close();
        // SXSSF keeps its rows in temporary files, which dispose removes once the workbook is
        // written.
        if (workbook instanceof SXSSFWorkbook) {
            ((SXSSFWorkbook) workbook).dispose();
        }
        return file;
    }

    /**
     * Assumes every tab is a JScrollPane whose view is a JTable; any other tab component ends in a
     * ClassCastException.
     */
    private static JTable table(javax.swing.JTabbedPane pane, int tab) {
        return (JTable) ((JScrollPane) pane.getComponentAt(tab)).getViewport().getView();
    }

    @Test
    void xlsSheetsOpenInTabsOfBothViewers() throws Exception {
        File file = write(new HSSFWorkbook(), dir.resolve("book.xls").toFile());
        try (Workbook workbook = WorkbookFactory.create(file)) {
            WorkbookPage page = new WorkbookPage();
            page.open(workbook);
            assertEquals(2, page.getTabCount());
            assertEquals("Data", page.getTitleAt(0));
            // WorkbookPage gives back the POI Cell itself as the table value, not its text.
            assertEquals(2.5, ((Cell) table(page, 0).getValueAt(0, 1)).getNumericCellValue());
            assertEquals(4, table(page, 0).getRowCount());
            assertEquals(5, table(page, 0).getColumnCount());

            WorkbookPane pane = new WorkbookPane();
            pane.open(workbook);
            // Opening the same workbook twice still leaves two tabs, so a second open replaces the
            // earlier tabs instead of adding to them.
            pane.open(workbook);
            assertEquals(2, pane.getTabCount());
            assertEquals("tag", ((Cell) table(pane, 0).getValueAt(0, 0)).getStringCellValue());
            assertEquals(4, table(pane, 0).getRowCount());
            assertEquals(5, table(pane, 0).getColumnCount());
            // A numeric cell prints as a double, so 12345 shows as "12345.0".
            assertEquals("12345.0", String.valueOf(table(pane, 0).getValueAt(3, 4)));
        }
    }

    /** Shared strings (XSSF) and inline strings (SXSSF) both show; a number without date style is no date. */
    @Test
    void xlsxSheetsAreParsedInTheBackground() throws Exception {
        for (Workbook workbook : new Workbook[] {new XSSFWorkbook(), new SXSSFWorkbook()}) {
            File file = write(workbook, dir.resolve(workbook.getClass().getSimpleName() + ".xlsx").toFile());
            // The table is fetched before parsing ends, and the checks below rely on this same
            // JTable being filled later.
            XlsxWorkbookPage page = new XlsxWorkbookPage(file);
            assertEquals("Data", page.getTitleAt(0));
            JScrollPane scrollPane = (JScrollPane) page.getComponentAt(0);
            JTable table = table(page, 0);
            // The row count label appears once the sheet is parsed.
            for (int i = 0; i < 100 && scrollPane.getCorner(JScrollPane.LOWER_LEADING_CORNER) == null; i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> { });
            }
            assertEquals(4, table.getRowCount());
            assertEquals("tag", String.valueOf(table.getValueAt(0, 0)));
            // Values are compared as text here, so the check holds whatever object type the
            // background parser puts in the cells.
            assertEquals("2.5", String.valueOf(table.getValueAt(0, 1)));
            assertEquals("12345.0", String.valueOf(table.getValueAt(3, 4)));
        }
    }
}

package com.zenvitix.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbook viewers show each sheet of a workbook in its own tab. */
class WorkbookViewersTest {

    @TempDir
    Path dir;

    private static File write(Workbook workbook, File file) throws Exception {
        Sheet first = workbook.createSheet("Data");
        first.createRow(0).createCell(0).setCellValue("tag");
        first.getRow(0).createCell(1).setCellValue(2.5);
        workbook.createSheet("Empty");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        workbook.close();
        return file;
    }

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
            assertEquals(2.5, ((Cell) table(page, 0).getValueAt(0, 1)).getNumericCellValue());

            WorkbookPane pane = new WorkbookPane();
            pane.open(workbook);
            pane.open(workbook);
            assertEquals(2, pane.getTabCount());
            assertEquals("tag", ((Cell) table(pane, 0).getValueAt(0, 0)).getStringCellValue());
        }
    }

    @Test
    void xlsxSheetsAreParsedInTheBackground() throws Exception {
        File file = write(new XSSFWorkbook(), dir.resolve("book.xlsx").toFile());
        XlsxWorkbookPage page = new XlsxWorkbookPage(file);
        assertEquals("Data", page.getTitleAt(0));
        JTable table = table(page, 0);
        for (int i = 0; i < 100 && !"2.5".equals(String.valueOf(table.getRowCount() > 0 ? table.getValueAt(0, 1) : "")); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertTrue(table.getRowCount() >= 1);
        assertEquals("tag", String.valueOf(table.getValueAt(0, 0)));
        assertEquals("2.5", String.valueOf(table.getValueAt(0, 1)));
    }
}

/*
 * Builds small spreadsheets and a semicolon text table that share a layout of three header rows
 * (name, tag, unit) and two hourly data rows. Each file goes through the File > Import menu, and
 * the two resulting signals are checked. importWith opens an empty trends window, picks the menu
 * item and the file, optionally sets the units-row spinner, presses Import and disposes the
 * window. The xls run sets the units row to 3 and checks that it is stored in the TrendGUI config;
 * the xlsx run leaves the spinner alone yet expects the same units, so it depends on that stored
 * setting.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ImportDriver.await;
import static com.zenvitix.signal.ImportDriver.choose;
import static com.zenvitix.signal.ImportDriver.click;
import static com.zenvitix.signal.ImportDriver.importMenu;
import static com.zenvitix.signal.ImportDriver.signals;
import static com.zenvitix.signal.ImportDriver.tag;
import static com.zenvitix.signal.TrendsImportTest.assertSignal;
import static com.zenvitix.signal.TrendsImportTest.at;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Import of spreadsheets and text tables, whose import settings are kept for the next import. */
class TrendsSpreadsheetImportTest {

    @TempDir
    Path dir;

    /**
     * Expected times of the two data rows, one hour apart.
     */
    static final long[] TIME = {at("10:00:00"), at("11:00:00")};

    /**
     * Writes a sheet named "data" into the temp directory: rows 0 to 2 hold names, tags and units,
     * and rows 3 and 4 hold a date cell plus flow and power values.
     */
    File workbook(Workbook workbook, String name) throws Exception {
        CellStyle date = workbook.createCellStyle();
        // With a date format on the cell, the numeric time value is read as a date and not as a
        // plain number.
        date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
        Sheet sheet = workbook.createSheet("data");
        String[][] head = {{"Time", "Flow", "Power"}, {"", "FT101", "LT201"}, {"", "kg/s", "MW"}};
        for (int r = 0; r < 3; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < 3; c++) {
                row.createCell(c).setCellValue(head[r][c]);
            }
        }
        // Data row r gets hour 10+r, flow 1.5+r and power 20+r, so r=1 gives 11:00, 2.5 and 21.
        for (int r = 0; r < 2; r++) {
            Row row = sheet.createRow(3 + r);
            row.createCell(0).setCellValue(LocalDateTime.of(2024, 2, 1, 10 + r, 0));
            row.getCell(0).setCellStyle(date);
            row.createCell(1).setCellValue(1.5 + r);
            row.createCell(2).setCellValue(20 + r);
        }
        File file = dir.resolve(name).toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    /** Imports through the menu item; a units row, if given, is set in the import window first. */
    List<Signal> importWith(String item, File file, int unitsRow) throws Exception {
        TrendGUI gui = TrendsUi.open(null);
        try {
            importMenu(gui, item);
            choose(file);
            // Zero leaves the import window as it opened, so whatever units row the last import
            // saved is used.
            if (unitsRow > 0) {
                JFrame frame = await(JFrame.class, f -> f.getTitle().equals("Import - " + file.getName()));
                SwingUtilities.invokeAndWait(() -> {
                    List<JSpinner> spinners = new ArrayList<>();
                    ImportDriver.collectAll(frame, JSpinner.class, spinners);
                    // The fourth spinner found in the import window's component order is the one
                    // set as the units row.
                    spinners.get(3).setValue(unitsRow);
                });
            }
            click("Import - ", "Import");
            return signals(gui, 2);
        } finally {
            ImportDriver.dispose(gui);
        }
    }

    @Test
    void xlsThenXlsxWithTheSavedSettings() throws Exception {
        List<Signal> xls = importWith("Spreadsheet...", workbook(new HSSFWorkbook(), "plant.xls"), 3);
        assertSignal(tag(xls, "FT101"), "Flow", Signal.Unit.kg_s, TIME, 1.5, 2.5);
        assertSignal(tag(xls, "LT201"), "Power", Signal.Unit.MW, TIME, 20, 21);
        // The units row chosen in the window is stored under UNITS in the TrendGUI config map.
        assertEquals(3, DCS.XlsImport.getMap(SignalMeta.getConfig(TrendGUI.class)).get(DCS.XlsImport.UNITS));

        List<Signal> xlsx = importWith("Spreadsheet...", workbook(new XSSFWorkbook(), "plant.xlsx"), 0);
        assertSignal(tag(xlsx, "FT101"), "Flow", Signal.Unit.kg_s, TIME, 1.5, 2.5);
        assertSignal(tag(xlsx, "LT201"), "Power", Signal.Unit.MW, TIME, 20, 21);
    }

    @Test
    void txtTableWithItsSettingsSaved() throws Exception {
        // Same layout as the workbook, but as semicolon-separated lines, with the tag and unit
        // rows led by labels instead of empty cells.
        File file = Files.write(dir.resolve("plant.txt"), Arrays.asList(
                "Time;Flow;Power",
                "Tag;FT101;LT201",
                "Unit;kg/s;MW",
                "2024/02/01 10:00:00;1.5;20",
                "2024/02/01 11:00:00;2.5;21")).toFile();
        List<Signal> txt = importWith("TXT File...", file, 3);
        assertSignal(tag(txt, "FT101"), "Flow", Signal.Unit.kg_s, TIME, 1.5, 2.5);
        assertSignal(tag(txt, "LT201"), "Power", Signal.Unit.MW, TIME, 20, 21);
        assertEquals(3, DCS.TxtImport.getMap(SignalMeta.getConfig(TrendGUI.class)).get(DCS.TxtImport.UNITS));
    }
}

/*
 * Exports the fixture signals of one Trends window through File > Export Data as CSV, MAT, XLSX
 * and XLS. Each file is then read back with an independent reader: plain text lines for CSV,
 * JMatIO for the MAT file, and Apache POI for both spreadsheet kinds. The export helper arranges
 * the file chooser answer before the menu click and then waits for a finished file, so every
 * format goes through the same sequence.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.chooseWhenShown;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLNumericArray;
import com.jmatio.types.MLStructure;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Export Data writes CSV, MAT, XLS and XLSX that read back with the signals. */
class TrendsExportDataTest {

    /**
     * chooseWhenShown must be registered before clickLater, because the chooser only opens after
     * the click. The wait needs the file to exist, be non-empty and have no ".part" sibling, which
     * is taken as a write still in progress. The short sleep adds a margin before reading.
     */
    static void export(TrendGUI trend, String entry, File file) throws Exception {
        chooseWhenShown(file);
        clickLater(item(trend, "File", "Export Data", entry));
        await(() -> file.exists() && !new File(file.getPath() + ".part").exists() && file.length() > 0);
        Thread.sleep(200);
    }

    @Test
    void exportsReadBack(@TempDir Path dir) throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        try {
            File csv = dir.resolve("out.csv").toFile();
            export(trend, "Comma-Separated Values...", csv);
            List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            // The header starts with tag and name of each signal in turn, F1 with Flow and then L1
            // with Level.
            assertTrue(lines.get(0).startsWith("F1,Flow,L1,Level"), lines.get(0));
            // Three header lines plus one line for each of the four samples.
            assertEquals(3 + 4, lines.size());
            // The fourth line is the first sample: time 0 with 1.0 for F1, then time 0 with 5.0
            // for L1, with an optional trailing comma.
            assertTrue(lines.get(3).matches("0,1\\.0,0,5\\.0,?"), lines.get(3));

            File mat = dir.resolve("out.mat").toFile();
            export(trend, "MATLAB...", mat);
            // The export is expected to hold one structure array named S, with one element per
            // signal.
            MLStructure s = (MLStructure) new MatFileReader(mat).getMLArray("S");
            assertEquals(2, s.getN());
            // Element indices are zero-based, so element 1 is the second signal, L1.
            assertEquals("L1", ((MLChar) s.getField("tag", 1)).getString(0));
            MLNumericArray<?> values = (MLNumericArray<?>) s.getField("values", 0);
            // Index 3 of the first signal's values is its fourth value, 4.0.
            assertEquals(4.0, values.get(3).doubleValue());

            // Both names use the same menu entry, and the extension selects the workbook kind.
            // WorkbookFactory.create reads either kind.
            for (String name : new String[] {"out.xlsx", "out.xls"}) {
                File xls = dir.resolve(name).toFile();
                export(trend, "Spreadsheet...", xls);
                try (Workbook book = WorkbookFactory.create(xls)) {
                    Sheet sheet = book.getSheetAt(0);
                    // The sheet text only feeds the failure message.
                    String text = sheet.toString();
                    double[] found = new double[4];
                    int n = 0;
                    for (org.apache.poi.ss.usermodel.Row row : sheet) {
                        for (org.apache.poi.ss.usermodel.Cell cell : row) {
                            // Keeps numeric cells in column index 1 whose value lies from 1 to 4,
                            // and at most four of them. Other columns and larger numbers are
                            // passed over, so found holds the first signal's samples in row order.
                            if (cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC
                                    && n < 4 && cell.getNumericCellValue() >= 1 && cell.getNumericCellValue() <= 4
                                    && cell.getColumnIndex() == 1) {
                                found[n++] = cell.getNumericCellValue();
                            }
                        }
                    }
                    assertArrayEquals(new double[] {1, 2, 3, 4}, found, name + " " + text);
                }
            }
        } finally {
            TrendsUi.dispose(trend);
        }
    }
}

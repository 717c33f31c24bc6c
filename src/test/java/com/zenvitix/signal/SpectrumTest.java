/*
 * Builds an 8192-sample 1 Hz sine with 100 ms spacing and opens it in Frequency Spectrum from the
 * Trends table's right-click popup. The peak is then checked in three places: the averaged DFT
 * curve before and after Flip XY, the brightest spectrogram pixel read from AxesXY's private image
 * field, and the frequency-domain sheet of both export formats. Every check allows 0.02 Hz, and
 * all windows are disposed in finally.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ToolsUi.chooseFile;
import static com.zenvitix.signal.ToolsUi.clickPopupItem;
import static com.zenvitix.signal.ToolsUi.find;
import static com.zenvitix.signal.ToolsUi.menuItem;
import static com.zenvitix.signal.ToolsUi.rightClick;
import static com.zenvitix.signal.ToolsUi.waitFor;
import static com.zenvitix.signal.ToolsUi.waitForFrame;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import javax.swing.JComboBox;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A 1 Hz sine sampled every 100 ms, opened from the Trends table popup in Frequency
 * Spectrum: the averaged DFT and the spectrogram peak at 1 Hz, and Export writes XLS and XLSX.
 */
class SpectrumTest {

    @TempDir
    Path dir;

    @Test
    void peakSitsAtTheSineFrequencyAndExports() throws Exception {
        Licensed.grant();
        // sin(2π · 1 Hz · i · 0.1 s): at 10 samples per second, one period takes 10 samples.
        final double[] values = new double[8192];
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.sin(2 * Math.PI * 1.0 * i * 0.1);
        }
        final Signal sine = new Signal(new long[] {0, 100}, values, null, null, "Vibration", "V1");
        final TrendGUI trends = edt(() -> new TrendGUI(Collections.singletonList(sine)));
        try {
            edt(() -> { trends.setBounds(0, 0, 600, 450); trends.setVisible(true); return null; });
            // A right click 2 pixels inside the cell at row 0, column 1 opens the table popup.
            final Rectangle cell = edt(() -> trends.TABLE.getCellRect(0, 1, true));
            rightClick(trends.TABLE, new java.awt.Point(cell.x + 2, cell.y + 2));
            clickPopupItem("Frequency Spectrum...");
            final SpectralGUI gui = waitForFrame(SpectralGUI.class);
            final AxesXY axes = find(gui.getContentPane(), AxesXY.class, a -> true);
            waitFor("the averaged DFT", () -> axes.DATA.size() == 1);
            // VALUES[0] holds the frequencies and VALUES[1] the amplitudes, so the frequency at
            // the amplitude's arg max is the peak.
            final double[][] spectrum = axes.DATA.get(0).VALUES;
            assertEquals(1.0, spectrum[0][argMax(spectrum[1])], 0.02);
            edt(() -> { menuItem(gui.getJMenuBar(), "View", "Flip XY").doClick(); return null; });
            // After Flip XY the roles swap: frequency becomes the second label and VALUES[1], and
            // amplitude moves to VALUES[0].
            assertEquals("frequency [Hz]", axes.DATA.get(0).LABELS[1]);
            assertEquals(1.0, axes.DATA.get(0).VALUES[1][argMax(axes.DATA.get(0).VALUES[0])], 0.02);

            // Spectrogram: the brightest pixel lies on the 1 Hz row (rows run from the top down).
            final JComboBox<?> type = find(gui.getContentPane(), JComboBox.class, c -> true);
            // image is private in AxesXY and is read by reflection; it stays null until the
            // spectrogram has been drawn.
            final Field imageField = AxesXY.class.getDeclaredField("image");
            imageField.setAccessible(true);
            edt(() -> { type.setSelectedIndex(1); return null; });
            waitFor("the spectrogram", () -> {
                try {
                    return imageField.get(axes) != null;
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            final BufferedImage image = (BufferedImage) imageField.get(axes);
            // Entry 255 of the colour map is the top colour; the scan goes column by column from
            // the left, top down within each column, and stops at the first pixel with exactly
            // that RGB.
            final int[] top = DSP.getColourMap()[255];
            int peakRow = -1;
            for (int x = 0; x < image.getWidth() && peakRow < 0; x++) {
                for (int y = 0; y < image.getHeight() && peakRow < 0; y++) {
                    final int[] pixel = image.getRaster().getPixel(x, y, new int[3]);
                    if (pixel[0] == top[0] && pixel[1] == top[1] && pixel[2] == top[2]) {
                        peakRow = y;
                    }
                }
            }
            // The rows span 0 up to the y-axis upper limit AXES_LIMS[1][1], with row 0 at the top,
            // so row y stands for (height - 1 - y) · hzPerRow. For example, 5 Hz over 512 rows
            // with the peak at row 409 gives 102 · 0.00977 ≈ 1.0 Hz.
            final double hzPerRow = axes.AXES_LIMS[1][1] / image.getHeight();
            assertEquals(1.0, (image.getHeight() - 1 - peakRow) * hzPerRow, 0.02);

            // File > Export... writes the time and frequency domains, read back from both formats.
            for (String name : new String[] {"spectrum.xls", "spectrum.xlsx"}) {
                clickLater(menuItem(gui.getJMenuBar(), "File", "Export..."));
                final File file = dir.resolve(name).toFile();
                chooseFile(file);
                try (Workbook workbook = ToolsUi.waitForWorkbook(file)) {
                    // 8192 sample rows plus 3 more; getLastRowNum is zero-based, hence the + 1.
                    assertEquals(8192 + 3, workbook.getSheet("time domain").getLastRowNum() + 1);
                    final Sheet frequencies = workbook.getSheet("frequency domain");
                    // Data rows start at 2, with frequency in column 0 and amplitude in column 1;
                    // only a strictly larger amplitude replaces best, so the first maximum wins.
                    int best = 2;
                    for (int i = 2; i <= frequencies.getLastRowNum(); i++) {
                        if (frequencies.getRow(i).getCell(1).getNumericCellValue()
                                > frequencies.getRow(best).getCell(1).getNumericCellValue()) {
                            best = i;
                        }
                    }
                    assertEquals(1.0, frequencies.getRow(best).getCell(0).getNumericCellValue(), 0.02);
                }
            }
        } finally {
            ToolsUi.disposeAll();
        }
    }

    /**
     * Index of the first largest value; it returns 0 for an empty or one-element array.
     */
    private static int argMax(final double[] values) {
        int out = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[out]) {
                out = i;
            }
        }
        return out;
    }
}

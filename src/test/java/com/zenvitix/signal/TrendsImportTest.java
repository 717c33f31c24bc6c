/*
 * Imports text reports through the File > Import menu items and checks the signals they produce:
 * tag, name, unit, time stamps and values. Each report is written to the temporary folder in
 * ISO-8859-1, by write or by the asc and grid writers that TrendsDropTest also uses. importOne
 * opens an empty window, picks the menu item and the file, and collects the expected number of
 * signals through ImportDriver. Choosing several files stores each as ".asz" beside its source
 * instead of showing it, and an unreadable report ends up in the status panel's tooltip.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ImportDriver.choose;
import static com.zenvitix.signal.ImportDriver.importMenu;
import static com.zenvitix.signal.ImportDriver.signals;
import static com.zenvitix.signal.ImportDriver.tag;
import static com.zenvitix.signal.ImportDriver.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Import of text reports: Messhaus ASC and each CSV report kind, one or several files. */
class TrendsImportTest {

    /**
     * A new folder per test instance. TrendsDropTest sets this field on its own instance to reuse
     * the report writers.
     */
    @TempDir
    Path dir;

    /**
     * Joins a time of day to one fixed day in UTC and returns epoch milliseconds, so "10:00:10"
     * lies 10000 ms after "10:00:00".
     */
    static long at(String time) {
        return Instant.parse("2024-02-01T" + time + "Z").toEpochMilli();
    }

    /**
     * Writes each line followed by a line separator in ISO-8859-1, replacing any file of that
     * name, and returns the file.
     */
    File write(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), Arrays.asList(lines), StandardCharsets.ISO_8859_1).toFile();
    }

    /** Imports one file through the menu item and returns the signals the window then shows. */
    List<Signal> importOne(String item, File file, int n) throws Exception {
        // The window opens empty, and finally disposes it even when collecting the signals fails.
        TrendGUI gui = TrendsUi.open(null);
        try {
            importMenu(gui, item);
            choose(file);
            // n tells ImportDriver how many signals to wait for before returning them.
            return signals(gui, n);
        } finally {
            ImportDriver.dispose(gui);
        }
    }

    /**
     * Time stamps must match exactly, while values may differ by up to 1e-6.
     */
    static void assertSignal(Signal signal, String name, Signal.Unit unit, long[] time, double... values) {
        assertEquals(name, signal.getName());
        assertEquals(unit, signal.getUnit());
        assertArrayEquals(time, signal.getTime());
        assertArrayEquals(values, signal.getValues(), 1e-6);
    }

    /**
     * The channel row lists the tags after the date and time columns, followed by a unit row and a
     * name row. Data values use comma decimals, so "1,5" must read as 1.5, and the date column
     * must name the same day that at uses.
     */
    File asc(String name) throws Exception {
        return write(name,
                "Messdatei: run.mes",
                "Kanaele: 2",
                "Kanal:;Datum;FT101;LT201",
                "TT.MM.JJJJ;hh:mm:ss;kg/s;MW",
                "Datum;Zeit;Flow;Power",
                "01.02.2024;10:00:00;1,5;300",
                "01.02.2024;10:00:10;2,5;301");
    }

    /**
     * A tag table with designation and unit comes first, then a header of time and tags, then rows
     * with point decimals.
     */
    File grid(String name) throws Exception {
        return write(name,
                "SPPA-T3000;",
                "Analog Grid Report;",
                "Created at:;2024-02-01 10:30:00.000;",
                "Name;Designation;EngUnit;QF",
                "LBA10CF001;Flow;kg/s;0",
                "LBA10CE001;Power;MW;0",
                "Time;LBA10CF001;LBA10CE001",
                "2024-02-01 10:00:00.000;1.5;20",
                "2024-02-01 10:00:10.000;2.5;21");
    }

    @Test
    void messhausAscOneFileShowsAndSeveralFilesStoreAsz() throws Exception {
        List<Signal> signals = importOne("Messhaus Export...", asc("run.asc"), 2);
        long[] time = {at("10:00:00"), at("10:00:10")};
        assertSignal(tag(signals, "FT101"), "Flow", Signal.Unit.kg_s, time, 1.5, 2.5);
        assertSignal(tag(signals, "LT201"), "Power", Signal.Unit.MW, time, 300, 301);

        // Both files carry the same report, so each stored ".asz" must hold the same signals.
        File[] files = {asc("a.asc"), asc("b.asc")};
        TrendGUI gui = TrendsUi.open(null);
        try {
            importMenu(gui, "Messhaus Export...");
            choose(files);
            for (File file : files) {
                // The output name is the source path plus ".asz", so a.asc becomes a.asc.asz.
                File asz = new File(file.getPath() + ".asz");
                // Polls until the file has bytes and loads. An IOException while it is half
                // written counts as not ready yet.
                List<Signal> stored = until(() -> {
                    try {
                        return asz.length() > 0 ? Signal.load(asz) : null;
                    } catch (java.io.IOException stillBeingWritten) {
                        return null;
                    }
                });
                assertSignal(tag(stored, "FT101"), "Flow", Signal.Unit.kg_s, time, 1.5, 2.5);
            }
            // Several files are stored rather than shown, so the window stays empty.
            assertEquals(0, gui.AXES.SIGNALS.size());
        } finally {
            ImportDriver.dispose(gui);
        }
    }

    @Test
    void sppaGridAndIntervalReports() throws Exception {
        // One menu item serves every CSV report kind in these tests, so the importer must tell the
        // kinds apart by content.
        List<Signal> grid = importOne("SPPA-T3000 Report...", grid("grid.csv"), 2);
        long[] time = {at("10:00:00"), at("10:00:10")};
        assertSignal(tag(grid, "LBA10CF001"), "Flow", Signal.Unit.kg_s, time, 1.5, 2.5);
        assertSignal(tag(grid, "LBA10CE001"), "Power", Signal.Unit.MW, time, 20, 21);

        List<Signal> interval = importOne("SPPA-T3000 Report...", write("interval.csv",
                "SPPA-T3000;",
                "Analog Interval Report;",
                "Created at:;2024-02-01 10:30:00.000;",
                ";Name;Designation;EngUnit",
                "Tag1;LBA10CF001;Flow;kg/s",
                "Tag2;LBA10CE001;Power;MW",
                "Time;Tag1;Tag2",
                "2024-02-01 10:00:00.000 - 2024-02-01 10:10:00.000;1.5;20",
                "2024-02-01 10:10:00.000 - 2024-02-01 10:20:00.000;2.5;21"), 2);
        // each interval's value sits at its middle
        time = new long[] {at("10:05:00"), at("10:15:00")};
        // 10:00:00 to 10:10:00 gives a midpoint of 10:05:00, and the second interval gives
        // 10:15:00.
        assertSignal(tag(interval, "LBA10CF001"), "Flow", Signal.Unit.kg_s, time, 1.5, 2.5);
        assertSignal(tag(interval, "LBA10CE001"), "Power", Signal.Unit.MW, time, 20, 21);
    }

    @Test
    void sppaSequenceAndDetailedIntervalReports() throws Exception {
        // One row per sample after a leading empty column, all for one tag, so a single signal is
        // expected.
        List<Signal> sequence = importOne("SPPA-T3000 Report...", write("sequence.csv",
                "SPPA-T3000;",
                "Analog Sequence Report;",
                ";Created at:;2024-02-01 10:30:00.000;",
                ";Time;Name;Designation;Value;EngUnit;Quality",
                ";2024-02-01 10:00:00.000;LBA10CF001;Flow;1.5;kg/s;Good",
                ";2024-02-01 10:00:10.000;LBA10CF001;Flow;2.5;kg/s;Good"), 1);
        assertSignal(tag(sequence, "LBA10CF001"), "Flow", Signal.Unit.kg_s,
                new long[] {at("10:00:00"), at("10:00:10")}, 1.5, 2.5);

        // Min and Max are stamped with their own time of day on the date of the interval
        List<Signal> detailed = importOne("SPPA-T3000 Report...", write("detailed.csv",
                "SPPA-T3000;",
                "Detailed Analog Interval Report;",
                ";Created at:;2024-02-01 10:30:00.000 AM;",
                ";Name;Designation;Time of Min;Min;Time of Max;Max;Avg;EngUnit;QF",
                ";2024-02-01 09:00:00.000 AM - 2024-02-01 10:00:00.000 AM;",
                ";LBA10CF001;Flow;09:40:00.000 AM;1.5;09:10:00.000 AM;2.5;2.0;kg/s;1.0;"), 1);
        // Max at 09:10 comes before Min at 09:40, so the samples are ordered by time: 2.5 first,
        // then 1.5.
        assertSignal(tag(detailed, "LBA10CF001"), "Flow", Signal.Unit.kg_s,
                new long[] {at("09:10:00"), at("09:40:00")}, 2.5, 1.5);
    }

    @Test
    void winTsAndTagTableCsv() throws Exception {
        // A comma-separated layout with TAG, DESCRIPTION and UNITS rows and slashes in the date.
        List<Signal> winTs = importOne("SPPA-T3000 Report...", write("wints.csv",
                "SETTITLE,Plant trend",
                "TAG,FT101,LT201",
                "DESCRIPTION,Flow,Power",
                "UNITS,kg/s,MW",
                "2024/02/01 10:00:00,1.5,20",
                "2024/02/01 10:00:10,2.5,21"), 2);
        long[] time = {at("10:00:00"), at("10:00:10")};
        assertSignal(tag(winTs, "FT101"), "Flow", Signal.Unit.kg_s, time, 1.5, 2.5);
        assertSignal(tag(winTs, "LT201"), "Power", Signal.Unit.MW, time, 20, 21);

        // Tag lines read "Tag n: tag,name,unit", and the data has quoted, semicolon-separated
        // fields.
        List<Signal> tags = importOne("SPPA-T3000 Report...", write("tags.csv",
                "Tag 1: FT101,Flow,kg/s",
                "Tag 2: LT201,Power,MW",
                "Time;FT101;LT201",
                "\"2024/02/01 10:00:00.000 AM\";\"1.5\";\"20\"",
                "\"2024/02/01 01:00:10.000 PM\";\"2.5\";\"21\""), 2);
        // On the 12-hour clock, "01:00:10.000 PM" becomes 13:00:10.
        long[] pm = {at("10:00:00"), at("13:00:10")};
        assertSignal(tag(tags, "FT101"), "Flow", Signal.Unit.kg_s, pm, 1.5, 2.5);
        assertSignal(tag(tags, "LT201"), "Power", Signal.Unit.MW, pm, 20, 21);
    }

    @Test
    void unknownCsvIsReportedAsFailure() throws Exception {
        // These two lines match none of the report layouts above.
        File file = write("other.csv", "hello,world", "1,2");
        TrendGUI gui = TrendsUi.open(null);
        try {
            importMenu(gui, "SPPA-T3000 Report...");
            choose(file);
            // until polls until the tooltip text is non-null. The message must then name a failure
            // and the file.
            String message = until(() -> {
                String[] text = new String[1];
                SwingUtilities.invokeAndWait(() -> text[0] = gui.STATUS_PANEL.getToolTipText());
                return text[0];
            });
            assertTrue(message.contains("failure") && message.contains("other.csv"), message);
            assertEquals(0, gui.AXES.SIGNALS.size());

            // several files at once: an unknown one is reported, and no .asz is written
            File second = write("other2.csv", "hello,world", "1,2");
            // Clearing the panel keeps the earlier message from passing the next poll, which also
            // requires "other" in the text.
            SwingUtilities.invokeAndWait(gui.STATUS_PANEL::clear);
            importMenu(gui, "SPPA-T3000 Report...");
            choose(file, second);
            String several = until(() -> {
                String[] text = new String[1];
                SwingUtilities.invokeAndWait(() -> text[0] = gui.STATUS_PANEL.getToolTipText());
                return text[0] != null && text[0].contains("other") ? text[0] : null;
            });
            assertTrue(several.contains("failure"), several);
            // A failed batch leaves neither source with an ".asz" beside it.
            assertFalse(new File(file.getPath() + ".asz").exists() || new File(second.getPath() + ".asz").exists());
        } finally {
            ImportDriver.dispose(gui);
        }
    }
}

/*
 * Runs the DCS class in a separate JVM with the temporary folder as its working directory and
 * checks the .asz file it writes. The table has three header rows that are joined into a tag, a
 * dashed separator, and rows listed newest first. The rows must come out oldest first.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 'java com.zenvitix.signal.DCS' converts each Foxboro table (newest row first) of the working
 * folder to .asz.
 */
class DCSMainTest {

    @TempDir
    Path dir;

    @Test
    void convertsFoxboroTablesInTheWorkingFolder() throws Exception {
        // The header rows supply UNIT1, FT101 and PV, which join to UNIT1:FT101.PV. The starred
        // 2.5 must still be read as 2.5.
        Files.write(dir.resolve("plant.txt"), Arrays.asList(
                "Time               UNIT1        UNIT2",
                "                   FT101        LT201",
                "                   PV           PV",
                "-------------------+------------+-----",
                "01/02/24 10:00:20  3.5          22.0",
                "01/02/24 10:00:10  2.5*         21.0",
                "01/02/24 10:00:00  1.5          20.0"));
        // The child JVM uses the current Java home and class path; the directory call makes the
        // temp folder its working folder.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DCS.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        process.waitFor(60, TimeUnit.SECONDS);
        // exitValue throws if the process has not finished within the 60 s wait, which fails the
        // test too.
        assertEquals(0, process.exitValue());

        // The output is named after the input file with .asz appended.
        List<Signal> signals = Signal.load(dir.resolve("plant.txt.asz").toFile());
        assertEquals(2, signals.size());
        assertEquals("UNIT1:FT101.PV", signals.get(0).getTag());
        // The rows were written newest first, so the stored values reverse them to 1.5, 2.5, 3.5.
        assertArrayEquals(new double[] {1.5, 2.5, 3.5}, signals.get(0).getValues(), 1e-6);
        assertArrayEquals(new double[] {20, 21, 22}, signals.get(1).getValues(), 1e-6);
        long[] time = signals.get(1).getTime();
        // Rows 10 seconds apart become 10 000 ms between time stamps.
        assertEquals(10_000, time[1] - time[0]);
    }
}

/*
 * Writes a two-signal MAT file into the shared test folder with Signal.store, then runs
 * Matlab.main while capturing standard output and the Matlab logger. The test passes when nothing
 * is logged as SEVERE, the printed listing shows a 1x2 struct S, and getValue renders S as [1x2
 * struct]. Output and logger are restored in finally even if main throws.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jmatio.io.MatFileReader;
import com.zenvitix.FileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Matlab reads ~/Test/matlab.mat as written by the Trends MAT export. */
class MatlabReaderTest {

    @Test
    void readsTheMatFileThatTheMatExportWrites() throws Exception {
        File mat = new File(FileIO.TEST_DIR, "matlab.mat");
        List<Signal> signals = List.of(
                new Signal(new long[]{0, 1000}, new double[]{1, 2, 3}, null, null, "flow", "FT-1"),
                new Signal(new long[]{0, 1000}, new double[]{4, 5, 6}, null, null, "level", "LT-2"));
        Signal.store(mat, signals, Signal.Precision.DOUBLE);

        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Matlab.LOGGER.addHandler(handler);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Matlab.main(new String[0]);
            // An empty invokeAndWait lets anything main queued on the event thread finish before
            // the output is read.
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            System.setOut(out);
            Matlab.LOGGER.removeHandler(handler);
        }
        assertTrue(records.stream().noneMatch(r -> r.getLevel() == Level.SEVERE), records.toString());

        // main lists the file's content.
        String whos = printed.toString();
        // (?s) lets .* span newlines; the listing line has two leading spaces, then S, the 1x2
        // size, a byte count and struct.
        assertTrue(whos.matches("(?s).*\\n  S +1x2 +\\d+  struct.*"), whos);
        assertEquals("[1x2 struct]", Matlab.getValue(new MatFileReader(mat).getMLArray("S")));
    }
}

/*
 * Builds a small Messhaus binary file and a DCDAT file byte by byte, each holding the same two
 * channels with two samples. Each file is then imported through its File > Import entry, the file
 * chooser and the channel dialog, and the resulting signals are checked. Both files carry their
 * sample times as spreadsheet day numbers for 10:00:00 and 10:00:10, so one set of expected times
 * serves both formats.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.ImportDriver.choose;
import static com.zenvitix.signal.ImportDriver.click;
import static com.zenvitix.signal.ImportDriver.importMenu;
import static com.zenvitix.signal.ImportDriver.signals;
import static com.zenvitix.signal.ImportDriver.tag;
import static com.zenvitix.signal.TrendsImportTest.assertSignal;
import static com.zenvitix.signal.TrendsImportTest.at;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Import of Messhaus binary (.mes) and DCDAT (.dcdat) files through their channel dialog. */
class TrendsBinaryImportTest {

    @TempDir
    Path dir;

    /**
     * Each row holds the tag the test looks the signal up by, its description and its unit. VALUES
     * holds the two samples of the channel in the same row.
     */
    static final String[][] CHANNELS = {{"FT101", "Flow", "kg/s"}, {"LT201", "Power", "MW"}};
    static final double[][] VALUES = {{1.5, 2.5}, {20, 21}};

    /**
     * Writes a length byte and the Latin-1 bytes, then skips ahead so the field takes size bytes
     * in all. For "Plant" with size 256, that is 1 + 5 bytes written and 250 skipped.
     */
    static void text(ByteBuffer b, String s, int size) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        b.put((byte) bytes.length).put(bytes).position(b.position() + size - 1 - bytes.length);
    }

    File mes() throws Exception {
        // All fields are little-endian, and only the bytes up to the final position are written to
        // the file.
        ByteBuffer b = ByteBuffer.allocate(10_000).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0);
        text(b, "Messhaus", 9);
        b.put((byte) 0);
        text(b, "Plant", 256);
        b.putShort((short) 0).putDouble(serial("10:00:00")).putDouble(serial("10:00:10")).putShort((short) 0).putInt(2);
        for (int c = 0; c < 2; c++) {
            int start = b.position();
            // The text fields follow in the order tag, unit, description, and the record is then
            // padded to 827 bytes from its start whatever the text lengths.
            b.put((byte) 0).putDouble(0).putFloat(0).putFloat(0).putFloat(0).putShort((short) (c + 1)).putShort((short) 0)
                    .putInt(0).putShort((short) 0);
            text(b, CHANNELS[c][0], 256);
            text(b, CHANNELS[c][2], 256);
            text(b, CHANNELS[c][1], 256);
            b.position(start + 827);
        }
        b.position(b.position() + 287); // a block not linked to a next one
        for (int c = 0; c < 2; c++) {
            int start = b.position();
            // The absolute putShort calls set fields at fixed offsets without moving the position.
            // The position then jumps to offset 31, where the samples begin.
            b.put((byte) 1).putDouble(serial("10:00:00")).putShort(start + 21, (short) (c + 1))
                    .putShort(start + 29, (short) 2).position(start + 31);
            // Each sample is a float value, a double day number and one byte, 13 bytes in all.
            b.putFloat((float) VALUES[c][0]).putDouble(serial("10:00:00")).put((byte) 1);
            b.putFloat((float) VALUES[c][1]).putDouble(serial("10:00:10")).put((byte) 1);
        }
        b.put((byte) 0);
        return Files.write(dir.resolve("run.mes"), Arrays.copyOf(b.array(), b.position())).toFile();
    }

    File dcdat() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(10_000).order(ByteOrder.LITTLE_ENDIAN);
        b.put("TDC".getBytes(StandardCharsets.ISO_8859_1)).putShort(4, (short) 2);
        // The header fields go in at absolute offsets, and the channel records start at 512.
        b.putDouble(400, serial("10:00:00")).putDouble(408, serial("10:00:10")).putInt(504, 2).position(512);
        // The data follow the header and two 496-byte channel records, 512 + 992 = 1504. Each
        // channel's two 16-byte samples take 32 bytes, so the second channel's data starts at
        // 1536.
        int data = 512 + 2 * 496;
        for (int c = 0; c < 2; c++) {
            int start = b.position();
            b.putInt(c + 1);
            b.put(CHANNELS[c][0].getBytes(StandardCharsets.ISO_8859_1)).position(start + 4 + 128);
            b.put(CHANNELS[c][2].getBytes(StandardCharsets.ISO_8859_1)).position(start + 4 + 128 + 64);
            b.put(CHANNELS[c][1].getBytes(StandardCharsets.ISO_8859_1)).position(start + 4 + 128 + 64 + 256);
            // Each record ends with the offset of its samples and their count, then is padded to
            // 496 bytes.
            b.putInt(0).putFloat(0).putFloat(0).putDouble(serial("10:00:00")).putDouble(serial("10:00:10"))
                    .putLong(data + 32 * c).putInt(2).position(start + 496);
        }
        for (int c = 0; c < 2; c++) {
            b.putDouble(0).putFloat((float) VALUES[c][0]).putInt(192);
            // Sample times here are day offsets: 10 / 86400.0 is ten seconds as a fraction of a
            // day.
            b.putDouble(10 / 86400.0).putFloat((float) VALUES[c][1]).putInt(192);
        }
        return Files.write(dir.resolve("run.dcdat"), Arrays.copyOf(b.array(), b.position())).toFile();
    }

    /** Spreadsheet day number of 2024-02-01 at this UTC time, as the readers take it in GMT. */
    static double serial(String time) {
        // 8.64e7 is the number of milliseconds in a day, so ten seconds later adds 10 000 / 8.64e7
        // of a day.
        return 25569 + at(time) / 8.64e7;
    }

    @Test
    void messhausBinaryAndDcdat() throws Exception {
        for (Object[] kind : new Object[][] {{"Messhaus Binary Data...", mes()}, {"DCDAT Binary Data...", dcdat()}}) {
            // Each format gets its own window, disposed in finally, so a failure with one file
            // leaves no window open for the next.
            TrendGUI gui = TrendsUi.open(null);
            try {
                importMenu(gui, (String) kind[0]);
                choose((File) kind[1]);
                click("Import - ", "Import");
                List<Signal> signals = signals(gui, 2);
                long[] time = {at("10:00:00"), at("10:00:10")};
                assertSignal(tag(signals, "FT101"), "Flow", Signal.Unit.kg_s, time, VALUES[0]);
                assertSignal(tag(signals, "LT201"), "Power", Signal.Unit.MW, time, VALUES[1]);
            } finally {
                ImportDriver.dispose(gui);
            }
        }
    }
}

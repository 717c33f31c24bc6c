/*
 * Exports the plot of one Trends window to BMP, JPEG and PNG through the Export Graph size frame,
 * then opens Print and Page Setup. For each image type, the test finds the size frame by title and
 * sets type, width and height inside TrendsUi.run. It then answers the file chooser in advance,
 * presses the export button, and polls until ImageIO can decode the written file. The decoded
 * width is compared with the AXES component and the window width with the requested 640.
 */
package com.zenvitix.signal;

import static com.zenvitix.signal.TrendsUi.await;
import static com.zenvitix.signal.TrendsUi.chooseWhenShown;
import static com.zenvitix.signal.TrendsUi.clickLater;
import static com.zenvitix.signal.TrendsUi.edt;
import static com.zenvitix.signal.TrendsUi.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zenvitix.FileIO;
import com.zenvitix.gui.AbstractStandardAction;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Export Graph (size dialog, BMP, JPEG, PNG), Print and Page Setup. */
class TrendsExportGraphTest {

    /**
     * Returns the first showing frame whose title ends with ">> Size", or null while none is up.
     * This lets it serve both as the await condition and as the way to fetch the frame.
     */
    static JFrame sizeFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().endsWith(">> Size")) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    @Test
    void exportsImagesInTheChosenSizeAndOpensPrintDialogs(@TempDir Path dir) throws Exception {
        TrendGUI trend = TrendsUi.open(TrendsUi.signals());
        try {
            // Showing the window gives the axes a real width for the comparison with the exported
            // image.
            TrendsUi.run(() -> trend.setVisible(true));
            for (FileIO.Type type : new FileIO.Type[] {FileIO.Type.BMP, FileIO.Type.JPEG, FileIO.Type.PNG}) {
                clickLater(item(trend, "File", "Export Graph..."));
                await(() -> sizeFrame() != null);
                JFrame frame = edt(TrendsExportGraphTest::sizeFrame);
                File file = dir.resolve("graph." + type.name().toLowerCase()).toFile();
                TrendsUi.run(() -> {
                    // The first combo box in the frame is taken as the format choice, and it
                    // accepts the FileIO.Type value directly.
                    TrendsUi.find(frame, JComboBox.class, c -> true).setSelectedItem(type);
                    // width 640, height 480
                    JSpinner[] spinners = TrendsUi.components(frame).stream().filter(c -> c instanceof JSpinner)
                            .toArray(JSpinner[]::new);
                    // The order in which TrendsUi.components lists the spinners decides the roles:
                    // the first found is set as width, the second as height.
                    spinners[0].setValue(640);
                    spinners[1].setValue(480);
                });
                chooseWhenShown(file);
                // The export button is told apart from the other buttons by its
                // AbstractStandardAction and a label starting with "Export".
                clickLater(TrendsUi.find(frame, AbstractButton.class,
                        b -> b.getAction() instanceof AbstractStandardAction && b.getText().startsWith("Export")));
                BufferedImage[] read = new BufferedImage[1];
                await(() -> {
                    try {
                        // The file is read only once it has bytes. An IOException from a partly
                        // written file counts as not ready, and the poll tries again.
                        read[0] = file.length() > 0 ? ImageIO.read(file) : null;
                    } catch (java.io.IOException stillBeingWritten) {
                        read[0] = null;
                    }
                    return read[0] != null;
                });
                BufferedImage image = read[0];
                assertNotNull(image, type.name());
                // The window is expected at the chosen 640, while the image matches the width of
                // the axes component rather than the whole window.
                assertEquals(640, (int) edt(trend::getWidth), type.name());
                assertEquals((int) edt(trend.AXES::getWidth), image.getWidth(), type.name());
            }
            // Print and Page Setup reach the printer job; with no printer here it answers with a
            // message dialog, which the user closes.
            for (String entry : new String[] {"Print...", "Page Setup..."}) {
                clickLater(item(trend, "File", entry));
                await(() -> Arrays.stream(Window.getWindows())
                        .anyMatch(w -> w instanceof JDialog && w.isShowing() && "Message".equals(((JDialog) w).getTitle())));
                // The OK press is set up only after the message dialog shows, so it lands on that
                // dialog.
                TrendsUi.pressWhenShown("OK");
                // Waiting until no dialog shows keeps the next entry's message apart from this
                // one.
                await(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));
            }
        } finally {
            TrendsUi.dispose(trend);
        }
    }
}

/*
 * Tests round trips of a namespaced DOM document through FileIO's storage forms: plain XML, gzip,
 * XMLZ with and without a password, and zip/unzip of an existing file. It also tests export of a
 * Swing panel to image files. The first test writes one small document in each form and reads it
 * back, checking that the non-ASCII attribute and the element text survive. The second test works
 * out which FileIO.Type values have an ImageIO writer, stores a red panel in each of them, and
 * checks the image size and colour. It then drives exportGraphics through its file chooser,
 * polling the window list and then the output file, because the dialog runs on the event thread.
 */
package com.zenvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML and XMLZ store/load and graphics export.
 */
class FileIOXmlzGraphicsTest {

    @Test
    void xmlzRoundTripPlainAndEncrypted(@TempDir Path dir) throws Exception {
        // Both elements are in the FileIO.NS namespace, so loaded copies are queried with
        // getElementsByTagNameNS rather than plain tag names. The micro sign checks that non-ASCII
        // text survives the encoding.
        Document document = FileIO.newXMLDocument();
        Element root = document.createElementNS(FileIO.NS, "signals");
        root.setAttributeNS(null, "name", "Flow \u00b5");
        root.appendChild(document.createElementNS(FileIO.NS, "signal")).setTextContent("12.5");
        document.appendChild(root);

        // The "sub" directory does not exist yet under the temporary directory, so this store is
        // expected to create the missing parent directory.
        File plain = dir.resolve("sub/plain.xmlz").toFile();
        FileIO.storeXMLZ(plain, document);
        // Only the first entry is checked. Its name is the archive name without the trailing "z",
        // so "plain.xmlz" holds "plain.xml".
        try (ZipFile zip = new ZipFile(plain)) {
            assertEquals("plain.xml", zip.entries().nextElement().getName());
        }
        Document loaded = FileIO.loadXMLZ(plain);
        assertEquals("Flow \u00b5", loaded.getDocumentElement().getAttribute("name"));
        assertEquals("12.5", loaded.getDocumentElement().getElementsByTagNameNS(FileIO.NS, "signal").item(0).getTextContent());

        File secret = dir.resolve("secret.xmlz").toFile();
        // Stored with a password, so reading it back needs the same string.
        FileIO.storeXMLZ(secret, document, "p4ssw0rd");
        Document decrypted = FileIO.loadXMLZ(secret, "p4ssw0rd");
        assertEquals("Flow \u00b5", decrypted.getDocumentElement().getAttribute("name"));
        // the encrypted entry is not readable as plain XML, nor with another key
        assertThrows(Exception.class, () -> FileIO.loadXMLZ(secret));
        assertThrows(Exception.class, () -> FileIO.loadXMLZ(secret, "wrong"));

        File xml = dir.resolve("plain.xml").toFile();
        FileIO.storeXML(xml, document);
        assertEquals("Flow \u00b5", FileIO.loadXML(xml).getDocumentElement().getAttribute("name"));

        // compressXML and decompressXML are the gzip pair, separate from the zip-based XMLZ
        // methods above.
        File gzip = dir.resolve("plain.xml.gz").toFile();
        FileIO.compressXML(gzip, document);
        assertEquals("Flow \u00b5", FileIO.decompressXML(gzip).getDocumentElement().getAttribute("name"));

        // unzip reads back what zip wrote, into the name without the trailing "z"
        File zipped = FileIO.zip(xml);
        // Deleting the source proves that unzip recreates the file, rather than the old copy being
        // read again.
        assertTrue(xml.delete());
        // unzip returns the restored File, which must be the original path.
        assertEquals(xml, FileIO.unzip(zipped));
        assertEquals("Flow \u00b5", FileIO.loadXML(xml).getDocumentElement().getAttribute("name"));
    }

    @Test
    void exportGraphicsForEachOfferedImageType(@TempDir Path dir) throws Exception {
        // The panel is never shown. setSize alone gives it the 40 by 30 bounds the images must
        // have, and the opaque red background fills every pixel, so the centre pixel (20, 15)
        // should be red in each format.
        JPanel panel = new JPanel();
        panel.setBackground(Color.RED);
        panel.setOpaque(true);
        panel.setSize(40, 30);

        // the types exportGraphics offers are those with an image writer
        List<String> writers = Arrays.asList(ImageIO.getWriterFormatNames());
        List<FileIO.Type> offered = new ArrayList<>();
        for (FileIO.Type type : FileIO.Type.values()) {
            // Enum constant names are compared with writer format names case-sensitively, so only
            // constants spelled exactly like an ImageIO format name count.
            if (writers.contains(type.name())) {
                offered.add(type);
            }
        }
        // The expected list pins both which types are offered and their declaration order.
        assertEquals(List.of(FileIO.Type.BMP, FileIO.Type.GIF, FileIO.Type.JPEG, FileIO.Type.PNG, FileIO.Type.TIFF), offered);
        for (FileIO.Type type : offered) {
            // The file is named with the first extension of each type's filter, so store must
            // choose the format from that extension.
            File file = dir.resolve("figure." + type.FILE_FILTER.getExtensions()[0]).toFile();
            FileIO.store(file, panel);
            BufferedImage image = ImageIO.read(file);
            assertNotNull(image, type.name());
            assertEquals(40, image.getWidth(), type.name());
            assertEquals(30, image.getHeight(), type.name());
            Color centre = new Color(image.getRGB(20, 15));
            // Thresholds rather than exact values leave room for lossy JPEG shifting the red
            // slightly.
            assertTrue(centre.getRed() > 200 && centre.getGreen() < 50 && centre.getBlue() < 50, type + ": " + centre);
        }
        // An extension that matches no image type must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileIO.store(dir.resolve("figure.pdf").toFile(), panel));

        // through the export dialog: the name gets the extension of the chosen filter
        SwingUtilities.invokeLater(() -> FileIO.exportGraphics(panel));
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        // Polls up to 100 times at 100 ms intervals, about ten seconds, scanning the window list
        // on the event thread each time.
        for (int i = 0; i < 100 && chooser.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Dialog && window.isShowing()) {
                        chooser.set(find(window));
                    }
                }
            });
        }
        assertNotNull(chooser.get());
        // Picking the PNG filter and approving a name without an extension should produce
        // "exported.png".
        SwingUtilities.invokeAndWait(() -> {
            List<FileFilter> filters = Arrays.asList(chooser.get().getChoosableFileFilters());
            assertTrue(filters.contains(FileIO.Type.PNG.FILE_FILTER));
            chooser.get().setFileFilter(FileIO.Type.PNG.FILE_FILTER);
            chooser.get().setSelectedFile(dir.resolve("exported").toFile());
            chooser.get().approveSelection();
        });
        File exported = dir.resolve("exported.png").toFile();
        java.awt.image.BufferedImage image = null;
        // The file can exist before it is complete, so a failed or null read is retried for up to
        // about ten seconds.
        for (int i = 0; i < 100 && image == null; i++) {
            Thread.sleep(100);
            try {
                image = exported.exists() ? ImageIO.read(exported) : null;
            } catch (java.io.IOException stillBeingWritten) {
                image = null;
            }
        }
        assertEquals(40, image.getWidth());
    }

    /**
     * Depth-first search through nested containers; returns the first JFileChooser found, or null
     * when there is none, since the dialog's chooser sits inside its content panes.
     */
    private static JFileChooser find(java.awt.Container container) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JFileChooser) {
                return (JFileChooser) component;
            }
            if (component instanceof java.awt.Container) {
                JFileChooser found = find((java.awt.Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

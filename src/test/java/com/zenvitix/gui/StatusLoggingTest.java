/*
 * Tests the logging of StatusBar and StatusPanel. Log files must be XML that validates against a
 * logger.dtd placed beside them. The panel's popup menu must set the logger level, toggle logging
 * to a file and open the log viewer. parseValid is the shared validity check for both tests' log
 * files, and clickItem drives the popup by dispatching a right click and then searching the
 * selected menu path. The second test restores the logger level and disposes its frame in finally,
 * because Main's logger is shared beyond this test.
 */
package com.zenvitix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.Main;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * StatusPanel and StatusBar logging: log viewer, logger level, log to file.
 */
class StatusLoggingTest {

    /** Parses a log file with DTD validation, failing on any validation error. */
    private static Document parseValid(File file) throws Exception {
        // Validating mode makes the parser check the file against the DTD named in its DOCTYPE,
        // which is why that DTD must sit in the same directory.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        List<SAXParseException> errors = new ArrayList<>();
        // Warnings and errors are collected rather than thrown, so the assertion below reports all
        // of them at once. Fatal errors, which mean malformed XML, stop the parse.
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException exception) {
                errors.add(exception);
            }

            @Override
            public void error(SAXParseException exception) {
                errors.add(exception);
            }

            @Override
            public void fatalError(SAXParseException exception) throws SAXParseException {
                throw exception;
            }
        });
        Document document = builder.parse(file);
        // Comparing with an empty list puts every collected exception into the failure message.
        assertEquals(List.of(), errors);
        return document;
    }

    @Test
    void statusBarLogsToFileBesideTheDtd(@TempDir Path dir) throws Exception {
        // %g is the FileHandler generation number, so the first file is status.0.xml. The "log"
        // directory does not exist beforehand.
        String pattern = dir.resolve("log/status.%g.xml").toString();
        StatusBar.setLog(pattern);
        // setLog must place logger.dtd beside the log files it will write.
        assertTrue(Files.exists(dir.resolve("log/logger.dtd")));

        Logger logger = Logger.getLogger(StatusBar.class.getName());
        try {
            StatusBar.setStatus("Pump started");
            // A parameterised message, then a record carrying an exception, whose stack trace
            // supplies the "frame" elements checked below.
            logger.log(Level.WARNING, "Pressure {0} bar", 12.5);
            logger.log(Level.SEVERE, "Trip", new IllegalStateException("valve stuck"));
        } finally {
            // Removing and closing the FileHandler finishes the XML file, including its closing
            // tag, before it is parsed. It also stops later logging from writing into this
            // temporary directory.
            for (Handler handler : logger.getHandlers()) {
                if (handler instanceof FileHandler) {
                    logger.removeHandler(handler);
                    handler.close();
                }
            }
        }
        Document log = parseValid(dir.resolve("log/status.0.xml").toFile());
        // The two direct logger calls account for at least two records; whether setStatus adds one
        // is not pinned down.
        assertTrue(log.getElementsByTagName("record").getLength() >= 2);
        assertTrue(log.getElementsByTagName("frame").getLength() > 0);
    }

    @Test
    void statusPanelPopupViewerLevelAndFile() throws Exception {
        Logger logger = Main.getLogger();
        // The original level is saved so that finally can restore it on the shared logger.
        Level level = logger.getLevel();
        AtomicReference<StatusPanel> panel = new AtomicReference<>();
        AtomicReference<JFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.set(new StatusPanel());
            frame.set(new JFrame("Status"));
            frame.get().add(panel.get());
            frame.get().pack();
            frame.get().setVisible(true);
        });
        // The panel's log files are expected under "log" in the user's home directory, not in a
        // temporary one, so they remain after the test.
        File dir = new File(System.getProperty("user.home"), "log");
        try {
            // Logger Level > Fine
            clickItem(panel.get(), "Logger Level", "Fine");
            assertEquals(Level.FINE, logger.getLevel());

            // Log To File: records go to an XML log that validates against the shipped DTD
            copyDtd(dir);
            // The first click starts logging to file and the second stops it, which lets the file
            // be closed before it is parsed.
            clickItem(panel.get(), null, "Log To File");
            logger.warning("Logged to file");
            clickItem(panel.get(), null, "Log To File");
            // Files are matched by the logger's name plus a dot and ".xml". Files left by earlier
            // runs match too, and each one is parsed and validated; found is true when any of them
            // contains the message.
            File[] logs = dir.listFiles((d, name) -> name.startsWith(logger.getName() + ".") && name.endsWith(".xml"));
            assertNotNull(logs);
            boolean found = false;
            for (File file : logs) {
                found |= parseValid(file).getDocumentElement().getTextContent().contains("Logged to file");
            }
            assertTrue(found);

            // Log Viewer... opens the log table, also while the logger's level is inherited
            logger.setLevel(null);
            clickItem(panel.get(), null, "Log Viewer...");
            AtomicReference<Frame> log = new AtomicReference<>();
            // The viewer is found as a showing frame titled "Log", then hidden.
            SwingUtilities.invokeAndWait(() -> Stream.of(Frame.getFrames())
                    .filter(f -> "Log".equals(f.getTitle()) && f.isShowing()).findFirst().ifPresent(log::set));
            assertNotNull(log.get());
            SwingUtilities.invokeAndWait(() -> log.get().setVisible(false));
        } finally {
            logger.setLevel(level);
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
        }
    }

    /** The DTD a validating parser needs beside the panel's log files. */
    private static void copyDtd(File dir) {
        dir.mkdirs();
        com.zenvitix.FileIO.copyResource("/xml/logger.dtd", new File(dir, "logger.dtd"));
    }

    /** Right-clicks the panel and clicks the named item, in the named sub menu if not null. */
    private static void clickItem(StatusPanel panel, String menu, String item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A synthetic click with BUTTON3 at (5, 5) and popupTrigger true asks the panel to
            // show its popup menu.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    5, 5, 1, true, MouseEvent.BUTTON3));
        });
        // A second invokeAndWait lets the popup appear first. The popup is then taken from the
        // MenuSelectionManager's selected path, using the last JPopupMenu found there.
        SwingUtilities.invokeAndWait(() -> {
            JPopupMenu popup = null;
            for (MenuElement element : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()) {
                if (element instanceof JPopupMenu) {
                    popup = (JPopupMenu) element;
                }
            }
            assertNotNull(popup, "popup menu");
            MenuElement[] elements = popup.getSubElements();
            // With a submenu name, the items of that submenu's popup are searched instead of the
            // top-level items.
            if (menu != null) {
                for (MenuElement element : elements) {
                    if (element instanceof JMenu && menu.equals(((JMenu) element).getText())) {
                        elements = ((JMenu) element).getPopupMenu().getSubElements();
                    }
                }
            }
            JMenuItem target = null;
            for (MenuElement element : elements) {
                if (element instanceof JMenuItem && item.equals(((JMenuItem) element).getText())) {
                    target = (JMenuItem) element;
                }
            }
            assertNotNull(target, item);
            // The popup is hidden before the click so it does not stay open into the next
            // clickItem call. doClick(0) fires with no pressed delay.
            popup.setVisible(false);
            target.doClick(0);
        });
    }
}

/*
 * Prepares one file of each kind handled at start, plus a missing path: a Trends .asz, an XY Graph
 * .adz, a block diagram .bdz and a 3D .3dz. It writes a free loopback port into the app's
 * server.prop and runs SignalMeta.main once for the whole class in @BeforeAll. The first test
 * checks the windows those arguments opened and the log entry for the missing file. The second
 * launches another JVM through SecondStart and checks that its files open in this JVM. BEFORE
 * records the windows present before main, so newWindows sees only the program's windows, and all
 * of them are disposed in @AfterAll.
 */
package com.zenvitix.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvitix.FileIO;
import com.zenvitix.gui.Animation3D;
import com.zenvitix.gui.Axes3D;
import com.zenvitix.gui.Layer;
import com.zenvitix.gui.Patch;
import com.zenvitix.signal.blocks.BlockDiagram;
import com.zenvitix.signal.blocks.BlockDiagramGUI;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The program's main behind the licence dispatches its file arguments (.asz, .adz, .bdz,
 * .3dz), and a second start hands its files to the first over the loopback socket. main runs once
 * per JVM (a second call would find its own socket and exit), so both jobs share one start.
 */
class StartupDispatchTest {

    static Path dir;
    static File asz;
    static File adz;
    static File bdz;
    static File movie;
    /**
     * Loopback port that the first start is told to listen on through server.prop.
     */
    static int port;
    /**
     * Messages from SignalMeta's logger; every access holds the list's lock because publish may
     * run on other threads.
     */
    static final List<String> LOG = new ArrayList<>();
    /**
     * Windows that existed before main; newWindows leaves them out.
     */
    static final List<Window> BEFORE = new ArrayList<>();
    /** The Trends windows of the first start. */
    static final List<TrendGUI> FIRST = new ArrayList<>();

    /** The second start as a user would run it, past the licence as the first one is. */
    public static final class SecondStart {
        /**
         * Runs in the child JVM that startSecond launches; the flag is set there because
         * reflection in this JVM does not reach that process.
         */
        public static void main(String[] args) throws Exception {
            Licensed.grant();
            SignalMeta.main(args);
        }
    }

    @BeforeAll
    static void startFirst() throws Exception {
        Licensed.grant();
        dir = Files.createTempDirectory("startup");
        asz = dir.resolve("trend.asz").toFile();
        // twoSignals gives the Flow and Level signals that the first test expects in the Trends
        // window.
        Signal.store(asz, TrendGUITest.twoSignals());
        adz = dir.resolve("graph.adz").toFile();
        // An XY graph built off screen from the same two signals and saved as compressed XML; its
        // one data set is what the opened XY window must show.
        AxesXY xy = new AxesXY(new Dimension(400, 300));
        List<Signal> signals = TrendGUITest.twoSignals();
        xy.addData(signals.get(0), signals.get(1));
        Document doc = FileIO.newXMLDocument();
        doc.appendChild(xy.makeElement(doc));
        FileIO.storeXMLZ(adz, doc);
        // The diagram file, whose path contains double.bdz as the title check below expects.
        bdz = BatchProcessingTest.writeDoublingDiagram(dir);
        Axes3D axes3d = new Axes3D(new Dimension(100, 100));
        // A 3 x 2 mesh with one animation frame, saved as the .3dz movie.
        Layer layer = new Layer("mesh", Patch.createMeshPatch(new double[] {0, 1, 2}, new double[] {0, 1}, new double[][] {{0, 1, 2}, {1, 2, 3}}));
        layer.add(new Layer.Frame(0, new double[] {0, 4}));
        axes3d.addLayer(layer);
        movie = dir.resolve("movie.3dz").toFile();
        FileIO.storeXMLZ(movie, axes3d.makeDocument());

        // Binding port 0 gets a free port from the system; the socket closes at once so that the
        // first start can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Creates the user.home folder if it is missing.
        new File(System.getProperty("user.home")).mkdirs();
        Properties props = new Properties();
        props.setProperty("port", Integer.toString(port));
        File serverProp = new File(FileIO.getAppDir(SignalMeta.APP_NAME), "server.prop");
        try (OutputStream out = new FileOutputStream(serverProp)) {
            props.store(out, null);
        }
        // Deleted when this JVM exits; the child JVMs run and end while the tests are still
        // running.
        serverProp.deleteOnExit();

        // Records every SignalMeta log message; the missing-file warning is looked for here.
        Logger.getLogger(SignalMeta.class.getName()).addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                synchronized (LOG) {
                    LOG.add(record.getMessage());
                }
            }
            @Override public void flush() {
            }
            @Override public void close() {
            }
        });
        BEFORE.addAll(Arrays.asList(Window.getWindows()));
        // missing.asz does not exist; it must be skipped with a log message while the other four
        // files still open.
        SignalMeta.main(new String[] {asz.getPath(), adz.getPath(), bdz.getPath(), movie.getPath(),
            dir.resolve("missing.asz").toString()});
        // Taken right after main; the first test expects exactly one Trends window here.
        FIRST.addAll(trends());
    }

    @AfterAll
    static void closeWindows() throws Exception {
        // Only the windows the program opened are disposed, on the event thread.
        SwingUtilities.invokeAndWait(() -> newWindows().forEach(Window::dispose));
    }

    static List<Window> newWindows() {
        List<Window> out = new ArrayList<>(Arrays.asList(Window.getWindows()));
        out.removeAll(BEFORE);
        // Disposed windows stay in getWindows but are no longer displayable, so they are dropped.
        out.removeIf(w -> !w.isDisplayable());
        return out;
    }

    static List<TrendGUI> trends() {
        List<TrendGUI> out = new ArrayList<>();
        newWindows().stream().filter(w -> w instanceof TrendGUI).forEach(w -> out.add((TrendGUI) w));
        return out;
    }

    /**
     * Polls the condition on the event thread every 100 ms for up to 20 s; the array carries the
     * result out of the lambda.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean[] ok = {false};
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Condition not reached in time");
    }

    @Test
    void argumentsOpenTrendsAndXyWindowsAndMissingFileIsSkipped() throws Exception {
        assertEquals(1, FIRST.size());
        TrendGUI trend = FIRST.get(0);
        await(() -> trend.AXES.SIGNALS.size() == 2);
        assertEquals(2, trend.TABLE.getRowCount());
        assertEquals(Arrays.asList("Flow", "Level"),
                Arrays.asList(trend.AXES.SIGNALS.get(0).getName(), trend.AXES.SIGNALS.get(1).getName()));
        // AXES_XY, DIAGRAM and SIGNAL_EVENT_LISTENERS are private, so they are read by reflection.
        Field axesXy = AxesGUI.class.getDeclaredField("AXES_XY");
        axesXy.setAccessible(true);
        await(() -> newWindows().stream().anyMatch(w -> w instanceof AxesGUI && xyData((AxesGUI) w, axesXy) == 1));
        Field diagramField = BlockDiagramGUI.class.getDeclaredField("DIAGRAM");
        diagramField.setAccessible(true);
        Field listeners = BlockDiagram.class.getDeclaredField("SIGNAL_EVENT_LISTENERS");
        listeners.setAccessible(true);
        // The diagram window for double.bdz must be open, and its diagram's listener set must
        // include the first Trends window's listener.
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof BlockDiagramGUI && f.isDisplayable()
                && f.getTitle().contains("double.bdz")
                && ((Set<?>) read(listeners, read(diagramField, f))).contains(trend.SIGNAL_EVENT_LISTENER)));
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof Animation3D && f.isDisplayable()
                && f.getTitle().endsWith("movie.3dz")));
        synchronized (LOG) {
            assertTrue(LOG.stream().anyMatch(m -> m.startsWith("Can't find: ") && m.endsWith("missing.asz")), LOG.toString());
        }
    }

    static Object read(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Number of data sets in the window's AxesXY; the .adz holds one.
     */
    static int xyData(AxesGUI gui, Field field) {
        try {
            return ((AxesXY) field.get(gui)).DATA.size();
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void secondStartHandsItsFilesToTheFirst() throws Exception {
        // the first start listens on the port of server.prop
        await(() -> {
            // Retries until a connection succeeds, which shows the first start is listening on
            // port.
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (Exception ex) {
                return false;
            }
        });
        File second = dir.resolve("second.asz").toFile();
        Signal.store(second, Arrays.asList(
                new Signal(new long[] {0, 1000}, new double[] {9, 8, 7}, null, null, "Speed", "S1")));
        List<TrendGUI> before = trends();
        long xyBefore = newWindows().stream().filter(w -> w instanceof AxesGUI).count();

        startSecond(second.getPath(), adz.getPath());

        await(() -> trends().stream().anyMatch(t -> !before.contains(t)
                && t.AXES.SIGNALS.size() == 1 && "Speed".equals(t.AXES.SIGNALS.get(0).getName())));
        // A short pause after the window appears lets any extra window from the same hand-over
        // show up, so the counts below would catch it.
        Thread.sleep(500);
        // The two handed files must give one new Trends window and one new XY window.
        assertEquals(before.size() + 1, trends().size(), "the handed files open in one new Trends window");
        assertEquals(xyBefore + 1, newWindows().stream().filter(w -> w instanceof AxesGUI).count());

        // A .3dz beside an .adz still opens the XY Graph.
        startSecond(movie.getPath(), adz.getPath());
        // The .3dz is handed over too, but only the XY window count is checked.
        await(() -> newWindows().stream().filter(w -> w instanceof AxesGUI).count() == xyBefore + 2);
    }

    static void startSecond(String... files) throws Exception {
        // Launches the same java binary with this class path, user.home and hosts file property,
        // so the child reads the same server.prop; it falls back to java on the PATH when the
        // command is unknown.
        List<String> command = new ArrayList<>(Arrays.asList(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                SecondStart.class.getName()));
        command.addAll(Arrays.asList(files));
        // inheritIO sends the child's output to this process's console.
        Process process = new ProcessBuilder(command).inheritIO().start();
        try {
            // The child must end within 60 s with exit code 0; finally kills it in every case.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "second start did not end");
            assertEquals(0, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }
}

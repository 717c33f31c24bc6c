/*
 * Runs a Swing demo window that plots a sinc surface and three translucent cylinders in an Axes3D
 * view. It also keeps a small XML settings file and offers helpers for timestamped debug output,
 * alpha checks on images and memory queries. main builds every scene object, menu, toolbar button
 * and key binding on the event thread. The F5 reload action, the drag-and-drop handler and the
 * open action each pass a chosen XML or XMLZ file through FileIO into axes.load, and the first two
 * share the sorted fileSet. Settings live in the static CONFIG map, which Config.init fills from
 * disk when Main is first initialised and Config.store writes back in the background.
 */
package com.zenvitix;

import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.AbstractStandardAction.Type;
import com.zenvitix.gui.Arc;
import com.zenvitix.gui.Arrow;
import com.zenvitix.gui.Axes3D;
import com.zenvitix.gui.Cylinder;
import com.zenvitix.gui.CylindricalShell;
import com.zenvitix.gui.Layer;
import com.zenvitix.gui.Object3D;
import com.zenvitix.gui.Patch;
import com.zenvitix.gui.Skin;
import com.zenvitix.gui.Skin.ColorMap;
import com.zenvitix.gui.StatusPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class Main {

    /**
     * Named after the package rather than the class, so it is the parent of the com.zenvitix.Main
     * and com.zenvitix.log loggers used in main; those loggers set no level of their own and
     * inherit this one.
     */
    private final static Logger logger = Logger.getLogger(Main.class.getPackageName());

    static {
        // Starts at INFO when the class initialises; main raises it to ALL.
        logger.setLevel(Level.INFO);
    }

    /**
     * Gates every debugMsg overload; while false they print nothing and skip the stack walk.
     */
    public static boolean debugMode = false;
    public static final String USERNAME = System.getProperty("user.name");
    /**
     * The one stream debugMsg writes to; it can be reassigned to send debug lines elsewhere.
     */
    public static PrintStream printStream = System.err;
    public static final Runtime RUNTIME = Runtime.getRuntime();
    /**
     * Filled during class initialisation, so the first use of Main reads the settings file from
     * disk, or falls back to defaults.
     */
    private static final Map<Config, String> CONFIG = Config.init();

    @Deprecated
    public static void debugMsg() {
        // A single String argument matches debugMsg(Object) before the varargs overload is tried,
        // so this prints only the timestamp and the caller.
        debugMsg("");
    }

    @Deprecated
    public static void debugMsg(Object object) {
        // A null object becomes empty text, which prints no ": " part; passing an explicit empty
        // array selects the varargs overload rather than recursing into this one.
        debugMsg(object == null ? "" : object.toString(), new Object[0]);
    }

    @Deprecated
    public static void debugMsg(Exception exception) {
        // getMessage can return null; with one argument this resolves to debugMsg(Object), which
        // turns null into an empty message.
        debugMsg(exception.getMessage());
    }

    @Deprecated
    public static synchronized void debugMsg(String msg, Object... args) {
        if (debugMode) {
            // Prefixes each line with the wall-clock time to the millisecond, such as
            // 14:03:07.512.
            printStream.print(new SimpleDateFormat("HH:mm:ss.SSS").format(Calendar.getInstance().getTime()));
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            // Starts at 1 to pass over the getStackTrace frame at the top, then skips every
            // debugMsg frame so that the first remaining frame, the real caller, is printed as
            // class.method(File:line).
            for (int i = 1; i < stack.length; i++) {
                StackTraceElement element = stack[i];
                if (!element.getMethodName().equals("debugMsg")) {
                    printStream.print(" - " + element.toString());
                    break;
                }
            }

            // msg is used as a format pattern that args fill in; an empty message leaves only the
            // time and caller on the line.
            if (msg.length() > 0) {
                printStream.print(": ");
                printStream.format(msg, args);
            }
            printStream.println();
            // Flushes after each line so debug output appears at once, even when printStream is
            // buffered.
            printStream.flush();
        }
    }

    @Deprecated
    public static void debugMsg(String[] msgs) {
        // Each string goes out as its own line with its own timestamp and caller.
        for (String msg : msgs) {
            debugMsg(msg);
        }
    }

    /**
     * Copies any Image into a BufferedImage of the same size, using an alpha-capable type only
     * when hasAlpha reports alpha.
     */
    private static BufferedImage getBufferedImage(Image image) {
        boolean hasAlpha = hasAlpha(image);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        int transparency = Transparency.OPAQUE;
        int imgType = BufferedImage.TYPE_INT_RGB;

        if (hasAlpha) {
            // With a screen, BITMASK lets pixels be only fully clear or opaque; the headless path
            // uses ARGB, which keeps full alpha.
            transparency = Transparency.BITMASK;
            imgType = BufferedImage.TYPE_INT_ARGB;
        }

        BufferedImage bimage;

        try {
            // A compatible image matches the default screen's pixel layout, so drawing it later
            // needs no conversion.
            GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
            bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException exception) {
            // The system does not have a screen
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), imgType);
        }

        Graphics graphics = bimage.createGraphics();
        // Draws at the origin with no observer, so the copy holds whatever pixels the source has
        // ready at this moment.
        graphics.drawImage(image, 0, 0, null);
        // Releases the graphics context; the image keeps what was drawn.
        graphics.dispose();

        return bimage;
    }

    /**
     * provides access to {@code logging} output
     *
     * @return logger for this class
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * A BufferedImage answers from its colour model directly; any other image must be sampled
     * through a PixelGrabber.
     */
    public static boolean hasAlpha(Image image) {
        if (image instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage) image;
            return bimage.getColorModel().hasAlpha();
        }

        // Grabbing only the top-left pixel with forceRGB false is enough to learn the producer's
        // own ColorModel instead of the default RGB one.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);

        try {
            pg.grabPixels();
        } catch (InterruptedException exception) {
        }

        ColorModel colorModel = pg.getColorModel();
        return colorModel.hasAlpha();
    }

    /**
     * Define the working environment
     */
    public enum ImAt {

        HOME("alex", new File("/home/alex/Test")),
        WORK("user01", FileIO.TEST_DIR);

        /**
         * Compared case-insensitively against the JVM's user.name by whereAmI.
         */
        public final String USERNAME;
        public final File TEST_FOLDER;

        ImAt(String username, File testFolder) {
            USERNAME = username;
            TEST_FOLDER = testFolder;
        }

        /**
         * Checks constants in declaration order and returns the first whose user name matches; any
         * other user falls back to WORK.
         */
        public static ImAt whereAmI() {
            for (ImAt imat : values()) {
                if (imat.USERNAME.equalsIgnoreCase(Main.USERNAME)) {
                    return imat;
                }
            }

            return WORK;
        }
    }

    /**
     *
     * @return maximum available heap space in bytes
     */
    public static long maxHeap() {
        // Adds up the maximum sizes of the heap memory pools and ignores non-heap pools.
        long out = 0;

        for (MemoryPoolMXBean memory : ManagementFactory.getMemoryPoolMXBeans()) {
            switch (memory.getType()) {
                case HEAP:
                    // Pools whose name contains Survivor count twice; for example, an eden max of
                    // 100 MB, one survivor pool of 10 MB and an old pool of 200 MB give 320 MB.
                    out += (memory.getName().contains("Survivor") ? 2 : 1) * memory.getUsage().getMax();
                    break;
                case NON_HEAP:
                    break;
            }
        }

        return out;
    }

    /**
     * Reads the physical memory size from the platform MBeanServer; this is
     * non-portable.
     *
     * @return physical memory in bytes
     */
    public static long physicalMemory() {
        // Retrieve the size from the platform MBeanServer
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // Reads the TotalPhysicalMemorySize attribute of the java.lang:type=OperatingSystem
            // MBean.
            Object attribute = mBeanServer.getAttribute(new ObjectName("java.lang", "type", "OperatingSystem"),
                                                        "TotalPhysicalMemorySize");
            // Converting through toString and back works whatever numeric wrapper type the
            // attribute comes back as.
            return Long.parseLong(attribute.toString());
        } catch (InstanceNotFoundException
                | ReflectionException
                | AttributeNotFoundException
                | MBeanException
                | MalformedObjectNameException exception) {
            // 0 stands for an unknown size whenever the MBean or its attribute can't be reached.
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        Main.logger.setLevel(Level.ALL);
        // The look and feel is set before any component exists, so every component built below
        // picks it up.
        Skin.setLookAndFeel();

        // All component construction runs on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            Main.logger.setLevel(Level.ALL);

            final JFrame frame = new JFrame(Axes3D.class.getName());
            Axes3D.setMargin(new Insets(50, 100, 100, 50));
            final Axes3D axes = new Axes3D(new Dimension(600, 600));
            axes.setAspectRatio(1.0, 1.0, 1.0);
            axes.setLabels("x", "y", "z");

            // m columns along x and n rows along y; z is indexed [row][column], so z[i][j] pairs
            // y[i] with x[j].
            int m = 10, n = 10;
            double[] x = new double[m];
            double[] y = new double[n];
            double[][] z = new double[n][m];

            for (int i = 0; i < m; i++) {
                x[i] = i;
            }

            for (int j = 0; j < n; j++) {
                // y runs from 0 down to -9, so the grid covers x from 0 to 9 and y from 0 to -9.
                y[j] = -j;
            }

            for (int i = 0; i < z.length; i++) {
                for (int j = 0; j < z[i].length; j++) {
                    // Adding Double.MIN_VALUE keeps r above zero at the origin, where r is about
                    // 4.9e-324 and sin(r)/r is 1, so z = 11 instead of 0/0 = NaN; at x=3, y=-4,
                    // r=5 and z = 11·sin(5)/5 ≈ -2.11.
                    double r = Math.hypot(x[j], y[i]) + Double.MIN_VALUE;
                    z[i][j] = 11 * Math.sin(r) / r;
                }
            }

            final float ALPHA = .5f;
            Patch patch = Patch.createMeshPatch(x, y, z);
            Collection<Object3D> patches = new HashSet<>();
            patches.add(patch);
            // The layer name "sinc" becomes both its Layers-menu label and the key setVisible uses
            // to show or hide it.
            axes.addLayer(new Layer("sinc", patches));

            Set<Object3D> arrows = new HashSet<>();
            arrows.add(new Arrow(1, new double[][]{{-20, 0, 20}, {-91, 0, 91}}, Color.RED));
            arrows.add(new Arrow(2, new double[][]{{0, 20, 50}, {0, 20, 150}}, Color.GREEN));
            arrows.add(new Arrow(3, new double[][]{{20, 0, 20}, {91, 0, 91}}, Color.BLUE));
            arrows.add(new Arrow(4, new double[][]{{30, 0, 0}, {130, 0, 0}}, Color.ORANGE));
            arrows.add(new Arrow(5, new double[][]{{20, 0, -20}, {91, 0, -91}}, Color.CYAN));
            arrows.add(new Arrow(1, new double[][]{{-20, 0, -20}, {-91, 0, -91}}, Color.PINK));

            Set<Object3D> tests = new HashSet<>();
            tests.add(new Arc(30, new double[][]{{9f, 20f, 31f}, {9f, 20f, 32f}}, new float[]{0f, 45f}, Color.RED));
            tests.add(new Arc(31, new double[][]{{9f, 20f, 31f}, {9f, 21f, 31f}}, new float[]{0f, 45f}, Color.GREEN));
            tests.add(new Arc(32, new double[][]{{9f, 20f, 31f}, {10f, 20f, 31f}}, new float[]{0f, 45f}, Color.BLUE));
            tests.add(new Arc(33, new double[][]{{9f, 20f, 31f}, {9f, 20.5f, 31.5f}}, new float[]{0f, 45f}, Color.BLACK));
            CylindricalShell cs = new CylindricalShell(50, new double[][]{{9, 20, 31}, {9, 20, 33}}, new double[]{0.1, 0.1}, new double[]{15, 60}, Color.PINK);

            double[] radii = new double[]{1, 1};
            Set<Object3D> cylinders = new HashSet<>();
            // The packed ARGB value has alpha 136, red 170, green 187 and blue 204; passing true
            // keeps the top byte as alpha, so the cylinders are partly transparent.
            cylinders.add(new Cylinder(0, new double[][]{{8, -1, -2.4}, {8, -1, 11}}, radii, new Color((136 << 24) + (170 << 16) + (187 << 8) + 204, true)));
            cylinders.add(new Cylinder(0, new double[][]{{1, -8, -2.4}, {1, -8, 11}}, radii, new Color((136 << 24) + (170 << 16) + (187 << 8) + 204, true)));
            cylinders.add(new Cylinder(0, new double[][]{{1, -5, 2}, {5, -1, 2}}, radii, new Color((136 << 24) + (170 << 16) + (187 << 8) + 204, true)));
            // Only the sinc and cylinder layers reach the axes; the two vertical cylinders run
            // from z=-2.4 to 11, and the third lies level at z=2.
            axes.addLayer(new Layer("cylinder", cylinders));

            final JPanel contentPane = Skin.makePanel(axes);
            contentPane.setBorder(Skin.getBorder(Skin.getTitleCase("Some Long Title 123")));
            // A TreeSet orders the files by path, so the reload and drop code try them in name
            // order; it is filled by the drop handler and read by the reload action.
            final Set<File> fileSet = new TreeSet<>();

            contentPane.getActionMap().put("reload", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Tries the files in order and stops after the first one that loads; a file
                    // that fails to parse is reported and the next one is tried, and an empty set
                    // does nothing.
                    for (File file : fileSet) {
                        try {
                            // Files accepted by the XMLZ filter go through loadXMLZ and all others
                            // through loadXML.
                            Document doc = FileIO.Type.XMLZ.FILE_FILTER.accept(file) ? FileIO.loadXMLZ(file) : FileIO.loadXML(file);
                            axes.load(doc);
                        } catch (IOException | ParserConfigurationException | SAXException exception) {
                            System.err.println(exception);
                            continue;
                        }

                        break;
                    }
                }
            });
            // WHEN_IN_FOCUSED_WINDOW makes F5 work whichever child of the window has focus.
            contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "reload");

            final GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            final GraphicsDevice DEVICE = environment.getDefaultScreenDevice();
            // The mode in use at start-up is saved once here, so leaving full screen can restore
            // it.
            final DisplayMode displayMode = DEVICE.getDisplayMode();

            // Both the action and the F11 binding exist only when the device supports full screen;
            // otherwise F11 does nothing.
            if (DEVICE.isFullScreenSupported()) {
                contentPane.getActionMap().put("full-screen", new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // A null full-screen window means the frame is windowed, so this press
                        // enters full screen; otherwise it leaves it.
                        if (DEVICE.getFullScreenWindow() == null) {
                            DEVICE.setFullScreenWindow(frame);
                            DisplayMode[] modes = DEVICE.getDisplayModes();
                            // Prints every mode the device offers to standard output before
                            // switching.
                            System.out.println("modes: " + modes.length);

                            for (DisplayMode mode : modes) {
                                switch (mode.getBitDepth()) {
                                    case DisplayMode.BIT_DEPTH_MULTI:
                                        System.out.println("  multi bit depth");
                                        break;
                                    default:
                                        System.out.println("  bit depth: " + mode.getBitDepth());
                                        break;
                                }

                                System.out.println("  refresh rate: " + mode.getRefreshRate());
                                System.out.println("  width: " + mode.getWidth());
                                System.out.println("  height: " + mode.getHeight());
                            }

                            if (DEVICE.isDisplayChangeSupported()) {
                                // Switches to the last mode in the device's list, and only when
                                // the device allows mode changes.
                                DEVICE.setDisplayMode(modes[modes.length - 1]);
                            }
                        } else {
                            if (DEVICE.isDisplayChangeSupported()) {
                                // Restores the saved mode before releasing the window, so the
                                // desktop returns to its start-up resolution.
                                DEVICE.setDisplayMode(displayMode);
                            }
                            DEVICE.setFullScreenWindow(null);
                            // Packing and showing again lays the frame out anew in windowed form
                            // after full screen ends.
                            frame.pack();
                            frame.setVisible(true);
                        }
                    }
                });
                contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "full-screen");
            }

            final TransferHandler transferHandler = new TransferHandler() {
                @Override
                public boolean canImport(TransferSupport support) {
                    // Accepts file lists, as dragged from a file manager, and plain text, in which
                    // each line is read as a path.
                    boolean isSupported = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                            || support.isDataFlavorSupported(DataFlavor.stringFlavor);

                    // Accepts only when the source allows COPY, and forces COPY so the source
                    // keeps its files.
                    if (isSupported && (support.getSourceDropActions() & COPY) == COPY) {
                        support.setDropAction(COPY);
                        return true;
                    }

                    return false;
                }

                @SuppressWarnings({"unchecked", "CallToPrintStackTrace"})
                private boolean getFiles(TransferSupport support) {
                    List<File> files;
                    Transferable transferable = support.getTransferable();

                    try {
                        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                            files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                            files = new ArrayList<>();
                            // Text is split on newlines, so "a.xml\nb.xml" becomes two File
                            // objects.
                            String[] filenames = ((String) transferable.getTransferData(DataFlavor.stringFlavor)).split("\n");

                            for (String filename : filenames) {
                                files.add(new File(filename));
                            }
                        } else {
                            return false;
                        }
                    } catch (UnsupportedFlavorException | IOException exception) {
                        // An unreadable transfer leaves fileSet as it was and rejects the import.
                        exception.printStackTrace(System.err);
                        return false;
                    }

                    // Clearing first means the files from this transfer replace the earlier ones,
                    // so a later F5 reloads these.
                    fileSet.clear();

                    for (File thisFile : files) {
                        // Keeps only files the XML or XMLZ filters accept; dropping a.xml and
                        // b.png leaves fileSet holding just a.xml.
                        if (FileIO.Type.XML.FILE_FILTER.accept(thisFile)
                                || FileIO.Type.XMLZ.FILE_FILTER.accept(thisFile)) {
                            fileSet.add(thisFile);
                        }
                    }

                    // An empty result makes importData return false.
                    return !fileSet.isEmpty();
                }

                @Override
                public boolean importData(TransferSupport support) {
                    // Checks flavour and COPY again before reading the data, since importData also
                    // serves paste as well as drop.
                    if (canImport(support) && getFiles(support)) {
                        // Loads only the first file in name order; unlike reload, a parse failure
                        // ends the import with false rather than trying the next file.
                        for (File file : fileSet) {
                            try {
                                Document doc = FileIO.Type.XMLZ.FILE_FILTER.accept(file) ? FileIO.loadXMLZ(file) : FileIO.loadXML(file);
                                axes.load(doc);
                            } catch (IOException | ParserConfigurationException | SAXException exception) {
                                System.err.println(exception);
                                return false;
                            }

                            break;
                        }

                        return true;
                    }

                    return false;
                }

                @Override
                public int getSourceActions(JComponent c) {
                    // The frame offers only COPY when it is the source of a transfer.
                    return COPY;
                }
            };

            JMenuBar menuBar = new JMenuBar();
            JMenu menu = new JMenu("Menu");
            // Alt+M opens this menu.
            menu.setMnemonic(KeyEvent.VK_M);
            menuBar.add(menu);

            AbstractStandardAction openAction = new AbstractStandardAction(Type.OPEN) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    File file;
                    JFileChooser chooser = new JFileChooser();
                    // The chooser shows XML files, yet a chosen file the XMLZ filter accepts still
                    // goes through loadXMLZ.
                    chooser.setFileFilter(FileIO.Type.XML.FILE_FILTER);

                    // Any result other than approve, such as cancel or a dialog error, returns
                    // without touching the axes.
                    switch (chooser.showOpenDialog(axes)) {
                        case JFileChooser.APPROVE_OPTION:
                            file = chooser.getSelectedFile();
                            break;
                        default:
                            return;
                    }

                    Document doc;

                    try {
                        doc = FileIO.Type.XMLZ.FILE_FILTER.accept(file) ? FileIO.loadXMLZ(file) : FileIO.loadXML(file);
                    } catch (IOException | ParserConfigurationException | SAXException exception) {
                        System.err.println(exception);
                        return;
                    }

                    // The axes change only after parsing succeeds, so a bad file leaves the
                    // current plot in place.
                    axes.load(doc);
                }
            };
            menu.add(openAction);

            menu.add(new AbstractAction("Print") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    FileIO.print(axes);
                }
            });

            menu.add(new AbstractStandardAction(Type.ZOOM_IN) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Both zoom entries only print the event they receive.
                    System.out.println("ActionEvent: " + event);
                }
            });

            menu.add(new AbstractStandardAction(Type.ZOOM_OUT) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    System.out.println("ActionEvent: " + event);
                }
            });

            JMenuItem menuItem = new JMenuItem("About");
            menuItem.addActionListener((ActionEvent event) -> {
                // Replacing < and > lets the schema source show as text inside the HTML body
                // instead of being read as tags; the resource is read again each time the dialog
                // opens.
                Skin.showAboutDialog("<html><body><h1>About /xml/HumEngLib.xsd</h1><p>" + FileIO.getResourceAsString("/xml/HumEngLib.xsd").replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</p></body></html>", null, Skin.iconImages());
            });
            menuItem.setMnemonic(KeyEvent.VK_A);
            menu.add(menuItem);

            JMenu layersMenu = new JMenu("Layers");
            menu.add(layersMenu);
            // Adds one checkbox for each layer the axes hold now, sinc and cylinder; this loop
            // runs once, so layers added later by loading a file get no entry.
            for (Layer thisLayer : axes.getLayers()) {
                Action action = new AbstractAction(thisLayer.getID()) {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        AbstractButton button = (AbstractButton) event.getSource();
                        // The layer is found by the button text, which is the layer ID the action
                        // was named with.
                        axes.setVisible(button.getText(), button.isSelected());
                    }
                };
                // SELECTED_KEY sets the checkbox's starting tick from the layer's current
                // visibility.
                action.putValue(AbstractAction.SELECTED_KEY, thisLayer.isVisible());
                layersMenu.add(new JCheckBoxMenuItem(action));
            }

            ArrayList<JMenuItem> menuItems = new ArrayList<>();
            // Builds 100 items; those numbered 91 to 99 (i > 90) get a longer label, so the scroll
            // menu must handle mixed widths.
            for (int i = 0; i < 100; i++) {
                menuItem = new JMenuItem("Menu Item " + i + (i > 90 ? " extra long label" : ""));
                menuItems.add(menuItem);
            }

            JMenu scrollMenu = new JMenu("Scroll Menu");
            scrollMenu.setMnemonic(KeyEvent.VK_S);
            Skin.makeScrollMenu(scrollMenu, menuItems);
            menu.add(scrollMenu);

            JToolBar toolBar = new JToolBar("Tool bar");
            toolBar.setBorderPainted(false);
            toolBar.setFloatable(false);
            // LINE_AXIS places the buttons in a single row that follows the component orientation.
            toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
            toolBar.setOpaque(false);
            toolBar.add(openAction.makeButton());
            toolBar.addSeparator();

            final StatusPanel statusPanel = new StatusPanel();

            AbstractStandardAction aspectAction = new AbstractStandardAction(Type.SCALE) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The toggle's state picks the ratio: selected forces 1:1:1 and deselected
                    // passes null to the axes.
                    if (((AbstractButton) event.getSource()).isSelected()) {
                        axes.setAspectRatio(1, 1, 1);
                    } else {
                        axes.setAspectRatio(null);
                    }
                }
            };

            AbstractStandardAction axesAction = new AbstractStandardAction(Type.AXES) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    boolean selected = ((AbstractButton) event.getSource()).isSelected();
                    axes.showAxes(selected);
                }
            };

            AbstractStandardAction view3dAction = new AbstractStandardAction(Type.X_Y_Z) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.setView(Double.NaN, Double.NaN);
                }
            };

            Action colourBarAction = new AbstractAction("Colour Bar") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.showColourBar(((AbstractButton) event.getSource()).isSelected());
                }
            };

            Action meshAction = new AbstractAction("Mesh") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.showMesh(((AbstractButton) event.getSource()).isSelected());
                }
            };

            // Starting states come from the axes; the aspect toggle starts selected because the
            // ratio was set to 1:1:1 when the axes were created.
            aspectAction.putValue(Action.SELECTED_KEY, Arrays.equals(axes.getAspectRatio(), new double[]{1, 1, 1}));
            axesAction.putValue(Action.SELECTED_KEY, axes.isShowAxes());
            view3dAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            colourBarAction.putValue(Action.SELECTED_KEY, axes.isShowColourBar());
            meshAction.putValue(Action.SELECTED_KEY, axes.isShowMesh());

            toolBar.add(new JToggleButton(new AbstractAction("Dark Mode") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The whole frame is repainted so every component picks up the new colours at
                    // once.
                    Skin.setDarkMode(((AbstractButton) event.getSource()).isSelected());
                    frame.repaint();
                }
            }));
            toolBar.add(new JToggleButton(new AbstractAction("Perspective") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.setPerspective(((AbstractButton) event.getSource()).isSelected());
                    // Logs through a child of the package logger, which passes the record on at
                    // the ALL level set in main.
                    Logger.getLogger("com.zenvitix.log").warning("Warning by com.zenvitix.log");
                }
            }));
            toolBar.add(new JToggleButton(new AbstractAction("Indeterminate") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    statusPanel.setIndeterminate(((AbstractButton) event.getSource()).isSelected());
                }
            }));
            toolBar.add(new AbstractAction("Reverse X") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Axis index 0 is x and 1 is y.
                    axes.reverseAxis(0);
                }
            });
            toolBar.add(new AbstractAction("Reverse Y") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.reverseAxis(1);
                }
            });
            toolBar.add(new AbstractStandardAction(Type.X_Y) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The second angle is the elevation, the same view[1] the arrow keys change;
                    // this view uses azimuth 0 and elevation 90°.
                    axes.setView(0, Math.toRadians(90));
                }
            });
            toolBar.add(new AbstractStandardAction(Type.X_Z) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.setView(0, 0);
                }
            });
            toolBar.add(new AbstractStandardAction(Type.Y_Z) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    axes.setView(Math.toRadians(90), 0);
                }
            });
            toolBar.addSeparator();
            toolBar.add(new JSpinner());
            toolBar.add(statusPanel);

            InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // The up and down arrow keys step the elevation whichever component in the window has
            // focus.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "elevation up");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "elevation down");
            ActionMap actionMap = contentPane.getActionMap();
            actionMap.put("elevation up", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    double[] view = axes.getView();
                    // Each press raises the elevation by 5°.
                    axes.setView(view[0], view[1] + Math.toRadians(5));
                    // Reads the view back after setting it, then maps elevation from the range
                    // -90°..90° to progress 0..1; 0° gives 0.5, 45° gives 0.75 and -90° gives 0.
                    statusPanel.setProgress((float) ((Math.toDegrees(axes.getView()[1]) + 90) / 180));
                    // This logger is a child of the package logger, so its INFO record shows under
                    // the ALL level main sets.
                    Logger.getLogger(Main.class.getName()).info(String.format("Elevation %.1f degrees", Math.toDegrees(axes.getView()[1])));
                }
            });
            actionMap.put("elevation down", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    double[] view = axes.getView();
                    axes.setView(view[0], view[1] - Math.toRadians(5));
                    // Lowering the elevation clears the status panel rather than updating its
                    // progress.
                    statusPanel.clear();
                }
            });

            frame.setContentPane(contentPane);
            Skin.addEscapeDispose(frame);
            // JFrame.add forwards to the content pane, so this call must follow setContentPane to
            // put the toolbar into the new pane.
            frame.add(toolBar, BorderLayout.PAGE_START);

            frame.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent event) {
                    // Each time the window gains focus, keyboard focus goes to the plot.
                    axes.requestFocusInWindow();
                }
            });
            // Set on the frame itself, so files dropped anywhere on the window reach the handler.
            frame.setTransferHandler(transferHandler);
            frame.pack();
            // Closing disposes only this frame; the JVM exits once no windows or non-daemon
            // threads remain.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setIconImages(Skin.iconImages());
            frame.setJMenuBar(menuBar);
            // Centres the frame on the screen; this comes after pack so the final size is used.
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    public static void setColourMap(ColorMap colourMap) {
        // Saves the constant's name, not the object, and then starts a background write of the
        // whole file.
        CONFIG.put(Config.COLOUR_MAP, colourMap.name());
        Config.store();
    }

    public static ColorMap getColourMap() {
        // valueOf throws IllegalArgumentException when the stored text is not the name of a
        // ColorMap constant, for example a value edited by hand into the file.
        return ColorMap.valueOf(CONFIG.get(Config.COLOUR_MAP));
    }

    public enum Config {
        /**
         * The only setting so far; its default is the name RAINBOW.
         */
        COLOUR_MAP(ColorMap.RAINBOW.name());
        /**
         * Counts store calls; each finished write resets it to 0.
         */
        private static int storeRequest = 0;
        /**
         * A single shared Runnable whose synchronized run locks that one instance, so every write
         * path waits on the same monitor.
         */
        private static final Runnable STORE = new Runnable() {
            // One write at a time, so an earlier store can't overwrite a later one's file.
            @Override
            public synchronized void run() {
                File file = getFile();

                try {
                    org.w3c.dom.Document doc = FileIO.newXMLDocument();

                    // Root element
                    Element hum = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "zenvitix");
                    // The root element carries the library namespace; the settings are attributes
                    // on it.
                    doc.appendChild(hum);

                    // All config parameters
                    for (Config config : values()) {
                        // Writes one attribute per constant from the live CONFIG map, for example
                        // colour-map="RAINBOW".
                        hum.setAttributeNS(null, config.getNodeName(), CONFIG.get(config));
                    }

                    // Network element
                    hum.appendChild(Network.makeElement(doc));

                    // Rendering hints
                    Element graphics = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "graphics");
                    hum.appendChild(graphics);
                    // Each rendering hint becomes a rendering-hint element with its key in an
                    // attribute and its value as text.
                    for (Object key : Skin.RENDERING_HINTS.keySet()) {
                        Element hint = doc.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "rendering-hint");
                        hint.setAttributeNS(null, "key", key.toString());
                        hint.setTextContent(Skin.RENDERING_HINTS.get(key).toString());
                        graphics.appendChild(hint);
                    }

                    FileIO.storeXML(file, doc);
                } catch (Exception exception) {
                    // A failed write is printed but not rethrown, so the caller never learns of
                    // it.
                    exception.printStackTrace(System.err);
                }

                // The counter is reset even when the write failed.
                storeRequest = 0;
            }
        };
        /**
         * Used when the file is missing or lacks this setting's attribute.
         */
        private final String DEFAULT;

        private Config(String defaultValue) {
            DEFAULT = defaultValue;
        }

        /**
         * Returns the stored file if it exists; otherwise builds a default document in memory
         * without writing it; after an exception it returns null or a half-built document.
         */
        public static org.w3c.dom.Document getDocument() {
            File file = getFile();
            org.w3c.dom.Document out = null;

            try {
                if (file.exists()) {
                    // An existing file is returned as loaded, without checking it against the
                    // constants.
                    return FileIO.loadXML(file);
                }

                out = FileIO.newXMLDocument();

                // Root element
                Element hum = out.createElementNS("http://www.zenvitix.com/ns/2009/HumEngLib", "zenvitix");
                out.appendChild(hum);
                for (Config config : values()) {
                    // A fresh document gets every constant's default, so callers find an attribute
                    // for each setting.
                    hum.setAttributeNS(null, config.getNodeName(), config.DEFAULT);
                }

                return out;
            } catch (Exception exception) {
                exception.printStackTrace(System.err);
            }

            return out;
        }

        static File getFile() {
            // The config file is named zenvitix.xml in the application directory given by
            // FileIO.getAppDir.
            return new File(FileIO.getAppDir("."), "zenvitix.xml");
        }

        private String getNodeName() {
            // Turns a constant's name into its attribute name, so COLOUR_MAP becomes colour-map;
            // both the writer and the reader use this form.
            return name().toLowerCase().replaceAll("_", "-");
        }

        static Map<Config, String> init() {
            // Defaults go in first, so every constant has a value even if the file can't be read.
            Map<Config, String> out = new HashMap<>();

            for (Config config : values()) {
                out.put(config, config.DEFAULT);
            }

            try {
                // If getDocument returns null, the next line throws and the catch below keeps the
                // defaults.
                Document doc = Config.getDocument();
                Element hum = doc.getDocumentElement();

                for (Config config : values()) {
                    String nodeName = config.getNodeName();
                    // A setting missing from the file falls back to its default.
                    String value = hum.hasAttributeNS(null, nodeName)
                                   ? hum.getAttributeNS(null, nodeName)
                                   : config.DEFAULT;

                    out.put(config, value);
                }
            } catch (Exception exception) {
                exception.printStackTrace(System.err);
            }

            return out;
        }

        public static synchronized void store() {
            // Updated under the class lock that store holds.
            ++storeRequest;
            // STORE runs off the caller's thread, so store returns before the file is written.
            new Thread(STORE, "com.zenvitix.Main.Config.store()-" + System.nanoTime()).start();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(STORE);
            // shutdown lets the queued task finish and then ends the executor's thread.
            executor.shutdown();
        }

        /**
         * Writes the given document straight to the settings file; the CONFIG map is not reloaded,
         * so getColourMap keeps returning the old value until Main next initialises.
         */
        public static synchronized void update(Document doc) {
            try {
                FileIO.storeXML(Config.getFile(), doc);
            } catch (IOException | TransformerException exception) {
                exception.printStackTrace(System.err);
            }
        }
    }
}

/*
 * Holds the per-signal metadata that precedes sample data in signal files, and serialises it in
 * two header layouts alongside application-wide services for the signal tools. A Header reads or
 * builds a list of these records after a magic number and a five-character release string, and
 * getByteBuffer writes them back, with getLengthUTF and writeUTF sizing and encoding each string
 * exactly. Static helpers cache license state, manifest attributes and per-class XML configuration
 * documents, which getConfig loads once and storeConfig persists. main checks the license, then
 * either becomes the single running instance listening on a loopback port or hands its file
 * arguments to the instance already running and exits. FileModel and TableModel expose a header
 * and its records to Swing tables, and TableModel keeps one shared, persisted column layout.
 */
package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.License;
import com.zenvitix.Main;
import com.zenvitix.fx.HelpGUI;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.Animation3D;
import com.zenvitix.gui.LicenseDialog;
import com.zenvitix.gui.Skin;
import com.zenvitix.math.Num;
import com.zenvitix.signal.blocks.BlockDiagram;
import com.zenvitix.signal.blocks.BlockDiagramGUI;
import com.zenvitix.signal.blocks.BlockLibraryGUI;
import com.sun.javafx.PlatformUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Meta data of {@link Signal}.
 */
public final class SignalMeta {
//------------------------------------------------------------------- statics

    /**
     * Valid license.
     */
    private static volatile boolean validLicense = false;

    // FLAGS
    /**
     * Logical signal.
     */
    static final byte FLAG_BOOLEAN = 1;

    /**
     * Sample & hold.
     */
    static final byte FLAG_SAMPLE_HOLD = 2;

    /**
     * Default reading and writing buffer size.
     */
    public static final int BUFFER_SIZE = 1 << 20;

    /**
     * Cached build time; 0 means not yet known, so getBuildTime keeps retrying the manifest until
     * a value parses.
     */
    private static long buildTime = 0L;
    /**
     * Lazily filled by getTitle and getVersion; once set, they are never re-read from the package.
     */
    private static String title = null;
    private static String version = null;
    /**
     * Standard application name.
     */
    public static final String APP_NAME = "Signal Analysis";
    /**
     * Standard codebase.
     */
    public static final String CODEBASE = "https://www.vendor-app.example/";

    /**
     * The trailing Z is a quoted literal, so the pattern itself carries no zone; the static block
     * below supplies it.
     */
    static final DateFormat POM_TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // Without this, timestamps would be parsed in the default local zone rather than the zone
        // the Z suffix implies.
        POM_TIMESTAMP_FORMAT.setTimeZone(Skin.GMT);
    }

    /**
     * Maven build time attribute name.
     */
    static final Attributes.Name KEY_BUILD_TIME = new Attributes.Name(
            "Build-Time");
    /**
     * Maven codebase attribute name.
     */
    static final Attributes.Name KEY_CODEBASE = new Attributes.Name(
            "Codebase");
    /**
     * Maven title attribute name.
     */
    static final Attributes.Name KEY_TITLE
            = Attributes.Name.IMPLEMENTATION_TITLE;
    /**
     * Maven version attribute name.
     */
    static final Attributes.Name KEY_VERSION
            = Attributes.Name.IMPLEMENTATION_VERSION;
    /**
     * Created on the first successful showHelp call and reused afterwards; hideHelp does nothing
     * while it is still null.
     */
    private static HelpGUI helpGUI;

    /**
     * Returns license status.
     * @return license status
     */
    public static final boolean checkLicense() {
        // The flag is volatile and only ever set from isValid, so once a license has checked valid
        // no dialog is shown again.
        if (validLicense) {
            return true;
        }
        // The license is keyed by APP_NAME and pointed at CODEBASE before its validity is tested.
        License license = License.getLicense(APP_NAME).setURL(CODEBASE);
        // check for valid license
        if ((validLicense = license.isValid())) {
            return true;
        }
        // install license
        if (SwingUtilities.isEventDispatchThread()) {
            (new LicenseDialog(license)).setVisible(true);
        } else {
            try {
                // Off the event dispatch thread the dialog must be created there, and
                // invokeAndWait keeps this thread waiting until the dialog has closed, so the
                // re-check below sees the user's input.
                SwingUtilities.invokeAndWait(
                        // LicenseDialog blocks until ready
                        (Runnable) () -> (new LicenseDialog(license)).
                        setVisible(true));
            } catch (InterruptedException | InvocationTargetException ex) {
                logger.log(Level.SEVERE, "Failure running license dialog.", ex);
                // A failed or interrupted dialog counts as no license, and validLicense keeps its
                // previous false value.
                return false;
            }
        }
        // Re-evaluated after the dialog, so a license entered there is cached for later calls.
        return validLicense = license.isValid();
    }

    /**
     * Factory for the 18.01 layout, which stores no flag byte; sample-and-hold is inferred as true
     * exactly when values take one byte.
     */
    static SignalMeta get18dot01(
            final String TAG, final String NAME, final Signal.Quantity QUANTITY,
            final Signal.Unit UNITS, final long[] TIME_RANGE,
            final byte TIME_PRECISION, final byte VALUES_PRECISION,
            final int NUMBER_OF_VALUES, final int NUMBER_OF_ANNOTATIONS,
            final int NUMBER_OF_BYTES) {
        // Unlike the constructor it delegates to, this factory does not route through the overload
        // without the boolean, but the boolean it passes comes from the same one-byte rule.
        return new SignalMeta(TAG, NAME, QUANTITY, UNITS,
                1 == VALUES_PRECISION, TIME_RANGE,
                TIME_PRECISION, VALUES_PRECISION,
                NUMBER_OF_VALUES, NUMBER_OF_ANNOTATIONS, NUMBER_OF_BYTES);
    }

    /**
     * Reads one 18.01 record: tag, name, quantity and unit strings, two longs for the time range,
     * the time and value precisions, then the value count, annotation count and byte count.
     */
    private static SignalMeta get18dot01(final DataInputStream STREAM)
            throws IOException {
        // The arguments are evaluated left to right, which fixes the read order; it must stay
        // identical to write_18dot01 or every later field shifts.
        return get18dot01(STREAM.readUTF(), STREAM.readUTF(),
                Signal.Quantity.valueOf(STREAM.readUTF()),
                getUnit(STREAM),
                new long[]{STREAM.readLong(), STREAM.readLong()},
                STREAM.readByte(), STREAM.readByte(), STREAM.readInt(),
                STREAM.readInt(), STREAM.readInt());
    }

    /**
     * Common about action.
     */
    private static AbstractStandardAction aboutAction = null;

    /**
     * Returns common about action.
     * @return common about action
     */
    public static Action getAboutAction() {
        // Created once on first request, so every caller shares the same action instance.
        if (aboutAction == null) {
            aboutAction = new AbstractStandardAction(AbstractStandardAction.Type.ABOUT) {
                @Override
                public void actionPerformed(final ActionEvent AE) {
                    // The dialog content is built later on the event dispatch thread, so the
                    // triggering event returns at once.
                    SwingUtilities.invokeLater(() -> {
                        // LOGO IMAGE
                        JComponent c = null;
                        // The logo is optional: if the image resource cannot be read, c stays null
                        // and the dialog is shown without it.
                        try (InputStream STREAM = SignalMeta.class
                                .getClassLoader()
                                .getResourceAsStream("img/signal.png")) {
                            final BufferedImage IMAGE = ImageIO.read(STREAM);
                            c = new JLabel(new ImageIcon(IMAGE));
                        } catch (IOException ex) {
                            logger.log(Level.CONFIG,
                                    "Failure loading image resource.", ex);
                        }

                        // Requests a garbage collection before the memory figures further down are
                        // gathered.
                        System.gc();

                        // SYSTEM PROPERTIES
                        String log = "<h2>System Properties</h2>";
                        // Lists every system property as an HTML line.
                        for (final String KEY : System.getProperties()
                                .stringPropertyNames()) {
                            log += "  " + KEY + ": "
                                    + System.getProperty(KEY) + "<br />";
                        }

                        // INPUT ARGS
                        log += "<h2>Input Arguments</h2>";
                        // ARGS holds the arguments given to main, or the files most recently
                        // forwarded by another launch.
                        for (final String ARG : ARGS) {
                            log += "  " + ARG + "<br />";
                        }

                        // A build time of 0 means none could be read, and the dialog then prints a
                        // placeholder instead of a date.
                        final long TIME = getBuildTime();
                        long PHYSICAL_BYTES = 0L;
                        try {
                            // Total physical memory is read from the platform OperatingSystem
                            // MBean attribute; any JMX failure leaves it at 0, which the dialog
                            // shows as unknown.
                            final MBeanServer MBEAN_SERVER
                                    = ManagementFactory
                                            .getPlatformMBeanServer();
                            final Object ATTRIBUTE = MBEAN_SERVER.getAttribute(
                                    new ObjectName("java.lang",
                                            "type", "OperatingSystem"),
                                    "TotalPhysicalMemorySize");
                            // The attribute comes back as an Object, so it goes through its string
                            // form to become a long.
                            PHYSICAL_BYTES = Long.parseLong(ATTRIBUTE
                                    .toString());
                        } catch (final MBeanException
                                | AttributeNotFoundException
                                | InstanceNotFoundException
                                | ReflectionException
                                | MalformedObjectNameException e) {
                        }
                        // The fallback is HTML-escaped because it is inserted into the HTML body
                        // as is.
                        String ip = "&lt;unknown&gt;";
                        try {
                            ip = InetAddress.getLocalHost().getHostAddress();
                        } catch (final UnknownHostException ex) {
                            logger.log(Level.CONFIG,
                                    "Failure retrieving IP addresses.", ex);
                        }

                        // The link text drops the scheme and the trailing slash of CODEBASE, while
                        // the href keeps the full value.
                        final String VENDOR_LINE = String.format(
                                "Vendor: Example Vendor Ltd (<a href='%s'>"
                                + "%s</a>)<br />",
                                CODEBASE, CODEBASE
                                .replaceAll("^https?://", "").replaceAll("/$", "")
                        );
                        // The personal page line is left out entirely when the license reports no
                        // website.
                        final URI personalPage = getPersonalPage();
                        final String personalLine = personalPage == null
                                ? "" : String.format("Personal page: "
                                + "<a href='%s'>%s</a><br />",
                                        personalPage.toString(),
                                        personalPage.toString()
                                        .replaceAll("^https?://", ""));
                        final String CONTENT
                                = "<html><body><h1>" + getTitle() + "</h1><p>"
                                + "Version: " + getVersion() + "<br />"
                                + "Build time: "
                                + (TIME > 0L ? new Date(TIME).toString()
                                        : "<unknown>") + "<br />"
                                + "Annotated Signal version: 22.12"
                                + "<br />Block Diagram version: 22.11<br />"
                                + VENDOR_LINE + personalLine + "</p><br />"
                                + "<h2>Java " + System.getProperty(
                                        "java.version") + " ("
                                + System.getProperty("sun.arch.data.model")
                                + " bit)</h2><p>"
                                + "JRE: " + System.getProperty(
                                        "java.runtime.name")
                                + " (build " + System.getProperty(
                                        "java.runtime.version") + ")<br />"
                                + "JVM: " + System.getProperty("java.vm.name")
                                + " (build "
                                + System.getProperty("java.vm.version")
                                + ", "
                                + System.getProperty("java.vm.info")
                                + ")<br />"
                                + "Allocated memory: "
                                + Skin.format(Main.maxHeap()) + "<br /></p><br />"
                                + "<h2>" + System.getProperty("os.name") + " ("
                                + System.getProperty("os.arch") + ")</h2><p>"
                                + "Available processors: "
                                + Main.RUNTIME.availableProcessors() + "<br />"
                                + "Physical memory: "
                                + (PHYSICAL_BYTES > 0L ? Skin.format(
                                        PHYSICAL_BYTES) : "unknown") + "<br />"
                                + "IP address: " + ip + "<br />"
                                + "</p><br /><h2>"
                                + "Third party software licenses</h2><p>"
                                + "Released under GNU Lesser General Public "
                                + "License, version 3.0 "
                                + "(<a href='https://www.gnu.org/licenses/lgpl.html'>"
                                + "www.gnu.org/licenses/lgpl.html</a>):</p><ul>"
                                + "  <li>IF97 &mdash; water/steam properties by "
                                + "Example Vendor Ltd</li>"
                                + "  <li>MariaDB Connector/J &mdash; MariaDB "
                                + "and MySQL interface by MariaDB</li></ul>"
                                + "<p>Released under GNU General Public License "
                                + "with the Classpath Exception, version 2.0 "
                                + "(<a href='https://openjdk.java.net/legal/gplv2+ce.html'>"
                                + "openjdk.java.net/legal/gplv2+ce.html</a>):"
                                + "</p><ul>  <li>OpenJDK &mdash; "
                                + "Java implementation</li>  "
                                + "<li>JavaFX &mdash; desktop application "
                                + "platform</li></ul><p>"
                                + "Licensed under the Apache License, version 2.0 "
                                + "(<a href='http://www.apache.org/licenses/LICENSE-2.0'>"
                                + "www.apache.org/licenses/LICENSE-2.0</a>) "
                                + "by The Apache Software Foundation:</p>"
                                + "<ul>  <li>Apache Commons Math3 &mdash; Collection "
                                + "of mathematics</li>  "
                                + "<li>Apache Commons Codec &mdash; Collection "
                                + "of encoders and decoders</li>  "
                                + "<li>Apache Commons Net &mdash; Collection "
                                + "of network utilities</li>  "
                                + "<li>Apache POI &mdash; API for Microsoft documents"
                                + "</li>  "
                                + "<li>Proxy Vole &mdash; auto detect network "
                                + "proxy settings by Alex Example</li></ul>"
                                + "<p>Released under MIT type license "
                                + "(<a href='https://bouncycastle.org/licence.html'>"
                                + "bouncycastle.org/licence.html</a>):</p>"
                                + "<ul>  <li>Bouncy Castle &mdash; cryptography "
                                + "API by Legion of the Bouncy Castle Inc."
                                + "</li></ul>"
                                + "<p>JMatIO &mdash; Library to read/write/manipulate "
                                + "Matlab binary MAT-files "
                                + "by Sam Example "
                                + "(licenseJMatIO.txt)</p>"
                                + "<p>Copyright 2009-" + Year.now().getValue() + " "
                                + "Example Vendor Ltd "
                                + "(<a href='https://www.vendor-company.example'>"
                                + "www.vendor-company.example</a>)</p></body></html>";
                        // Shows the dialog with the optional logo and the application icons.
                        Skin.showAboutDialog(CONTENT, c,
                                Skin.iconImages());
                    });
                }
            };
        }
        return aboutAction;
    }

    /**
     * Defaults to Integer.MAX_VALUE milliseconds, about 24.8 days, until setAbsoluteTimeThreshold
     * replaces it.
     */
    private static long absTimeThreshold = Integer.MAX_VALUE;

    /**
     * Returns absolute time threshold in milliseconds.
     * @return absolute time threshold in milliseconds
     */
    static long getAbsoluteTimeThreshold() {
        return absTimeThreshold;
    }
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(SignalMeta.class.getName());

    /**
     * Attempts to retrieve the manifest attribute with a certain name.
     * @param NAME attribute name
     * @return attribute or {@code null} if cannot be retrieved
     */
    static String getAttribute(final Attributes.Name NAME) {
        // Stays null unless the class was loaded from a jar and its manifest has the attribute.
        String out = null;
        // Asking for this class's own .class resource reveals where it was loaded from: a jar: URL
        // inside an archive, or a file URL when running from a class directory.
        final String classPath
                = SignalMeta.class.getResource(
                        SignalMeta.class.getSimpleName() + ".class").toString();
        // Only jar URLs have a manifest to read, so other locations return null without logging.
        if (classPath.startsWith("jar")) {
            try {
                // Class path entry points to JAR.
                final URL url = new URL(classPath);
                final JarURLConnection conn
                        = (JarURLConnection) url.openConnection();
                final Attributes ATTRIBUTES = conn.getManifest()
                        .getMainAttributes();
                // Attributes.getValue returns null when the manifest lacks that key.
                out = ATTRIBUTES.getValue(NAME);
            } catch (IOException ex) {
                logger.log(Level.CONFIG,
                        "Failure retrieving '" + NAME + "'.", ex);
            }
        }
        return out;
    }

    /**
     * Returns build time in milliseconds UTC.
     * @return build time
     */
    static long getBuildTime() {
        // Only the first successful parse is cached; a missing or unparsable attribute leaves 0
        // and is looked up again next time.
        if (buildTime == 0L) {
            final String OUT = getAttribute(KEY_BUILD_TIME);
            // No manifest attribute: returns the unchanged 0.
            if (OUT == null) {
                return buildTime;
            }
            try {
                // The primary pattern includes seconds; a value that fails it falls through to the
                // pattern without seconds.
                buildTime = POM_TIMESTAMP_FORMAT.parse(OUT).getTime();
            } catch (final ParseException EX) {
                // deprecated format
                final SimpleDateFormat FORMAT = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm'Z'");
                // The fallback format needs the same zone as POM_TIMESTAMP_FORMAT so both read the
                // literal Z as GMT.
                FORMAT.setTimeZone(Skin.GMT);
                try {
                    buildTime = FORMAT.parse(OUT).getTime();
                } catch (final ParseException ex) {
                    logger.log(Level.CONFIG,
                            "Failure parsing '" + OUT + "'.", EX);
                }
            }
        }
        return buildTime;
    }

    /**
     * Returns codebase.
     * @return codebase
     */
    static URI getCodebase() {
        // URI.create throws IllegalArgumentException for malformed input, which the constant is
        // expected never to be.
        return URI.create(CODEBASE);
    }

    /**
     * One parsed document per application class, kept for the life of the process so edits made by
     * any caller are seen by all until storeConfig writes them.
     */
    private static final Map<Class, Document> CONF_DOCS = new HashMap<>();

    /**
     * Returns configuration object.
     * @param CLS application class
     * @return configuration object
     * @throws Exception configuration retrieve failure
     */
    public static Document getConfig(final Class CLS) throws Exception {
        // The anonymous subclass is created only to learn the enclosing method's name for the log
        // record's source method.
        logger.logp(Level.CONFIG, CLS.getName(),
                new Object() {
        }.getClass().getEnclosingMethod().getName(),
                "Retrieving configuration.");
        // Each class's file is read at most once; later calls return the cached document even if
        // the file changes on disk.
        if (!CONF_DOCS.containsKey(CLS)) {
            final File FILE = getConfigFile(CLS);
            Document doc;
            // An existing file is parsed; otherwise a new document with an empty config root in
            // the application's namespace is created in memory only.
            if (FILE.exists()) {
                doc = FileIO.loadXML(FILE);
            } else {
                doc = FileIO.newXMLDocument();
                doc.appendChild(doc.createElementNS(
                        "http://www.zenvitix.com/ns/2009/HumEngLib", "config"));
            }
            // Cached even when newly created, so the first storeConfig call writes it out.
            CONF_DOCS.put(CLS, doc);
        }
        return CONF_DOCS.get(CLS);
    }

    /**
     * Returns configuration file.
     * @param CLS application class
     * @return configuration file
     */
    private static File getConfigFile(final Class CLS) {
        logger.logp(Level.CONFIG, CLS.getName(),
                new Object() {
        }.getClass().getEnclosingMethod().getName(),
                "Retrieving configuration file.");
        // The file sits in the application directory and is named after the fully qualified class
        // name plus .xml.
        final File DIR = FileIO.getAppDir(APP_NAME);
        return new File(DIR, CLS.getName() + ".xml");
    }

    private static Path getJavaws() {
        return FileIO.JAVA_DIR.toPath().resolve("bin").resolve("javaws");
    }

    /**
     * Asks the codebase server for the latest release information for this platform and returns
     * the flat JSON key/value pairs it finds, or an empty map for any response other than 200 or
     * 201.
     */
    static Map<String, String> getLatest() throws IOException {
        final Map<String, String> OUT = new HashMap<>();
        // The trailing slash makes the next resolve append a name under latest/ instead of
        // replacing the last path segment.
        URI uri = getCodebase().resolve("latest/");
        // The installer type decides the resource: msi on Windows, deb on Linux, dmg on macOS.
        if (PlatformUtil.isWindows()) {
            uri = uri.resolve("msi");
        } else if (PlatformUtil.isLinux()) {
            uri = uri.resolve("deb");
        } else if (PlatformUtil.isMac()) {
            uri = uri.resolve("dmg");
        } else {
            // Any other operating system is rejected before a connection is attempted.
            throw new IllegalStateException("Unsupported platform: "
                    + System.getProperty("os.name"));
        }
        final HttpURLConnection CONNECTION
                = (HttpURLConnection) uri.toURL().openConnection();
        // Caching is turned off so each check asks the server again.
        CONNECTION.setUseCaches(false);
        CONNECTION.connect();
        // Only success codes read a body; every other status falls out of the switch and returns
        // the empty map.
        switch (CONNECTION.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                // read JSON response
                try (Reader stream = new InputStreamReader(
                        CONNECTION.getInputStream());
                        final BufferedReader READER
                        = new BufferedReader(stream)) {
                    final StringBuilder BUILDER = new StringBuilder();
                    String line;
                    while ((line = READER.readLine()) != null) {
                        BUILDER.append(line).append("\n");
                    }
                    CONNECTION.disconnect();
                    final String json = BUILDER.toString();
                    // Matches "key":value pairs, with the value optionally quoted; an unquoted
                    // value ends only at a comma or quote.
                    final Pattern PATTERN = Pattern.compile(
                            "\"(\\w+)\":\"?([^\",]+)\"?,?");
                    final Matcher MATCHER = PATTERN.matcher(json);
                    // For {"a":"x","b":"y"} this yields a to x and b to y; a repeated key keeps
                    // its last value.
                    while (MATCHER.find()) {
                        OUT.put(MATCHER.group(1), MATCHER.group(2));
                    }
                }
                break;
        }
        return OUT;
    }

    // from DataOutputStream
    static int getLengthUTF(final String STR) {
        // Counts the bytes of the modified UTF-8 that writeUTF emits, excluding the 2-byte length
        // prefix.
        int out = 0;
        final int STRLEN = STR.length();
        for (int i = 0; i < STRLEN; i++) {
            final int C = STR.charAt(i);
            // Characters 1 to 0x7F take one byte, above 0x7FF three, and the rest, including char
            // 0, two; "Aé€" counts 1 + 2 + 3 = 6.
            if ((C >= 0x0001) && (C <= 0x007F)) {
                out++;
            } else if (C > 0x07FF) {
                out += 3;
            } else {
                out += 2;
            }
        }
        return out;
    }

    /**
     * License action.
     */
    private static AbstractStandardAction licenseAction = null;

    /**
     * Returns common action for showing license dialog.
     * @return common license action
     */
    public static Action getLicenseAction() {
        // Built once on first use; the anonymous subclass supplies the name, the L mnemonic and
        // the tooltip.
        if (licenseAction == null) {
            licenseAction = new AbstractStandardAction(
                    "License", KeyEvent.VK_L,
                    null, "Shows your license") {
                        @Override
                        public void actionPerformed(final ActionEvent AE) {
                            logger.config(
                                    "EDT: " + SwingUtilities
                                    .isEventDispatchThread());
                            // The dialog is always queued on the event dispatch thread and, unlike
                            // checkLicense, nothing here waits for it or re-checks validity.
                            SwingUtilities.invokeLater(
                                    (Runnable) () -> (new LicenseDialog(
                                            License.getLicense(APP_NAME)))
                                            .setVisible(true));
                        }
                    };
        }
        return licenseAction;
    }

    /**
     * Exact size of one record as written by write: a 2-byte length prefix plus encoded bytes for
     * each of the four strings, then the flag byte, two 8-byte longs, two precision bytes and
     * three ints, a fixed 39 bytes beyond the string contents; four 3-character ASCII strings give
     * 39 + 12 = 51.
     */
    int getNumberOfBytes() {
        return 2 + getLengthUTF(this.TAG)
                + 2 + getLengthUTF(this.NAME)
                + 2 + getLengthUTF(this.QUANTITY.name())
                + 2 + getLengthUTF(this.UNITS.name())
                + 1 + 16 // range
                + 1 + 1
                + 4 + 4 + 4;
    }

    /**
     * Returns personal page.
     * @return personal page
     */
    static URI getPersonalPage() {
        // Delegates to the license registered under APP_NAME, which the about dialog treats as
        // optional when null.
        return License.getLicense(APP_NAME).getWebsite();
    }

    /**
     * Returns element for recent files for a class.
     * @param CLS class to return recent files for
     * @return element for recent files for a class
     */
    static Element getRecentFilesElement(Class CLS) {
        // Any failure, including configuration loading, is logged and turned into a null return.
        try {
            final Document CONF_DOC = getConfig(CLS);
            final Element CONF = CONF_DOC.getDocumentElement();
            final NodeList LIST = CONF_DOC.getElementsByTagNameNS(
                    "http://www.zenvitix.com/ns/2009/HumEngLib", "recent-files");
            // The first recent-files element anywhere in the document is reused, so duplicates
            // beyond it are ignored.
            if (LIST.getLength() > 0) {
                return (Element) LIST.item(0);
            } else {
                // A missing element is created under the root of the cached document; it reaches
                // disk only when storeConfig is called for the same class.
                Element out = CONF_DOC.createElementNS(
                        "http://www.zenvitix.com/ns/2009/HumEngLib",
                        "recent-files");
                CONF.appendChild(out);
                return out;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failure retrieving recent files.", ex);
        }
        return null;
    }

    /**
     * Default text background color.
     */
    private static Color textBackground
            = new Color(0xCCFFFFFF, true);

    /**
     * Returns default text background.
     * @return default text background
     */
    public static Color getTextBackground() {
        // Every caller shares this one instance; its alpha of 0xCC, 204 of 255, makes the white
        // about 80 percent opaque.
        return textBackground;
    }

    /**
     * Returns time format pattern suited for both absolute times and time
     * ranges used throughout application.
     * @param ABSOLUTE absolute instead of duration
     * @return time format pattern
     */
    static String getTimeFormatPattern(boolean ABSOLUTE) {
        // Absolute times show date and time to the second, while durations show hours to
        // milliseconds without a date.
        return ABSOLUTE ? "dd MMM yyyy HH:mm:ss" : "HH:mm:ss.SSS";
    }

    /**
     * Returns implementation title or {@link #APP_NAME} if
     * not provided in jar.
     * @return implementation title
     */
    public static String getTitle() {
        // The title comes from the package's Implementation-Title, available only when the classes
        // are loaded with a manifest.
        if (title == null) {
            title = SignalMeta.class.getPackage().getImplementationTitle();
            if (title == null) {
                title = APP_NAME;
            }
        }
        return title;
    }

    /**
     * Reads one unit name from the stream; the name bar is read as barG, and any other unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    static Signal.Unit getUnit(final DataInputStream IDIS)
            throws IOException {
        final String UNIT = IDIS.readUTF();
        return "bar".equals(UNIT) ? Signal.Unit.barG : Signal.Unit.valueOf(UNIT);
    }

    /**
     * Returns implementation version or {@code <unknown>} if not provided in
     * jar.
     * @return implementation version
     */
    public static String getVersion() {
        // Falls back to the literal "<unknown>" and caches it, so a missing manifest is not
        // queried again.
        if (version == null) {
            version = SignalMeta.class.getPackage().getImplementationVersion();
            if (version == null) {
                version = "<unknown>";
            }
        }
        return version;
    }

    /**
     * Shared by main, the about dialog and the singleton listener, which replaces its contents on
     * the event dispatch thread before rerunning the opening code.
     */
    private static final List<String> ARGS = new ArrayList<>();

//----------------------------------------------------------------- instances
    /**
     * Signal tag.
     */
    final String TAG;
    /**
     * Signal name.
     */
    final String NAME;
    /**
     * Load flag.
     */
    boolean load;
    /**
     * Time range.
     */
    final long[] TIME_RANGE;
    /**
     * Signal quantity.
     */
    final Signal.Quantity QUANTITY;
    /**
     * Data unit.
     */
    final Signal.Unit UNITS;
    /**
     * Binary flags.
     * <ul>
     * <li>#1: boolean</li>
     * <li>#2: sample &amp; hold</li>
     * </ul>
     */
    private byte flags;
    /**
     * Time precision expressed in bytes.
     */
    final byte TIME_PRECISION;
    /**
     * Values precision expressed in bytes.
     */
    final byte VALUES_PRECISION;
    /**
     * Number of values.
     */
    final int NUMBER_OF_VALUES;
    /**
     * Number of annotations.
     */
    final int NUMBER_OF_ANNOTATIONS;
    /**
     * Number of bytes for time series excluding header.
     */
    final int TIME_BYTES;
    /**
     * Number of bytes for values series excluding header.
     */
    final int VALUES_BYTES;
    /**
     * Total number of bytes excluding header.
     */
    int numberOfBytes;
    /**
     * Annotations buffer.
     */
    ByteBuffer annotationsBuffer;

    /**
     * Convenience form that derives sample-and-hold from value size: a VALUES_PRECISION of 1 marks
     * the signal as sample-and-hold.
     */
    SignalMeta(final String TAG, final String NAME,
            final Signal.Quantity QUANTITY, final Signal.Unit UNITS,
            final long[] TIME_RANGE,
            final byte TIME_PRECISION, final byte VALUES_PRECISION,
            final int NUMBER_OF_VALUES, final int NUMBER_OF_ANNOTATIONS,
            final int NUMBER_OF_BYTES) {
        this(TAG, NAME, QUANTITY, UNITS, 1 == VALUES_PRECISION, TIME_RANGE,
                TIME_PRECISION, VALUES_PRECISION,
                NUMBER_OF_VALUES, NUMBER_OF_ANNOTATIONS, NUMBER_OF_BYTES);
    }

    /**
     * Main constructor; all other constructors and factories end here, so derived sizes are always
     * computed the same way.
     */
    SignalMeta(final String TAG, final String NAME,
            final Signal.Quantity QUANTITY, final Signal.Unit UNITS,
            final boolean SAMPLE_HOLD,
            final long[] TIME_RANGE,
            final byte TIME_PRECISION, final byte VALUES_PRECISION,
            final int NUMBER_OF_VALUES, final int NUMBER_OF_ANNOTATIONS,
            final int NUMBER_OF_BYTES) {
        this.TAG = TAG;
        this.NAME = NAME;
        this.QUANTITY = QUANTITY;
        this.UNITS = UNITS;

        // FLAGS
        this.flags = 0;
        // Only the sample-and-hold bit is set here; every other flag bit starts cleared.
        this.flags = SAMPLE_HOLD ? (byte) (this.flags | FLAG_SAMPLE_HOLD)
                : this.flags;

        // Arrays.copyOf keeps the first two entries and pads a shorter array with zeros, so later
        // changes to the caller's array do not reach this record.
        this.TIME_RANGE = Arrays.copyOf(TIME_RANGE, 2);
        this.TIME_PRECISION = TIME_PRECISION;
        this.VALUES_PRECISION = VALUES_PRECISION;
        this.NUMBER_OF_VALUES = NUMBER_OF_VALUES;
        this.NUMBER_OF_ANNOTATIONS = NUMBER_OF_ANNOTATIONS;
        // New records are marked for loading; the table's LOAD column and setLoadAll change this
        // later.
        this.load = true;
        // One time value per step between samples: 100 values with 4-byte times give 4 × 99 = 396
        // bytes, and a time precision of 0 gives 0.
        this.TIME_BYTES = this.TIME_PRECISION * (this.NUMBER_OF_VALUES - 1);
        this.VALUES_BYTES = this.VALUES_PRECISION * this.NUMBER_OF_VALUES;
        // A positive stored byte count wins; 0 or less falls back to time plus value bytes, for
        // example 396 + 8 × 100 = 1196.
        this.numberOfBytes = NUMBER_OF_BYTES > 0 ? NUMBER_OF_BYTES
                : (this.TIME_BYTES + this.VALUES_BYTES);
        // The annotation buffer stays null until processAnnotations is called.
        this.annotationsBuffer = null;
    }

    /**
     * Reads a current-layout record; unlike the 18.01 layout it has a flag byte after the unit,
     * and only the sample-and-hold bit of it is kept.
     */
    private SignalMeta(final DataInputStream IDIS)
            throws IOException {
        // Argument evaluation order is the read order, so it must match write field for field.
        this(IDIS.readUTF(), IDIS.readUTF(),
                Signal.Quantity.valueOf(IDIS.readUTF()),
                getUnit(IDIS),
                (IDIS.readByte() & FLAG_SAMPLE_HOLD) > 0,
                new long[]{IDIS.readLong(), IDIS.readLong()},
                IDIS.readByte(), IDIS.readByte(), IDIS.readInt(),
                IDIS.readInt(), IDIS.readInt());
    }

    /**
     * Returns if time step is constant.
     * @return if time step is constant
     */
    boolean hasConstantTimeStep() {
        // A time precision of 0 means no per-sample times are stored, which also makes TIME_BYTES
        // 0.
        return this.TIME_PRECISION == 0;
    }

    /**
     * Hides {@link HelpGUI} opened by {@link #showHelp(String)}, if any.
     * On the event dispatch thread the window is hidden before returning.
     */
    public static void hideHelp() {
        // The field is read once into a local, so the queued lambda hides the same window even if
        // the field changes.
        final HelpGUI HELP_GUI = SignalMeta.helpGUI;
        if (HELP_GUI == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            HELP_GUI.setVisible(false);
        } else {
            // Off the event dispatch thread the hide is only queued, so the window may still be
            // visible when this returns.
            SwingUtilities.invokeLater(() -> HELP_GUI.setVisible(false));
        }
    }

    @Deprecated
    boolean isLogical() {
        return this.VALUES_PRECISION == 1;
    }

    /**
     * Returns if signal is sample &amp; hold.
     * @return if signal is sample &amp; hold
     */
    boolean isSampleHold() {
        // Checks only the sample-and-hold bit, so other flag bits set in the byte do not affect
        // the answer.
        return (this.flags & FLAG_SAMPLE_HOLD) > 0;
    }

    /**
     * Prepares an annotation list for serialisation.
     * @param ANNOTATIONS annotations
     * @throws IOException buffer access failure
     */
    void processAnnotations(final Collection<Annotation> ANNOTATIONS)
            throws IOException {
        // Annotation.getByteBuffer serialises the annotations; its position afterwards gives the
        // number of bytes written.
        this.annotationsBuffer = Annotation.getByteBuffer(ANNOTATIONS);
        // Replaces any byte count given at construction, so write stores time, value and
        // annotation bytes together.
        this.numberOfBytes = this.TIME_BYTES + this.VALUES_BYTES
                + this.annotationsBuffer.position();
    }

    /**
     * @see #absTimeThreshold
     * @param TIME absolute time threshold in milliseconds
     */
    static void setAbsoluteTimeThreshold(long TIME) {
        // Takes effect for later getAbsoluteTimeThreshold calls; nothing is validated.
        absTimeThreshold = TIME;
    }

    /**
     * Opens {@link HelpGUI} to show suggested topic in documentation.
     * @param HELP help topic to show, or {@code null} for the help index
     */
    public static void showHelp(final String HELP) {
        // The help window is built on the first call only; later calls reuse it.
        if (SignalMeta.helpGUI == null) {
            try {
                // Locates the jar or class directory this class was loaded from.
                URI uri = SignalMeta.class
                        .getProtectionDomain()
                        .getCodeSource()
                        .getLocation()
                        .toURI();
                // Resolving against a jar's URI replaces the jar name, so the help is expected in
                // a help folder beside the jar.
                if (uri.getPath().endsWith(".jar")) {
                    uri = uri.resolve("help/index.html");
                } else {
                    // From a class directory two levels below the project, such as
                    // target/classes/, this reaches src/site/index.html.
                    uri = uri.resolve("../../src/site/index.html");
                }
                logger.config("Help URI: " + uri);
                final HelpGUI.Topic TOPIC
                        = HelpGUI.Topic.parse(uri);
                // The window's icons are set at creation, and it stays hidden until one of the
                // calls below.
                helpGUI = new HelpGUI(TOPIC);
                helpGUI.setIconImages(Skin.iconImages());
            } catch (final Exception ex) {
                logger.log(Level.SEVERE, "Failure loading help.", ex);
                // On failure helpGUI stays null, so the next call tries the whole lookup again.
                return;
            }
        }
        // A null topic shows the window at its index; otherwise the named topic is shown.
        if (HELP == null) {
            helpGUI.setVisible(true);
        } else {
            helpGUI.show(HELP);
        }
    }

    /**
     * Stores configuration object.
     * @param CLS application class
     * @throws Exception configuration store failure
     */
    public static void storeConfig(final Class CLS) throws Exception {
        logger.logp(Level.CONFIG, CLS.getName(),
                new Object() {
        }.getClass().getEnclosingMethod().getName(),
                "Storing configuration.");
        // Writes the cached document, creating and caching it first if getConfig had never been
        // called for this class.
        final File FILE = getConfigFile(CLS);
        final Document DOC = getConfig(CLS);
        FileIO.storeXML(FILE, DOC);
    }

    /**
     * Writes one current-layout record; the field order must match the DataInputStream
     * constructor, and the buffer needs getNumberOfBytes bytes left.
     */
    private void write(final ByteBuffer BUFFER) throws IOException {
        writeUTF(BUFFER, this.TAG);
        writeUTF(BUFFER, this.NAME);
        writeUTF(BUFFER, this.QUANTITY.name());
        writeUTF(BUFFER, this.UNITS.name());
        // The flag byte sits between the unit name and the time range; only this layout carries
        // it.
        BUFFER.put(this.flags);
        BUFFER.putLong(this.TIME_RANGE[0]);
        BUFFER.putLong(this.TIME_RANGE[1]);
        BUFFER.put(this.TIME_PRECISION);
        BUFFER.put(this.VALUES_PRECISION);
        BUFFER.putInt(this.NUMBER_OF_VALUES);
        BUFFER.putInt(this.NUMBER_OF_ANNOTATIONS);
        // numberOfBytes reflects processAnnotations if it ran, otherwise the value computed at
        // construction.
        BUFFER.putInt(this.numberOfBytes);
    }

    /**
     * Writes the 18.01 layout read by get18dot01: the same fields as write but without the flag
     * byte, so each record is one byte shorter than getNumberOfBytes reports.
     */
    private void write_18dot01(final ByteBuffer BUFFER)
            throws IOException {
        writeUTF(BUFFER, this.TAG);
        writeUTF(BUFFER, this.NAME);
        writeUTF(BUFFER, this.QUANTITY.name());
        writeUTF(BUFFER, this.UNITS.name());
        BUFFER.putLong(this.TIME_RANGE[0]);
        BUFFER.putLong(this.TIME_RANGE[1]);
        BUFFER.put(this.TIME_PRECISION);
        BUFFER.put(this.VALUES_PRECISION);
        BUFFER.putInt(this.NUMBER_OF_VALUES);
        BUFFER.putInt(this.NUMBER_OF_ANNOTATIONS);
        BUFFER.putInt(this.numberOfBytes);
    }

    // from DataOutputStream
    static int writeUTF(final ByteBuffer BUFFER, final String STR)
            throws IOException {
        // Emits the same format that DataInputStream.readUTF reads: a big-endian 2-byte length,
        // then modified UTF-8 bytes.
        int strlen = STR.length();
        int utflen = getLengthUTF(STR); // encoded string length

        // The length prefix has only 16 bits, so longer encodings are rejected before anything is
        // written to the buffer.
        if (utflen > 65535) {
            throw new UTFDataFormatException(
                    "encoded string too long: " + utflen + " bytes");
        }

        // The array is sized exactly; "Aé€" needs 6 + 2 = 8 bytes, with prefix bytes 0 and 6.
        final byte[] BYTEARR = new byte[utflen + 2];
        int count = 0;
        BYTEARR[count++] = (byte) ((utflen >>> 8) & 0xFF);
        BYTEARR[count++] = (byte) ((utflen >>> 0) & 0xFF);
        int i = 0;
        // Fast path that copies the plain-ASCII prefix byte for byte and stops at the first
        // character needing more bytes.
        for (i = 0; i < strlen; i++) {
            int c = STR.charAt(i);
            if ((c < 0x0001) || (c > 0x007F)) {
                break;
            }
            BYTEARR[count++] = (byte) c;
        }
        // Resumes at the character where the fast path stopped and encodes the rest by range.
        for (; i < strlen; i++) {
            int c = STR.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                BYTEARR[count++] = (byte) c;
            } else if (c > 0x07FF) {
                // Three-byte form for characters above 0x7FF, 4, 6 and 6 bits long; surrogate
                // pairs are encoded half by half.
                BYTEARR[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                BYTEARR[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                BYTEARR[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            } else {
                // Two-byte form, also used for char 0; é (0xE9) becomes 0xC3 0xA9.
                BYTEARR[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                BYTEARR[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            }
        }

        BUFFER.put(BYTEARR, 0, BYTEARR.length);

        // Returns the bytes written, prefix included, which is getLengthUTF plus 2.
        return BYTEARR.length;
    }

    /**
     * Launches program.
     */
    public static void main(final String[] args)
            throws Exception {
        // The look and feel is set first so the license dialog already uses it.
        Skin.setLookAndFeel();
        // Without a valid license the program stops before any window, argument handling or
        // listener starts.
        if (!checkLicense()) {
            logger.severe("License not valid, quitting.");
            return;
        }
        // Arguments are recorded before the listener thread and the opening code start, since both
        // read ARGS.
        ARGS.addAll(Arrays.asList(args));
        // launch GUI(s) on EDT
        final Runnable OPEN = () -> {
            // Files are grouped by type first, so all trend files can go into one window while the
            // other types each get their own window.
            final List<File> ADZ_FILES = new ArrayList<>();
            final List<File> ASZ_FILES = new ArrayList<>();
            final List<File> BDZ_FILES = new ArrayList<>();
            final List<File> _3DZ_FILES = new ArrayList<>();
            // Arguments naming missing files are logged and dropped; existing files matching no
            // filter are ignored.
            for (final String ARG : ARGS) {
                final File FILE = new File(ARG);
                if (!FILE.exists()) {
                    logger.warning("Can't find: " + FILE);
                    continue;
                }
                // The filters are tried in this order, so a file matching more than one goes to
                // the first group that accepts it.
                if (FileIO.Type.ADZ.FILE_FILTER.accept(FILE)) {
                    ADZ_FILES.add(FILE);
                } else if (FileIO.Type.ASZ.FILE_FILTER.accept(FILE)) {
                    ASZ_FILES.add(FILE);
                } else if (FileIO.Type.BDZ.FILE_FILTER.accept(FILE)) {
                    BDZ_FILES.add(FILE);
                } else if (FileIO.Type._3DZ.FILE_FILTER.accept(FILE)) {
                    _3DZ_FILES.add(FILE);
                }
            }
            // Each 3D file opens in its own animation window.
            _3DZ_FILES.forEach((_3dzFile) -> {
                final Animation3D ANIMATION_3D = new Animation3D();
                ANIMATION_3D.setVisible(true);
                ANIMATION_3D.open(_3dzFile);
            });
            // When only 3D files were given, no trend window is opened; with no arguments at all,
            // one empty trend window still appears.
            if (!_3DZ_FILES.isEmpty()
                    && (ASZ_FILES.isEmpty() && BDZ_FILES.isEmpty() && ADZ_FILES.isEmpty())) {
                return;
            }
            // A single trend window serves all trend files and receives signal events from every
            // block diagram opened below.
            final TrendGUI TREND_GUI = new TrendGUI();
            TREND_GUI.setVisible(true);
            // All trend files are opened together in that window, with an empty set passed as the
            // second argument.
            if (!ASZ_FILES.isEmpty()) {
                TREND_GUI.open(ASZ_FILES, Collections.EMPTY_SET);
            }
            // Each file of this type opens in its own AxesGUI window.
            ADZ_FILES.forEach((file) -> {
                final AxesGUI SYSTEM_GUI = new AxesGUI();
                SYSTEM_GUI.setVisible(true);
                SYSTEM_GUI.open(file);
            });
            // Each block diagram gets its own empty diagram and window before the file is loaded
            // into it.
            BDZ_FILES.forEach((bdzFile) -> {
                final BlockDiagramGUI SYSTEM_GUI
                        = new BlockDiagramGUI(new BlockDiagram(), null);
                // Connects the diagram's signal events to the trend window created above.
                SYSTEM_GUI.addSignalEventListener(TREND_GUI.SIGNAL_EVENT_LISTENER);
                SYSTEM_GUI.setVisible(true);
                SYSTEM_GUI.open(bdzFile);
            });
            // license warning
            if (License.getLicense(APP_NAME).isWarning()) {
                // The license message may contain HTML, so tags are stripped before logging;
                // "<b>x</b>" logs as x.
                String msg = License.getLicense(APP_NAME).getLastMessage();
                // simple strip for HTML
                logger.warning(msg.replaceAll("<[^<>]+>", ""));
            }
        };
        // singleton
        (new Thread(() -> {
            // Default port for the single-instance listener, replaced by a port value found in
            // server.prop in the application directory.
            int port = 57731;
            final byte[] BYTES = APP_NAME.getBytes();
            final File DIR = FileIO.getAppDir(APP_NAME);
            final File FILE = new File(DIR, "server.prop");
            final Properties PROPS = new Properties();
            // An unreadable or absent file keeps the default; a missing port key also keeps it,
            // while a non-numeric value makes parseInt throw NumberFormatException.
            if (FILE.canRead()) {
                try (final FileInputStream stream = new FileInputStream(FILE)) {
                    PROPS.load(stream);
                    port = Integer.parseInt(
                            PROPS.getProperty("port", Integer.toString(port)));
                } catch (final IOException ex) {
                    logger.log(Level.WARNING,
                            "Failure reading server file.", ex);
                }
            }
            try {
                // Binding the loopback address succeeds only for the first instance; a later
                // launch gets BindException and becomes a client below.
                final ServerSocket FIRST = new ServerSocket(port, 50,
                        InetAddress.getLoopbackAddress());
                // getLocalPort gives the bound port, which differs from the requested one only
                // when port 0 lets the system choose.
                port = FIRST.getLocalPort();
                // createNewFile succeeds only if the file does not exist, so an existing
                // server.prop is left as is.
                if (FILE.createNewFile()) {
                    // The recorded port is deleted on normal JVM exit, so a fresh launch falls
                    // back to the default or to a file left behind.
                    FILE.deleteOnExit();
                    PROPS.setProperty("port", Integer.toString(port));
                    try (final FileOutputStream ostream
                            = new FileOutputStream(FILE)) {
                        PROPS.store(ostream, null);
                    } catch (final IOException ex) {
                        logger.log(Level.WARNING,
                                "Failure writing to server file.", ex);
                    }
                }

                // infinite listening
                for (;;) {
                    // Each connection is handled in turn on this thread; the socket and both
                    // streams close after every request.
                    try (final Socket SECOND = FIRST.accept();
                            final InputStream ISTREAM = SECOND.getInputStream();
                            final OutputStream OSTREAM = SECOND.getOutputStream()) {
                        // Handshake: the client must send APP_NAME's bytes, and the server answers
                        // with the same bytes before reading commands.
                        final byte[] BUFFER = new byte[BYTES.length];
                        ISTREAM.read(BUFFER);
                        // A connection with a different greeting gets no reply and is closed.
                        if (Arrays.equals(BYTES, BUFFER)) {
                            logger.config("Incoming " + APP_NAME + " session");
                            OSTREAM.write(BYTES);
                            final List<String> REQUESTED = new ArrayList<>();
                            logger.config("Checking for external requests.");
                            // Commands are modified UTF-8 strings read until the client closes its
                            // stream, which surfaces as EOFException.
                            try (final DataInputStream IDIS
                                    = new DataInputStream(ISTREAM)) {
                                String str;
                                while ((str = IDIS.readUTF()) != null) {
                                    switch (str) {
                                        // open reads the path that follows and then leaves the
                                        // switch, so it is handled by the file check below like a
                                        // bare path.
                                        case "open":
                                            str = IDIS.readUTF();
                                            break;
                                        // Both commands end the whole process, this instance
                                        // included.
                                        case "exit":
                                        case "duplicate":
                                            logger.config(
                                                    "External request to exit.");
                                            System.exit(0);
                                            continue;
                                        // new reads a second string naming what to create; unknown
                                        // names are logged and skipped.
                                        case "new":
                                            final String NEW = IDIS.readUTF();
                                            logger.config(
                                                    "External request to open"
                                                    + " new " + NEW);
                                            switch (NEW) {
                                                case "Block Diagram":
                                                    BlockDiagramGUI
                                                            .getNewAction(
                                                                    Collections.EMPTY_LIST)
                                                            .actionPerformed(null);
                                                    break;
                                                case "Block Library":
                                                    BlockLibraryGUI.getOpenAction()
                                                            .actionPerformed(null);
                                                    break;
                                                case "trends":
                                                    final TrendGUI NEW_TREND_GUI
                                                            = new TrendGUI();
                                                    NEW_TREND_GUI.setVisible(true);
                                                    break;
                                                default:
                                                    logger.warning(
                                                            "Unsupported app: "
                                                            + NEW);
                                            }
                                            continue;
                                    }
                                    // Any other string is taken as a file path; paths that are not
                                    // regular files are logged and skipped.
                                    final File FILE2 = new File(str);
                                    if (!FILE2.isFile()) {
                                        logger.warning("Unsupported command: "
                                                + str);
                                        continue;
                                    }
                                    logger.config("External request to open "
                                            + str);
                                    // Files are only collected here and opened once, after the
                                    // stream ends.
                                    REQUESTED.add(str);
                                    logger.config("Opening file(s) by external "
                                            + "request: " + REQUESTED.size());
                                }
                            } catch (EOFException ex) {
                                // End of stream is the normal end of a request, so it is logged at
                                // CONFIG and the collected files are still opened.
                                logger.log(Level.CONFIG,
                                        "End of stream reached while reading "
                                        + "from incoming Signal Analysis session",
                                        ex);
                            } catch (UTFDataFormatException ex) {
                                logger.log(Level.CONFIG,
                                        "Failure reading UTF-8 from incoming "
                                        + "Signal Analysis session", ex);
                            } catch (IOException e) {
                                logger.log(Level.WARNING,
                                        "Failure reading info from incoming "
                                        + "Signal Analysis session", e);
                            }
                            // open all files of the request at once
                            if (!REQUESTED.isEmpty()) {
                                // On the event dispatch thread ARGS is replaced by the requested
                                // files and the startup opening code runs again, so they are
                                // sorted and opened like command-line arguments.
                                SwingUtilities.invokeLater(() -> {
                                    ARGS.clear();
                                    ARGS.addAll(REQUESTED);
                                    OPEN.run();
                                });
                            }
                        }
                    } catch (final IOException ex) {
                        logger.log(Level.WARNING,
                                ex.getLocalizedMessage(), ex);
                    }
                }
            } catch (final BindException EX) {
                // Another listener holds the port: connect to it as a client, send the greeting
                // and expect it echoed back.
                try (final Socket FIRST
                        = new Socket(InetAddress.getLoopbackAddress(), port);
                        final OutputStream ODOS = FIRST.getOutputStream();
                        final InputStream IDIS = FIRST.getInputStream()) {
                    // The greeting is the same byte sequence the listener compares against.
                    ODOS.write(BYTES);
                    final byte[] BUFFER = new byte[BYTES.length];
                    IDIS.read(BUFFER);
                    // A matching echo proves another copy of this program is listening.
                    if (Arrays.equals(BYTES, BUFFER)) {
                        logger.config("Hi " + APP_NAME
                                + ", please open a new window.");
                        try (final DataOutputStream DATA_OUTPUT_STREAM
                                = new DataOutputStream(ODOS)) {
                            // Only arguments naming existing files are sent, one UTF string each;
                            // closing the stream afterwards ends the listener's read loop.
                            for (final String ARG : ARGS) {
                                final File ARG_FILE = new File(ARG);
                                if (!ARG_FILE.exists()) {
                                    continue;
                                }
                                logger.config("Please open: " + ARG_FILE);
                                DATA_OUTPUT_STREAM.writeUTF(ARG);
                            }
                            DATA_OUTPUT_STREAM.flush();
                        } catch (Exception ex) {
                            logger.log(Level.WARNING,
                                    "Failure communicating with first session.", ex);
                        }
                        // The process exits after the handover even if sending failed, leaving the
                        // files to the running instance.
                        System.exit(0);
                    } else {
                        // A wrong echo means an unrelated program holds the port; this launch
                        // keeps running without a listener.
                        logger.warning(APP_NAME
                                + " socket port " + port + " in use. ");
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING,
                            "Can't bind socket port " + port, e);
                }
            } catch (final IOException ex) {
                logger.log(Level.WARNING,
                        ex.getLocalizedMessage(), ex);
            }
        }, APP_NAME + " Singleton")).start();
        // Opens the startup files on the event dispatch thread while the listener thread runs, and
        // main returns only once that opening code has finished.
        SwingUtilities.invokeAndWait(OPEN);
    }
//----------------------------------------------------------------------------

    static class FileModel extends AbstractTableModel {
        private static final String NAME = "Name";
        private static final String SIZE = "Size";
        private static final String DATE = "Modified";
        private static final String SIGNALS = "Signals";
        private static final String VERSION = "Version";
        /**
         * The column order of the single-row table follows this array, and getValueAt switches on
         * these names.
         */
        private static final String[] COLUMN_NAMES = new String[]{NAME, SIZE,
            DATE, SIGNALS, VERSION};

        /**
         * The header whose file and signal count the row describes; it may come from a file or be
         * built from records.
         */
        private final Header HEADER;

        FileModel(final Header HEADER) {
            this.HEADER = HEADER;
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(final int COLUMN_INDEX) {
            return COLUMN_NAMES[COLUMN_INDEX];
        }

        @Override
        public int getRowCount() {
            // The model always shows exactly one row, describing the whole file.
            return 1;
        }

        @Override
        public Object getValueAt(final int ROW_INDEX,
                final int COLUMN_INDEX) {
            // Any row index other than 0 yields null rather than an error.
            if (ROW_INDEX != 0) {
                return null;
            }
            // Switching on the column name keeps the cases tied to COLUMN_NAMES rather than to
            // positions.
            switch (getColumnName(COLUMN_INDEX)) {
                case NAME:
                    return this.HEADER.FILE == null ? "-"
                            : this.HEADER.FILE.getName();

                case SIZE:
                    return this.HEADER.FILE == null ? "-"
                            : Skin.format(this.HEADER.FILE.length());

                case DATE:
                    // A header not read from a file, or a file whose modification time is reported
                    // as 0, shows "-".
                    if ((this.HEADER.FILE == null)
                            || (this.HEADER.FILE.lastModified() == 0L)) {
                        return "-";
                    }
                    final Calendar CAL = Calendar.getInstance();
                    CAL.setTimeInMillis(this.HEADER.FILE.lastModified());
                    return CAL.getTime().toString();

                case SIGNALS:
                    // A negative signal count shows "-".
                    return this.HEADER.NUMBER_OF_SIGNALS < 0 ? "-"
                            : Integer.toString(this.HEADER.NUMBER_OF_SIGNALS);

                case VERSION:
                    // The release string from the header, such as the five characters read after
                    // the magic number.
                    return this.HEADER.RELEASE;

                default:
                    throw new AssertionError("Unsupported column index: "
                            + COLUMN_INDEX);
            }
        }
    }

    /**
     * Header of a signal file: the release string, the declared signal count, the optional source
     * file and the metadata records, read from a stream or assembled from existing records.
     */
    static class Header {
        final int NUMBER_OF_SIGNALS;
        final String RELEASE;
        final File FILE;
        final List<SignalMeta> METAS;

        /**
         * The file is gzip-compressed; both the decompressor and the buffer use BUFFER_SIZE, 1
         * MiB.
         */
        Header(final File FILE) throws IOException {
            this(FILE, new DataInputStream(new BufferedInputStream(
                    new GZIPInputStream(new FileInputStream(FILE),
                            BUFFER_SIZE), BUFFER_SIZE)));
        }

        Header(final File FILE, final DataInputStream ISTREAM)
                throws IOException {
            // FILE is set first so the field is assigned whether or not reading succeeds.
            this.FILE = FILE;

            try {
                // HEADER
                //   MAGIC NUMBER
                for (int i = 0; i < Signal.MAGIC.length; i++) {
                    // Every byte must equal Signal.MAGIC at the same position, otherwise the
                    // stream is rejected as not being this format.
                    final byte MAGIC = ISTREAM.readByte();
                    if (MAGIC != Signal.MAGIC[i]) {
                        throw new IllegalArgumentException("No ASZ file.");
                    }
                }
                //   VERSION
                final byte[] BYTES = new byte["22.12".length()];
                // The release is always exactly five bytes, the length of "22.12"; getByteBuffer
                // writes a release of whatever length it is given.
                for (int i = 0; i < BYTES.length; i++) {
                    BYTES[i] = ISTREAM.readByte();
                }
                this.RELEASE = new String(BYTES);
                // Skips the terminator byte that getByteBuffer writes after the release.
                ISTREAM.skipBytes(1);
                //   NUMBER OF SIGNALS
                this.NUMBER_OF_SIGNALS = ISTREAM.readInt();
                //     META DATA
                if (Num.parseDouble(this.RELEASE) > 18d) {
                    // Only releases numerically above 18 carry metadata records; "18.01" parses to
                    // 18.01 and qualifies, and a negative count is rejected there.
                    if (this.NUMBER_OF_SIGNALS < 0) {
                        throw new IOException("Invalid number of signals: "
                                + this.NUMBER_OF_SIGNALS);
                    }
                    // list grows as signals are actually read from the stream
                    this.METAS = new ArrayList<>();
                    // 18.01 records lack the flag byte; every other release, unknown ones
                    // included, is read with the current layout.
                    switch (this.RELEASE) {
                        case "18.01":
                            for (int i = 0; i < this.NUMBER_OF_SIGNALS; i++) {
                                this.METAS.add(get18dot01(ISTREAM));
                            }
                            break;
                        case "22.01":
                        default:
                            for (int i = 0; i < this.NUMBER_OF_SIGNALS; i++) {
                                this.METAS.add(new SignalMeta(ISTREAM));
                            }
                            break;
                    }
                } else {
                    // For older releases no records are read and the list is the shared immutable
                    // empty list, so adding to it throws UnsupportedOperationException.
                    this.METAS = Collections.EMPTY_LIST;
                }
            } catch (final IOException ex) {
                throw ex;
            }
        }

        /**
         * Builds a header for writing in the current release format.
         */
        Header(final Collection<SignalMeta> ASSIGNED_METAS) {
            this("22.12", ASSIGNED_METAS);
        }

        Header(final String VERSION,
                final Collection<SignalMeta> ASSIGNED_METAS) {
            // The count is taken before null entries are dropped, while getByteBuffer writes
            // METAS.size(); three entries with one null give a count of 3 and two records.
            this.NUMBER_OF_SIGNALS = ASSIGNED_METAS.size();
            this.RELEASE = VERSION;
            this.FILE = null;
            this.METAS = new ArrayList<>();
            for (final SignalMeta META : ASSIGNED_METAS) {
                // Null records are skipped, so METAS never holds nulls.
                if (META != null) {
                    this.METAS.add(META);
                }
            }
        }

        /**
         * Serialises the header and all records into one direct buffer sized by getNumberOfBytes;
         * the returned buffer is not flipped, its position is at the end of the written data.
         */
        ByteBuffer getByteBuffer() throws IOException {
            // Fixed part: magic bytes, one byte per release character, the terminator and the
            // 4-byte count; a five-character release adds MAGIC length plus 10.
            int capacity = Signal.MAGIC.length
                    + this.RELEASE.length() + 1 + Integer.BYTES;
            for (final SignalMeta META : this.METAS) {
                capacity += META.getNumberOfBytes();
            }
            // An undersized capacity would surface as BufferOverflowException while writing
            // records.
            final ByteBuffer OUT = ByteBuffer.allocateDirect(capacity);
            OUT.put(Signal.MAGIC);
            for (int i = 0; i < this.RELEASE.length(); i++) {
                OUT.put((byte) this.RELEASE.charAt(i));
            }
            // The terminator byte 13 is what the reader skips after the release.
            OUT.put((byte) 13);
            // The count written is the number of non-null records actually serialised.
            OUT.putInt(this.METAS.size());
            // The record layout follows the release: 18.01 writes without flags, every other
            // release with them.
            switch (this.RELEASE) {
                case "18.01":
                    for (final SignalMeta META : this.METAS) {
                        META.write_18dot01(OUT);
                    }
                    break;
                default:
                    for (final SignalMeta META : this.METAS) {
                        META.write(OUT);
                    }
                    break;
            }
            return OUT;
        }
    }

    /**
     * Table model with one row per metadata record, whose visible columns come from a static list
     * shared by every instance and saved in the trend configuration.
     */
    static class TableModel extends AbstractTableModel {
//----------------------------------------------------------------------statics

        private static final String ELEMENT_NAME = "signal-meta-table-model";
        /**
         * A shared UTC calendar reused to format start and end times.
         */
        private static final Calendar CAL = Skin.getCalendarUTC();
        /**
         * Loaded once from the trend window's configuration when the class initialises; all models
         * share and change this list.
         */
        private static final List<Column> COLUMNS = initColumns();
        /**
         * Column moves reported by columnMoved wait here until processPendingEvents applies them
         * to COLUMNS.
         */
        private static final List<TableColumnModelEvent> PENDING_EVENTS
                = new ArrayList<>();

        @Override
        public Class<?> getColumnClass(final int COLUMN_INDEX) {
            // Classes follow the column kind so the table picks renderers, such as check boxes for
            // Boolean columns.
            switch (getColumn(COLUMN_INDEX)) {
                case NO:
                case SIZE:
                case ANNOTATIONS:
                case PRECISION:
                    return Integer.class;
                case LOAD:
                case CONSTANT_TIME_STEP:
                case SAMPLE__HOLD:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        /**
         * Reads the saved column names in document order, or returns the default set when none
         * were saved.
         */
        private static List<Column> initColumns() {
            final List<Column> out = new ArrayList<>();
            Document doc;
            try {
                // If configuration cannot be loaded the list starts empty and the table shows no
                // columns until some are added.
                doc = getConfig(TrendGUI.class);
            } catch (Exception ex) {
                return out;
            }
            final Element CONF = doc.getDocumentElement();
            final NodeList LIST = CONF.getElementsByTagNameNS(
                    "http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
            // Only the first saved table-model element is used.
            if (LIST.getLength() > 0) {
                final Element SMTM = (Element) LIST.item(0);
                final NodeList COLUMN_LIST = SMTM.getElementsByTagNameNS(
                        "http://www.zenvitix.com/ns/2009/HumEngLib",
                        Column.ELEMENT_NAME);
                for (int i = 0; i < COLUMN_LIST.getLength(); i++) {
                    String column = COLUMN_LIST.item(i).getTextContent();
                    // A saved LOGICAL column is read as SAMPLE__HOLD; any other unknown name makes
                    // valueOf throw IllegalArgumentException during class initialisation.
                    column = column.replace("LOGICAL", Column.SAMPLE__HOLD
                            .name());
                    out.add(Column.valueOf(column));
                }
            } else { // default list
                // Default layout: number, load, tag, description, size and sample-and-hold.
                out.add(Column.NO);
                out.add(Column.LOAD);
                out.add(Column.TAG);
                out.add(Column.DESCRIPTION);
                out.add(Column.SIZE);
                out.add(Column.SAMPLE__HOLD);
            }
            return out;
        }

//------------------------------------------------------------------instances
        /**
         * Signal meta objects.
         */
        final List<SignalMeta> METAS;

        TableModel(final List<SignalMeta> METAS) {
            // Pending moves are applied first so the new model's column indexes match what the
            // tables show.
            processPendingEvents();
            // Copies the list, so later changes to the caller's list do not change the rows.
            this.METAS = new ArrayList<>(METAS);
        }

        /**
         * Appends a column at the end unless it is already shown; returns whether the column set
         * changed.
         */
        private boolean addColumn(final Column COLUMN) {
            if (COLUMNS.contains(COLUMN)) {
                return false;
            }
            // Pending moves are applied before the structure change because the table rebuilds its
            // columns from COLUMNS.
            processPendingEvents();
            boolean out;
            if ((out = COLUMNS.add(COLUMN))) {
                fireTableStructureChanged();
            }
            return out;
        }

        private static Column getColumn(final int COLUMN_INDEX) {
            return COLUMNS.get(COLUMN_INDEX);
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.size();
        }

        @Override
        public String getColumnName(final int COLUMN_INDEX) {
            return getColumn(COLUMN_INDEX).toString();
        }

        @Override
        public int getRowCount() {
            return this.METAS.size();
        }

        /**
         * Returns the row indexes not marked for loading; load flags true, false, false give {1,
         * 2}.
         */
        Set<Integer> getSkips() {
            final Set<Integer> OUT = new HashSet<>();
            for (int i = 0; i < this.METAS.size(); i++) {
                if (!this.METAS.get(i).load) {
                    OUT.add(i);
                }
            }
            return OUT;
        }

        @Override
        public Object getValueAt(final int ROW_INDEX, final int COLUMN_INDEX) {
            // Rows map one to one onto METAS, in the order passed to the constructor.
            final SignalMeta META = this.METAS.get(ROW_INDEX);
            switch (getColumn(COLUMN_INDEX)) {
                case NO:
                    return ROW_INDEX + 1;
                case LOAD:
                    return META.load;
                case TAG:
                    return META.TAG;
                case DESCRIPTION:
                    return META.NAME;
                case QUANTITY:
                    return META.QUANTITY;
                case UNIT:
                    return META.UNITS;
                case SIZE:
                    return META.NUMBER_OF_VALUES;
                case ANNOTATIONS:
                    return META.NUMBER_OF_ANNOTATIONS;
                case START_TIME:
                    // A start time of 0 is shown as "0", otherwise as time of day, day, month and
                    // year in UTC.
                    if (META.TIME_RANGE[0] == 0L) {
                        return "0";
                    }
                    CAL.setTimeInMillis(META.TIME_RANGE[0]);
                    return String.format("%tT %<te %<tb %<tY", CAL);
                case END_TIME:
                    // With a zero start the end time is a duration, shown with milliseconds.
                    if (META.TIME_RANGE[0] == 0L) {
                        return Skin.getDuration(
                                Skin.DurationFormat.LONG_MILLI_SECONDS,
                                META.TIME_RANGE[1]);
                    }
                    CAL.setTimeInMillis(META.TIME_RANGE[1]);
                    return String.format("%tT %<te %<tb %<tY", CAL);
                case CONSTANT_TIME_STEP:
                    return META.hasConstantTimeStep();
                case SAMPLE__HOLD:
                    return META.isSampleHold();
                case PRECISION:
                    // Shown in bits: a VALUES_PRECISION of 4 bytes gives "32 bit".
                    return String.format("%d bit", META.VALUES_PRECISION * 8);
                default:
                    throw new AssertionError(
                            "Unsupported column index: " + COLUMN_INDEX);
            }
        }

        @Override
        public boolean isCellEditable(final int ROW_INDEX,
                final int COLUMN_INDEX) {
            // Only the load check box can be edited; every other column is read-only.
            return Column.LOAD.equals(getColumn(COLUMN_INDEX));
        }

        /**
         * Applies each recorded move as a swap of the two positions in COLUMNS and removes it;
         * moving index 1 to 3 in [NO, LOAD, TAG, DESCRIPTION] gives [NO, DESCRIPTION, TAG, LOAD].
         */
        static void processPendingEvents() {
            Iterator<TableColumnModelEvent> it = PENDING_EVENTS.iterator();
            while (it.hasNext()) {
                final TableColumnModelEvent EVENT = it.next();
                final int FROM = EVENT.getFromIndex();
                final int TO = EVENT.getToIndex();
                // Saves the entry at the target before overwriting it, so the two positions trade
                // places.
                final Column COLUMN = COLUMNS.get(TO);
                COLUMNS.set(TO, COLUMNS.get(FROM));
                COLUMNS.set(FROM, COLUMN);
                it.remove();
            }
        }

        /**
         * Removes a shown column after applying pending moves; returns false when it was not
         * shown.
         */
        private boolean removeColumn(final Column COLUMN) {
            boolean out = false;
            if (COLUMNS.contains(COLUMN)) {
                processPendingEvents();
                if ((out = COLUMNS.remove(COLUMN))) {
                    fireTableStructureChanged();
                }
            }
            return out;
        }

        /**
         * Sets every record's load flag and tells listeners that all cell values may have changed.
         */
        void setLoadAll(final boolean LOAD) {
            this.METAS.forEach((meta) -> {
                meta.load = LOAD;
            });
            fireTableDataChanged();
        }

        @Override
        public void setValueAt(final Object OBJECT, final int ROW_INDEX,
                final int COLUMN_INDEX) {
            switch (getColumn(COLUMN_INDEX)) {
                case LOAD:
                    // The cast assumes a Boolean from the check-box editor, matching
                    // getColumnClass for LOAD.
                    this.METAS.get(ROW_INDEX).load = (Boolean) OBJECT;
                    fireTableCellUpdated(ROW_INDEX, COLUMN_INDEX);
                    return;
                default:
                    throw new AssertionError(
                            "Unsupported column: " + COLUMN_INDEX);
            }
        }

        /**
         * Replaces the saved column list in the trend configuration with the current COLUMNS order
         * and writes the file.
         */
        static void store() {
            Document doc;
            try {
                doc = getConfig(TrendGUI.class);
            } catch (Exception ex) {
                return;
            }
            final Element CONF = doc.getDocumentElement();
            final NodeList NODES = CONF.getElementsByTagNameNS(
                    "http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
            // Existing table-model elements are removed so that only the freshly built one
            // remains.
            for (int i = 0; i < NODES.getLength(); i++) {
                CONF.removeChild(NODES.item(i));
            }
            final Element SMTM = doc.createElementNS(
                    "http://www.zenvitix.com/ns/2009/HumEngLib", ELEMENT_NAME);
            // Columns are saved in their current order, which initColumns reads back in the same
            // order.
            COLUMNS.forEach((column) -> {
                SMTM.appendChild(column.makeElement(doc));
            });
            CONF.appendChild(SMTM);
            try {
                // Write failures are ignored; the new layout stays in the cached document.
                storeConfig(TrendGUI.class);
            } catch (Exception ex) {
            }
        }

        /**
         * Every column the table can show; name() is what gets saved, toString() is the header
         * text.
         */
        static enum Column {
            NO, LOAD, TAG, DESCRIPTION, QUANTITY, UNIT, SIZE, ANNOTATIONS,
            START_TIME, END_TIME, CONSTANT_TIME_STEP, SAMPLE__HOLD, PRECISION;
            private static final String ELEMENT_NAME = "column";

            /**
             * Builds a toggle action whose selected state adds or removes this column in the
             * table's model.
             */
            Action getAction(final JTable TABLE) {
                final JTable TABLE2 = TABLE;
                final AbstractAction OUT = new AbstractAction(
                        "Show " + Column.this.toString()) {
                            @Override
                            public void actionPerformed(final ActionEvent AE) {
                                final boolean SELECTED = (Boolean) getValue(
                                        Action.SELECTED_KEY);
                                final TableModel MODEL = (TableModel) TABLE2.
                                        getModel();
                                final Column COLUMN = Column.this;
                                // The table is reformatted only when the column set actually
                                // changed.
                                if (SELECTED ? MODEL.addColumn(COLUMN)
                                        : MODEL.removeColumn(COLUMN)) {
                                    formatTable(TABLE2);
                                }
                            }
                        };
                // The toggle starts selected when the column is currently shown.
                OUT.putValue(Action.SELECTED_KEY,
                        TableModel.COLUMNS.contains(this));
                return OUT;
            }

            /**
             * Creates one column element in the application's namespace for the saved layout.
             */
            Element makeElement(final Document DOC) {
                final Element OUT = DOC.createElementNS(
                        "http://www.zenvitix.com/ns/2009/HumEngLib",
                        ELEMENT_NAME);
                // Stores name() rather than toString(), so Column.valueOf can read it back.
                OUT.setTextContent(name());
                return OUT;
            }

            @Override
            public String toString() {
                // NO appears as "#"; other names become lower case words.
                switch (this) {
                    case NO:
                        return "#";
                    default:
                        // The double underscore is replaced first, so SAMPLE__HOLD becomes
                        // "sample-hold" and START_TIME "start time".
                        return name().toLowerCase().replace("__", "-")
                                .replace('_', ' ');
                }
            }
        }

        /**
         * Records a column drag for later processing; moves whose source and target match are
         * ignored.
         */
        static void columnMoved(final TableColumnModelEvent EVENT) {
            if (EVENT.getFromIndex() == EVENT.getToIndex()) {
                return;
            }
            PENDING_EVENTS.add(EVENT);
        }

        /**
         * Caps the widths of narrow columns by kind, leaves the rest unbounded, then packs the
         * table.
         */
        static void formatTable(final JTable TABLE) {
            final TableColumnModel MODEL = TABLE.getColumnModel();
            // Bounded by both counts, so a table that has fewer columns than COLUMNS is not
            // indexed past its end.
            for (int i = 0; i < Math.min(COLUMNS.size(),
                    MODEL.getColumnCount()); i++) {
                final TableColumn COLUMN = MODEL.getColumn(i);
                switch (COLUMNS.get(i)) {
                    case NO:
                    case LOAD:
                        COLUMN.setMaxWidth(40);
                        break;
                    case SIZE:
                    case ANNOTATIONS:
                    case SAMPLE__HOLD:
                        COLUMN.setMaxWidth(80);
                        break;
                    case PRECISION:
                        COLUMN.setMaxWidth(80);
                        break;
                    case CONSTANT_TIME_STEP:
                        COLUMN.setMaxWidth(120);
                        break;
                }
            }
            // Packing runs after the caps are set, so the computed widths respect them.
            Skin.packTable(TABLE);
        }
    }
}
